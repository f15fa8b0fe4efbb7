/*
 * Serves HTTP requests from other players. A sync_playlist parameter schedules a playback restart,
 * and a host_connected parameter adds the given IP to the saved host list. initialize starts
 * FindHostsTask with a Handler; when that task reports completion, the handler notifies other
 * players and starts NotifyConnectedTask. shutDown cancels both tasks, then closes connections and
 * stops the server.
 */
package br.com.landania.player.Control.Servers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.Tasks.FindHostsTask;
import br.com.landania.player.Control.Tasks.NotifyConnectedTask;
import br.com.landania.player.Control.Util.Util;
import br.com.landania.player.View.MainActivity;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.Map;

public class VideowallServer extends NanoHTTPD {
    public static String TAG = "AndroidWebServer";
    public Context context;
    Handler handler;
    FindHostsTask findHostsTask;
    NotifyConnectedTask notifyConnectedTask;
    // Método construtor
    public VideowallServer(int port) {
        super(port);

    }

    public VideowallServer(Context ctx, int port) {
        super(port);
        context = ctx;
    }

    /**
     * Required before requests are served when the port-only constructor was used, since serve's
     * actions read context. getHandler builds a Handler on the calling thread, which therefore
     * needs a Looper.
     */
    public void initialize(Context ctx) {
        context = ctx;
        handler = getHandler();
        findHostsTask = new FindHostsTask(ctx);
        findHostsTask.setHandler(handler);
        findHostsTask.execute();
    }

    @Override
    public Response serve(IHTTPSession session) {

        // Local to the request: the server answers each one on a thread of its own.
        Map<String, String> params = session.getParms();
        String response = "";
        // Both keys may appear in one request, and each present key triggers its action; the reply
        // body is always empty.
        if (params.containsKey("sync_playlist")) {
            syncPlaylistVideowall();
        }
        if (params.containsKey("host_connected")) {
            onNewHostConnected(params.get("host_connected"));
        }

        Response res = newFixedLengthResponse(response);
        // The wildcard CORS header lets pages from any origin read the reply.
        res.addHeader("Access-Control-Allow-Origin", "*");
        return res;
    }

    public void shutDown() {
        try {
            if(notifyConnectedTask!=null)
            notifyConnectedTask.cancel(true);
            if(findHostsTask!=null)
            findHostsTask.cancel(true);

            closeAllConnections();
            stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void syncPlaylistVideowall() {
        Util.showToast(context, "Alinhando programação ");
        // 9000 is the minimum wait passed to Util; the delay it returns decides when MainActivity
        // restarts playback.
        int minimoEsperar = 9000;
        long tempoReiniciar = Util.getMiliSegundosToPlayNextLayout(minimoEsperar);
        MainActivity.reiniciarReproducaoAposTempo(context, tempoReiniciar);
    }

    /**
     * Synchronized because requests are served concurrently, so two hosts cannot interleave the
     * check, add and save. A duplicate IP leaves the list unchanged and nothing is saved.
     */
    public synchronized void onNewHostConnected(String ip) {
        ArrayList<String> hosts = Configuracao.VIDEOWALL_IP_HOSTS;
        if (hosts == null)
            hosts = new ArrayList<>();
        if (!hosts.contains(ip)) {
            hosts.add(ip);
            Configuracao.saveVideowallHostsList(context, hosts);
        }
    }

    public Handler getHandler() {

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "getHandler: ");
                String concluido = "";
                if (msg.getData().containsKey("concluido")) {
                    concluido = msg.getData().getString("concluido");
                }

                // Only a completion message naming FindHostsTask triggers the notify step; other
                // values, or no "concluido" key, are ignored.
                if (concluido.equals("FindHostsTask")) {

                    MainActivity.notificaOutrosPlayersVideowall();
                    notifyConnectedTask = new NotifyConnectedTask(context);
                    // The new task receives this same handler, so its own completion message
                    // arrives here too and is ignored unless it names FindHostsTask.
                    notifyConnectedTask.setHandler(VideowallServer.this.handler);

                    notifyConnectedTask.execute();


                }


            }
        };

        return handler;
    }

}
