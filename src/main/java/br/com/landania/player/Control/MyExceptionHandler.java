package br.com.landania.player.Control;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.landania.player.Control.Util.ErrorManager;

/**
 * Last resort for an uncaught exception: it is written to the error log, the given activity is
 * scheduled to start again with the extra "crash", and the process ends.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;
    private final Class<?> classeReiniciar;

    public MyExceptionHandler(Activity activity, Class<?> classeReiniciar) {
        this.activity = activity;
        this.classeReiniciar = classeReiniciar;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.d("MyExceptionHandler", "Erro não tratado, reiniciando o player");
        new ErrorManager(ex);

        Intent intent = new Intent(activity, classeReiniciar);
        intent.putExtra("crash", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity.getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pendingIntent);

        activity.finish();
        System.exit(2);
    }
}
