/*
 * Turns a throwable into an error record and appends it to log_erro_player.txt in the external
 * storage root; it can also post a record or the whole file to the server. The record holds the
 * display id, timestamp, message, stack details, media, layout and schedule ids, and a visibility
 * flag shared by all instances. The Throwable constructor fills the message and details first and
 * only then writes the file entry. SendErrorLogFileToServer uploads the accumulated file and, once
 * the server confirms, keeps only the bytes appended after the upload began. crashMe and closeMe
 * schedule a deliberate crash or process exit through a CountDownTimer.
 */
package br.com.landania.player.Control.Util;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;

import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Model.Resultado;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;

/**
 * The constructors never pass the throwable to the RuntimeException superclass; the inspected
 * throwable is kept in field e instead.
 */
public class ErrorManager extends RuntimeException{

    public String display_id;
    public long data_hora;
    public String mensagem;
    public String detalhes;
    public int media_id;
    public int layout_id;
    public int schedule_id;

    // 0 - Visivel somente por ferramentas de desenvolvimento
    // 1 - Visivel no painel do cliente
    public static int visibilidade = 1;

    /**
     * Holds the throwable last given to loadErrorMessagesFromException; the no-argument
     * constructor sets a fresh Exception here instead.
     */
    Throwable e;


    /**
     * Builds a record with only the display id and timestamp set and every other field empty or
     * zero; nothing is written to the log file until salvaLogDeErroNoArquivo is called.
     */
    public ErrorManager(){
        e = new Exception();
        this.display_id = Configuracao.displayId;
        this.data_hora = Util.getCurrentTimestamp();
        this.mensagem = "";
        this.detalhes = "";
        this.media_id = 0;
        this.layout_id = 0;
        this.schedule_id = 0;

    }

    // Cria uma instancia do ErrorManager e salva o erro no arquivo de log
    public ErrorManager(Throwable e) {
        e.printStackTrace();
        this.display_id = Configuracao.displayId;
        this.data_hora = Util.getCurrentTimestamp();
        this.mensagem = "";
        this.detalhes = "";
        this.media_id = 0;
        this.layout_id = 0;
        this.schedule_id = 0;

        // Must run before the save below, or the file entry would hold the empty strings set just
        // above.
        loadErrorMessagesFromException(e);

        salvaLogDeErroNoArquivo();

    }


