/*
 * Downloads an APK from the URL given to execute into the app's private files directory on a
 * background thread. On the UI thread it then checks the file size against the Content-Length
 * header and the package signature against the installed app. If both match, it schedules an
 * activity restart with AlarmManager and installs the file through a root shell with pm install. A
 * static flag, baixandoAtualizacao, is true from onPreExecute until the download ends or fails.
 */
package br.com.landania.player.Control;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.landania.player.View.InitialScreenActivity;

import com.chrisplus.rootmanager.RootManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class DownloadUpdate extends AsyncTask<String, Void, Void> {
    private Context context;


    public static boolean baixandoAtualizacao = false;
    /**
     * Static, so every instance shares it and each run overwrites it with the new target file.
     */
    public static File outputFile;

    private ProgressBar pbUpdate;
    private TextView txtUpdate;

    public TextView getTxtUpdate() {
        return txtUpdate;
    }

    public void setTxtUpdate(TextView txtUpdate) {
        this.txtUpdate = txtUpdate;
    }

    public ProgressBar getPbUpdate() {
        return pbUpdate;
    }

    public void setPbUpdate(ProgressBar pbUpdate) {
        this.pbUpdate = pbUpdate;
    }

    /**
     * Must be called before execute, because doInBackground uses the context for the files
     * directory and onPostExecute uses it for toasts, the package manager and the alarm.
     */
    public void setContext(Context context){
        this.context = context;
    }

    public int getFileSize() {
        return FileSize;
    }

    public void setFileSize(int fileSize) {
        FileSize = fileSize;
    }

    /**
     * Holds the header's Content-Length, which HttpURLConnection reports as -1 when the server
     * sends none; in that case the size check in onPostExecute fails.
     */
    int FileSize;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        baixandoAtualizacao = true;
    }

    @Override
    protected Void doInBackground(String... urls) {
        HttpURLConnection c = null;
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            URL url = new URL(urls[0]);
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            // Input only: enabling output would send the request as a POST.
            c.setDoInput(true);
            c.connect();

            // The target folder is named by Environment.DIRECTORY_DOWNLOADS inside getFilesDir(),
            // and mkdirs creates it if needed.
            File file = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
            file.mkdirs();
            outputFile = new File(file, "playerupdate.apk");

            if(outputFile.exists()){
                outputFile.delete();
            }

            fos = new FileOutputStream(outputFile);

            is = c.getInputStream();

            FileSize = c.getContentLength();

            byte[] buffer = new byte[1024];
            int len1 = 0;
            // Copies the response in chunks of up to 1024 bytes until read returns -1 at end of
            // stream.
            while ((len1 = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len1);
            }
            fos.close();
            is.close();

        } catch (Exception e) {
            Log.e("UpdateAPP", "Update error! " + e.getMessage());
            baixandoAtualizacao = false;
        } finally {
            // A failed download releases the file, the stream and the connection too.
            try {
                if (fos != null) fos.close();
                if (is != null) is.close();
            } catch (Exception e) {
                Log.e("UpdateAPP", "Update error! " + e.getMessage());
            }
            if (c != null) c.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        baixandoAtualizacao = false;

        // Compares the int header length with the long file length. For example, a header of
        // 5000000 and a file of 4999000 bytes shows the failure toast with 4999000, and no install
        // follows.
        if(outputFile == null || FileSize != outputFile.length()){
            Toast.makeText(context,"Falha ao realizar o download: " + (outputFile != null ? outputFile.length() : 0), Toast.LENGTH_SHORT).show();
        }else if(!assinaturaConfere(outputFile)){
            Toast.makeText(context, "Atualização com assinatura inválida", Toast.LENGTH_LONG).show();
            Log.w("Updatecontrol", "Assinatura do pacote não confere com a do player instalado");
            outputFile.delete();
        }else {
            Toast.makeText(context, "Download realizado com sucesso: " + outputFile.length(), Toast.LENGTH_SHORT).show();

            Toast.makeText(context, "Instalando atualizações...", Toast.LENGTH_SHORT).show();
            Log.d("Updatecontrol", "Instalando atualizações...");

            try {
                // agenda o reinício do player caso a instalação encerre o processo
                Intent mStartActivity = new Intent(context, InitialScreenActivity.class);
                mStartActivity.putExtra("crash",true);
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0,    mStartActivity, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // The RTC alarm fires once, about 30000 ms after now, because of FLAG_ONE_SHOT.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 30000, mPendingIntent);

                String caminhoApk = outputFile.getAbsolutePath();
                // The -r option tells pm install to replace the installed app while keeping its
                // data.
                String comandoInstall = "pm install -r "+caminhoApk;
                Log.d("Updatecontrol", "Executando comando: "+comandoInstall);
                RootManager root = RootManager.getInstance();
                // Asks for root permission before running the command through the root shell.
                root.obtainPermission();
                root.runCommand(comandoInstall);

            } catch (Exception e) {
                Toast.makeText(context, "Erro ao instalar atualizações " + e.getMessage(), Toast.LENGTH_LONG).show();
                Log.d("Updatecontrol", "Erro ao instalar atualizações");
                Log.w("myApp.update", "failed");

                e.printStackTrace();
            }

        }
    }

    /**
     * Rejects the file when either package info is missing, the archive's package name differs, or
     * the archive has no signatures. Otherwise the signer arrays must match element by element and
     * in order.
     */
    private boolean assinaturaConfere(File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo novo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo atual = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (novo == null || atual == null || !context.getPackageName().equals(novo.packageName)) {
                return false;
            }
            return novo.signatures != null && novo.signatures.length > 0
                    && Arrays.equals(novo.signatures, atual.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
