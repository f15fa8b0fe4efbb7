/*
 * Asks the server for the player's schedule each time the broadcast fires, and reports the outcome
 * through a static Handler. onReceive builds the request URL, and readLayout fetches it
 * asynchronously. A failure, an invalid body or a false result sends an empty message. A true
 * result goes to atualizaLayout(Resultado), which runs on its own thread, saves a changed schedule
 * and sends a bundle with schedule, screenshot and logout flags. It then applies the restart
 * interval. With no handler registered, the receiver relaunches the initial screen activity and
 * ends the process.
 */
package br.com.landania.player.Control.Broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.MediaControl;
import br.com.landania.player.Control.Util.ErrorManager;
import br.com.landania.player.Control.Util.JSONUtils;
import br.com.landania.player.Model.Resultado;
import br.com.landania.player.View.InitialScreenActivity;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class LayoutBroadCastReceiver extends BroadcastReceiver {
    public static String TAG = "LayoutBroadCast";

    public static Handler getHandlerLayout() {
        return handlerLayout;
    }

    /**
     * Static, so one handler is shared by every receiver instance; onReceive and atualizaLayout
     * treat null as the player being closed.
     */
    public static void setHandlerLayout(Handler handlerLayout) {
        LayoutBroadCastReceiver.handlerLayout = handlerLayout;
    }

    static Handler handlerLayout;
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        // An empty server address or an unregistered handler restarts the app through the initial
        // screen instead of querying the server.
        if (Configuracao.serverAddress.isEmpty() || Configuracao.serverAddress.equals("") || handlerLayout == null) {
            Log.d("BackToPlayerLayout", "O Player está fechado, abrindoo. (onReceive)");
            Intent mainIntent = new Intent(context, InitialScreenActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(mainIntent);
            // System.exit does not return, so in this case the request below is never sent.
            System.exit(0);
        }

        // Stored for the asynchronous callbacks and the background thread, which use it for
        // preferences and for starting activities.
        this.context = context;
        String link = Configuracao.serverAddress + "/mws.php?agendamento&displayid=" + Configuracao.checkUserDisplayId(context);
        link += "&ip_local=" + Configuracao.IP_LOCAL;
        link += "&lastRebootTime=" + Configuracao.lastRebootTime;
        // elapsedRealtime is milliseconds since boot, including deep sleep, so the server receives
        // device uptime.
        link += "&activeTime=" + SystemClock.elapsedRealtime();
        Log.d(TAG, "Acessando: " + link);
        readLayout(link);
    }

    public void readLayout(String link) {
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(20000);
            // Cleared before every request; only the success path can set it back to true, and
            // only when the schedule code changed.
            MediaControl.agendamentoMudou = false;
            client.get(link, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Any HTTP failure marks the device offline and still sends an empty message
                    // to the handler.
                    Configuracao.CONECTADO_INTERNET = false;
                    atualizaLayout();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    try {
                        if (JSONUtils.isJSONValid(responseString)) {
                            Gson gson = new Gson();
                            Resultado resultado;

                            resultado = gson.fromJson(responseString, Resultado.class);

                            if (resultado != null) {
                                Log.d(TAG, resultado.getMensagem());
                                // Only a true result marks the device online and takes the full
                                // path; a false one falls back to the empty message.
                                if (resultado.getResultado())
                                {
                                    Configuracao.CONECTADO_INTERNET = true;
                                    atualizaLayout(resultado);
                                }
                                else
                                {
                                    Log.d(TAG, "Layout nulo");
                                    atualizaLayout();
                                }

                            }
                        } else {
                            atualizaLayout();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        atualizaLayout();
                        new ErrorManager(e);


                    }
                }

            });

        } catch (Exception e) {
            // Reached only if setting up the request throws synchronously; no handler message is
            // sent in that case.
            Configuracao.CONECTADO_INTERNET = false ;

            new ErrorManager(e);
            e.printStackTrace();
        }
    }

    /**
     * Sends a Message with no data bundle. Without a handler it starts the initial screen as a new
     * task and exits the process.
     */
    public void atualizaLayout() {

        if (handlerLayout != null) {
            Message m = new Message();
            handlerLayout.sendMessage(m);
        } else {
            Log.d("BackToPlayerLayout", "O Player está fechado, abrindoo. (atualizaLayout)");
            Intent myIntent = new Intent(context, InitialScreenActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myIntent);
            ((Activity) context).finish();
            System.exit(0);

        }


    }

    /**
     * Runs on a new thread, so JSON checks and preference writes happen away from the thread that
     * delivered the HTTP response.
     */
    public void atualizaLayout(final Resultado resultado) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Log.d("Resultado layout: ", resultado.toString());
                    if (resultado.getResultado() == false) Log.d("Resultado layout", "Layout nulo");

                    Message m = new Message();
                    Bundle b = new Bundle();

                    // The message text must itself be valid JSON to count as a schedule; otherwise
                    // the bundle gets no "agendamento" key.
                    if (JSONUtils.isJSONValid(resultado.getMensagem().toString())) {

                        // Compared with the stored code: a repeated code leaves the bundle without
                        // a schedule and agendamentoMudou false, while a new code saves both code
                        // and schedule.
                        if (!resultado.getCode().equals(Configuracao.checkDataLayoutPadrao(context))) {
                            Configuracao.setDataLayoutPadrao(context, resultado.getCode());

                            String strAgendamentos = resultado.getMensagem();
                            Configuracao.setLayoutPadrao(context, strAgendamentos);
                            b.putString("agendamento", strAgendamentos);
                            MediaControl.agendamentoMudou = true;
                        }
                    } else {
                        Log.d("Layout Receiver: ", "JSON não é válido: " + resultado.getMensagem());
                    }

                    Configuracao.WEBSOCKETS_SERVER = resultado.getWebsocketUrl();
                    b.putBoolean("watch", resultado.getScreenshot());

                    String removido = resultado.getPlayerInfo("removido");
                    String licensed = resultado.getPlayerInfo("licensed");
                    boolean deslogar = false;

                    // A removed flag of "1" or a licensed flag of "0" sets the logout flag; any
                    // other non-null values leave it false.
                    if (removido.equals("1") || licensed.equals("0")) {

                        deslogar = true;
                    }

                    b.putBoolean("deslogar", deslogar);
                    m.setData(b);
                    // Checked again because the static handler can be changed between the request
                    // and this thread running.
                    if (handlerLayout != null) {
                        handlerLayout.sendMessage(m);
                    }

                    atualizaConfiguracoes(resultado);

                } catch (Throwable t) {
                    t.printStackTrace();
                    new ErrorManager(t);

                }

            }
        });
        thread.start();
    }

    /**
     * Applies the server's restart interval only when it is a positive integer that differs from
     * the current one. For example, "60" against a current 30 stores 60 in memory and in
     * preferences, while "0", "-5" or "60" again change nothing. A non-numeric value throws
     * NumberFormatException, which is caught and printed.
     */
    public void atualizaConfiguracoes(Resultado resultado) {

        if (resultado != null) {
            try {

                String str_intervalo_reiniciar = resultado.getPlayerInfo("INTERVALO_REINICIAR_PLAYER");
                Log.d("Reboot", "str_intervalo_reiniciar: " + str_intervalo_reiniciar);
                if (!"".equals(str_intervalo_reiniciar)) {
                    int intervalo_reiniciar = Integer.parseInt(str_intervalo_reiniciar);

                    if (intervalo_reiniciar > 0) {
                        if (Configuracao.INTERVALO_REINICIO != intervalo_reiniciar) {
                            Log.d("Reboot", "alterando Configuracao.INTERVALO_REINICIO: " + intervalo_reiniciar);
                            Configuracao.INTERVALO_REINICIO = intervalo_reiniciar;
                            Configuracao.setTempoReiniciarPlayer(context, intervalo_reiniciar);
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