    // Salva o erro no arquivo de erro log_erro_player.txt
    public void salvaLogDeErroNoArquivo(){
        // SendErrorLogFileToServer reads the same name in the same directory, so a change here has
        // to be made in both places.
        File root = Environment.getExternalStorageDirectory();
        String nomeArquivo = "log_erro_player.txt";

        File myFile = new File(root,nomeArquivo);
        if (!myFile.exists()) {
            try {
                myFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fostream = null;
        try {
            // Append mode: each call adds one entry made of a blank line, mensagem, detalhes and
            // two line breaks, keeping earlier entries.
            fostream = new FileOutputStream(myFile,true);

            OutputStreamWriter oswriter = new OutputStreamWriter(fostream);
            BufferedWriter bwriter = new BufferedWriter(oswriter);
            bwriter.newLine();
            bwriter.write(this.getMensagem());
            bwriter.newLine();
            bwriter.write(this.getDetalhes());
            bwriter.newLine();
            bwriter.newLine();
            bwriter.close();
            oswriter.close();
            fostream.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // A failed write releases the file too.
            try {
                if (fostream != null) fostream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills mensagem and detalhes from the throwable. Only mensagem uses the filtered frames;
     * detalhes keeps the full stack trace.
     */
    public void loadErrorMessagesFromException(Throwable e){
        this.e = e;
        String arquivoELinhaErro = "";
        String linhas = "";

        int count = 0;
        // Only frames of classes starting with the br.com.landania prefix count. The first
        // such frame from the top supplies class:line for mensagem. If none match, that suffix
        // stays empty.
        for(StackTraceElement linha: e.getStackTrace()){
            if(linha.getClassName().startsWith("br.com.landania")){
                if(count ==0)
                    arquivoELinhaErro =   linha.getClassName() + ":" + linha.getLineNumber();
                linhas += linha.getClassName() + "->" + linha.getMethodName() + " (" + linha.getFileName() +" : " + linha.getLineNumber()+ ") \r\n";
                count++;
            }
        }

        this.mensagem = Util.getCurrentFormatedDateTime()+"  " + e.getMessage() +" | " + arquivoELinhaErro;

        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // printStackTrace writes every frame, including library frames and any "Caused by" chains,
        // not only the filtered ones.
        e.printStackTrace(printWriter);
        this.detalhes = result.toString();

    }


    public String getDisplay_id() {
        return display_id;
    }

    public void setDisplay_id(String display_id) {
        this.display_id = display_id;
    }

    public long getData_hora() {
        return data_hora;
    }

    public void setData_hora(long data_hora) {
        this.data_hora = data_hora;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public String getDetalhes() {
        return detalhes;
    }

    public void setDetalhes(String detalhes) {
        this.detalhes = detalhes;
    }

    public int getMedia_id() {
        return media_id;
    }

    public void setMedia_id(int media_id) {
        this.media_id = media_id;
    }

    public int getLayout_id() {
        return layout_id;
    }

    public void setLayout_id(int layout_id) {
        this.layout_id = layout_id;
    }

    public int getSchedule_id() {
        return schedule_id;
    }

    public void setSchedule_id(int schedule_id) {
        this.schedule_id = schedule_id;
    }

    public int getVisibilidade() {
        return visibilidade;
    }

    /**
     * Although called on an instance, this writes the static field, so it changes the visibility
     * sent by every record from then on.
     */
    public void setVisibilidade(int visibilidade) {
        ErrorManager.visibilidade = visibilidade;
    }

    /**
     * Posts every field of this record as form parameters to the logerro endpoint. SyncHttpClient
     * runs the request on the calling thread, which stays blocked until the handler has run.
     */
    public void SendLogToServer(){
        String url = Configuracao.serverAddress + "/mws.php?logerro";
        RequestParams params = new RequestParams();
        try {
            params.put("display_id", this.display_id);
            params.put("data_hora", this.data_hora);
            params.put("mensagem", this.mensagem);
            params.put("detalhes", this.detalhes);
            params.put("media_id", this.media_id);
            params.put("layout_id", this.layout_id);
            params.put("schedule_id", this.schedule_id);
            params.put("visibilidade", visibilidade);
            SyncHttpClient client = new SyncHttpClient();
            Log.d("log_acessando", url);

            // Send the request to server //
            client.post(url, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    try {
                        // A failed post is only logged; the record is not retried and is not
                        // written to the file again.
                        Log.d("ErrorManager ", "Erro: " + responseString);
                    } catch (Exception e) {
                        new ErrorManager(e);
                        e.printStackTrace();
                    }
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // called when response HTTP status is "200 OK"
                    try {
                        // The reply is parsed into a Resultado. A false result only logs the
                        // server's message.
                        Resultado resultado = new Gson().fromJson(responseString, Resultado.class);
                        Log.d("ErrorManager ", "Sucesso " + resultado.toString());
                        if(resultado.getResultado()){
                        } else{
                            Log.d("ErrorManager ", "Erro " + resultado.getMensagem());
                        }
                    } catch (Exception e) {
                        // A reply that cannot be parsed creates a new ErrorManager, which appends
                        // that parse error to the log file.
                        new ErrorManager(e);
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void SendErrorLogFileToServer(final Context context){
        Log.d("ErrorManager", "Enviando log de erro para servidor");
        File sd = Environment.getExternalStorageDirectory();
        File myFile = new File(sd, "log_erro_player.txt");
        // The size is taken before the upload and marks the boundary between sent bytes and bytes
        // appended later. File.length returns 0 for a missing file.
        long tamanhoArquivo = myFile.length();

        // A missing or empty file returns without sending any request.
        if(tamanhoArquivo < 1){
            Log.d("ErrorManager", "O arquivo do log de erro é muito pequeno para ser enviado. Tamanho: " + tamanhoArquivo);
            return;
        }

        RequestParams params = new RequestParams();
        try {
            params.put("displayid",  Configuracao.checkUserDisplayId(context));
            params.put("errorFile", myFile);
            params.add("client_code", "123");
            params.add("client_version", "5.4.0.16");
            params.add("rooted",  Configuracao.POSSUI_ROOT ? "1" : "0");
            params.add("client_type", "android");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try{
            AsyncHttpClient client = new AsyncHttpClient();

            Log.d("ErrorManager", Configuracao.serverAddress + "/mws.php?filelogerro");
            client.setTimeout(300);
            // The asynchronous client returns at once and the handler runs later, so new errors
            // can be appended to the file while the upload is in progress.
            client.post( Configuracao.serverAddress + "/mws.php?filelogerro", params, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    try {
                        Log.d("ErrorManager", "Erro: " + responseString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // called when response HTTP status is "200 OK"
                    try {
                        Resultado resultado = new Gson().fromJson(responseString, Resultado.class);
                        Log.d("Logsuccess",  resultado.toString());
                        // The file is emptied only when the server reports success. A refusal or
                        // a parse error keeps it for the next attempt, and entries written after
                        // its size was taken stay for the next one.
                        if (resultado.getResultado()) {
                            // If the file held 1000 bytes at upload time and now holds 1200, the
                            // 200 bytes from offset 1000 are read, the file is cut to zero length,
                            // and those 200 bytes are written back.
                            byte[] novas = new byte[(int) (myFile.length() - tamanhoArquivo)];
                            RandomAccessFile arquivo = new RandomAccessFile(myFile, "rw");
                            arquivo.seek(tamanhoArquivo);
                            arquivo.readFully(novas);
                            arquivo.setLength(0);
                            arquivo.write(novas);
                            arquivo.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void IniciaActivityPrincipalSeNecessario(){
    }
    //Gera um NullPointerException após alguns segundos. (O tempo é passado em segundos)
    public static void crashMe(int timeInSeconds) {
        // The seconds are turned into milliseconds for the timer, so 5 gives a 5000 ms countdown
        // that ticks once per second. CountDownTimer delivers through a Handler, so the calling
        // thread needs a Looper.
        int intervalo = timeInSeconds * 1000;
        new CountDownTimer(intervalo, 1000) {

            public void onTick(long millisUntilFinished) {
                Log.d("ErrorManager", "o Aplicativo será fechado em " + millisUntilFinished / 1000 + " segundos");
            }

            public void onFinish() {
                Log.d("ErrorManager", "Gerando um NullPointerException");
                // The exception is thrown inside the timer callback on the Looper thread, where
                // nothing catches it, so the app crashes.
                throw new NullPointerException();
            }
        }.start();
    }

    //Fecha o aplicativo após alguns segundos. (O tempo é passado em segundos)
    public static void closeMe(int timeInSeconds) {
        int intervalo = timeInSeconds * 1000;
        new CountDownTimer(intervalo, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Log.d("ErrorManager", "Fechando aplicativo");
                // Ends the process with exit status 2 without any crash report.
                System.exit(2);
            }
        }.start();
    }


}
