/*
 * Runs the startup sequence behind a loading screen. On a worker thread it asks for storage
 * permission, records whether the device is rooted, then opens the main screen for a licensed
 * device or the login screen otherwise, and finishes the starting activity. setContext and
 * setLoadingScreen must both be called before execute, because onPreExecute looks up the text view
 * inside the loading layout. Text and colour changes are posted to the main looper because the
 * steps run off the UI thread.
 */
package br.com.landania.player.Control;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.landania.player.Control.Util.Util;
import br.com.landania.player.R;
import br.com.landania.player.View.LoginActivity;
import br.com.landania.player.View.MainActivity;

public class LoadingScreen extends AsyncTask<String, Void, Void> {

    private final String TAG = "LoadingScreen";

    private Context context;
    TextView loadingText;
    Activity initialScreenActivity;
    private RelativeLayout loadingScreen;

    public RelativeLayout getLoadingScreen() {
        return loadingScreen;
    }

    public void setLoadingScreen(RelativeLayout loadingScreen) {
        this.loadingScreen = loadingScreen;
    }

    /**
     * The context must be an Activity, or this cast throws ClassCastException; it is used both to
     * start intents and to finish that activity.
     */
    public void setContext(Context context) {
        this.context = context;
        initialScreenActivity = (Activity) context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d(TAG, "onPreExecute ");
        loadingText = loadingScreen.findViewById(R.id.loadingText);
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            Log.d(TAG, "doInBackground ");

            setLoadingText("Verificando Permissões...");
            checkPermissions();

            setLoadingText("Verificando Root...");
            verificaRoot();

            setLoadingText("Iniciando...");

            onFinishedLoading();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Erro ao iniciar " + e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Log.d(TAG, "onPostExecute ");
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a malformed colour string, and that
     * happens on the main thread, outside any catch here.
     */
    public void setBackgroundColor(final String hexColor) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadingScreen.setBackgroundColor(Color.parseColor(hexColor));
            }
        });
    }

    public void setLoadingText(final String texto) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadingText.setText(texto);
            }
        });
    }

    /**
     * Overloads Object.wait rather than overriding it: an int argument selects this method, which
     * only sleeps, so wait(15) sleeps 15000 ms.
     */
    public void wait(int segundos) {
        try {
            Thread.sleep(segundos * 1000);
        } catch (java.lang.InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void finishActivity() {
        if (initialScreenActivity != null) {
            initialScreenActivity.finish();
        }
    }

    private void onFinishedLoading() {
        try {
            if (Configuracao.checkLicenciado(context)) {
                Configuracao.checkUserDisplayId(context);
                Configuracao.setFiles_dir(context);
                Intent i = new Intent(context, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } else {

                Intent i = new Intent(context, LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
            // Runs after either intent is started, so the loading activity closes in both cases;
            // an exception above skips it.
            finishActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void verificaRoot() {
        // The flag is only ever set to true here, never reset.
        if (Util.isPhoneRooted()) {
            Configuracao.POSSUI_ROOT = true;
        }
    }

    public void checkPermissions() {

        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The request returns at once and its result isn't awaited; the thread sleeps a
                // fixed 15 seconds, then loading continues whether or not the permission was
                // granted.
                ActivityCompat.requestPermissions(initialScreenActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
                wait(15);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
