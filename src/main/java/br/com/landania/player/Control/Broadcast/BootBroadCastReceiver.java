/*
 * When boot completes, and only if the start-on-boot setting is on, starts a thirty-second
 * countdown and then launches the initial screen activity as a new task.
 */
package br.com.landania.player.Control.Broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.View.InitialScreenActivity;

public class BootBroadCastReceiver extends BroadcastReceiver {
    /**
     * Kept in a field so the timer's anonymous callback can still reach the context after
     * onReceive returns.
     */
    Context ctx;
    CountDownTimer timer;

    @Override public void onReceive(Context context, Intent intent) {
        ctx = context;
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && Configuracao.checkStartOnBoot(context)) {
            int intervaloSegundos = 30;
            // CountDownTimer expects milliseconds
            timer = new CountDownTimer(intervaloSegundos * 1000L, 1000) {

                // Left empty because only the end of the countdown matters.
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    Intent i = new Intent(ctx, InitialScreenActivity.class);
                    // NEW_TASK is required because the activity is started from a receiver
                    // context, not from an activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(i);
                }
            }.start();

        }
    }
}
