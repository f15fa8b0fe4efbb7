/*
 * Uploads pending report files from the reports-to-send folder to the server, one POST per file,
 * on the AsyncTask worker thread. doInBackground lists the folder and hands each file to
 * sendLogFile, pausing five seconds between files. sendLogFile blocks until the server answers
 * because it uses SyncHttpClient, whose callbacks run on the calling thread. The static
 * MediaControl.enviandoRelatorios flag is set when a run starts and cleared in onPostExecute, so a
 * task started while another is still uploading skips the upload.
 */
package br.com.landania.player.Control;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import br.com.landania.player.Control.Util.FileManager;
import br.com.landania.player.Model.Resultado;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;

public class EnviarRelatorios extends AsyncTask<Void, Void, Void> {

    public static String TAG = "EnviarRelatorios";
    private ArrayList<File> arquivos;
    public Context context;

    public EnviarRelatorios(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {

            // Skips the whole run when another upload is in progress; the flag is only cleared in
            // onPostExecute, after this method returns.
            if (!MediaControl.enviandoRelatorios) {
                MediaControl.enviandoRelatorios = true;
                File diretorio = new File(FileManager.pastaRelatoriosEnviar);
                // listFiles returns null when the folder does not exist or cannot be read, and the
                // null check below treats that as nothing to send.
                File[] files = diretorio.listFiles();

                if (files != null) {
                    int totalArquivos = files.length;
                    Log.d(TAG, "Total: " + totalArquivos);
                    if (totalArquivos > 0) {
                        for (int a = 0; a < totalArquivos; a++) {
                            sendLogFile(context, files[a]);
                            try {
                                Log.d(TAG, "Esperando 5 segundos...");
                                // Fixed five-second pause after each file, including the last, so
                                // ten files add about fifty seconds to the run.
                                Thread.sleep(5 * 1000);
                            } catch (java.lang.InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        MediaControl.enviandoRelatorios = false;
    }


    /**
     * Files shorter than 10 bytes are deleted without being sent. A file is also deleted once the
     * server answers with success, whether or not the body parses, and when building or sending
     * the request throws. On an HTTP failure it is kept for a later run to pick up.
     */
    public static void sendLogFile(Context context, final File myFile) {

        if (myFile.length() < 10) {
            myFile.delete();
            Log.d(TAG, "Arquivo de log vazio, apagando");
        } else {
            Log.d(TAG, "Enviando relatorio " + myFile.getName());

            RequestParams params = new RequestParams();


            try {
                params.put("displayid", Configuracao.checkUserDisplayId(context));
                params.put("reportlist", myFile);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                SyncHttpClient client = new SyncHttpClient();
                Log.d("log_acessando", Configuracao.serverAddress + "/mws.php?relatorio");
                // Timeout is in milliseconds: 1200000 ms is 20 minutes.
                client.setTimeout(1200000);
                client.post(Configuracao.serverAddress + "/mws.php?relatorio", params, new TextHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        try {
                            Log.d("Logfailure", "Error: " + responseString);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        try {
                            Gson gson = new Gson();
                            // Parsing only feeds the log line; if it throws, for example because
                            // an empty body yields null, the catch below still deletes the file.
                            Resultado resultado = gson.fromJson(responseString, Resultado.class);
                            Log.d(TAG, resultado.toString());
                            Log.d(TAG, "Apagando arquivo: " + myFile.getAbsolutePath());

                            // APAGANDO ARQUIVOS
                            myFile.delete();
                        } catch (Exception e) {
                            myFile.delete();
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                Log.d(TAG, "Erro ao enviar o arquivo: " + myFile.getAbsolutePath());
                e.printStackTrace();
                myFile.delete();
                e.printStackTrace();
            }
        }
    }
}
