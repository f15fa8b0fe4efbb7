/*
 * Handles an alarm broadcast by rebooting the device through a root shell command, saving the
 * current timestamp as the last reboot time first; without root it only logs a message.
 */
package br.com.landania.player.Control.Broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.Util.Util;

public class AlarmBroadCastReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (Configuracao.POSSUI_ROOT) {
            Log.d("reboot", "Reiniciando...");
            try {
                long timestamp = Util.getCurrentTimestamp();
                // Saved before the reboot command is issued, because code after that command
                // cannot be relied on to run.
                Configuracao.setLastRebootTime(context, timestamp);
                Util.execCommand("reboot");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d("reboot", "Não possui root liberado para reiniciar o player...");
        }


    }
}
