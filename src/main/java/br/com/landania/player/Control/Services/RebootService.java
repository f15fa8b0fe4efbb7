/*
 * Works only in onStartCommand and stops itself at once; nothing binds to it, so onBind returns
 * null.
 */
package br.com.landania.player.Control.Services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import br.com.landania.player.Control.Broadcast.AlarmBroadCastReceiver;
import br.com.landania.player.Control.Configuracao;

/**
 * With the auto-reboot setting on, schedules AlarmBroadCastReceiver INTERVALO_REINICIO seconds
 * ahead, then stops.
 */
public class RebootService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Configuracao.checkAutoReboot(getApplicationContext())) {
            Log.d("RebootService", "Reinício agendado em " + Configuracao.INTERVALO_REINICIO + " segundos");
            Intent reboot = new Intent(getApplicationContext(), AlarmBroadCastReceiver.class);
            // Request code 0 and no flags make every start reuse the same PendingIntent, so
            // setting the alarm again replaces the earlier one instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, reboot, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // INTERVALO_REINICIO is in seconds, hence the factor 1000L; the long literal keeps the
            // product from overflowing an int.
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + Configuracao.INTERVALO_REINICIO * 1000L, pendingIntent);
        } else {
            Log.d("RebootService", "Reinício automático desligado");
        }
        stopSelf();
        // Not sticky: the system does not recreate the service after killing it, which fits a
        // service that has already stopped itself.
        return START_NOT_STICKY;
    }
}
