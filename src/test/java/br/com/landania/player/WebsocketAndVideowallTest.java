/*
 * Covers the websocket link to the control server and the local videowall HTTP server. The
 * websocket test moves the virtual clock so that the periodic connection check connects,
 * reconnects after the server drops the socket and finally closes, counting events in the server's
 * websocket log. The videowall tests start a VideowallServer on a free port and register a host
 * through its query string, then run NotifyVideowallHostsTask to sync the playlist and
 * FindHostsTask to drop hosts whose port does not answer. Because the default time zone and
 * VIDEOWALL_LOCAL_PORT are process-wide, each videowall test restores them and stops the server in
 * a finally block.
 */
package br.com.landania.player;

import static br.com.landania.player.ReportsAndErrorLogTest.idleFor;
import static br.com.landania.player.ReportsAndErrorLogTest.read;
import static br.com.landania.player.ReportsAndErrorLogTest.runUntil;
import static br.com.landania.player.ReportsAndErrorLogTest.startPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;

import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.Servers.VideowallServer;
import br.com.landania.player.Control.Tasks.FindHostsTask;
import br.com.landania.player.Control.Tasks.NotifyVideowallHostsTask;
import br.com.landania.player.View.MainActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.stream.IntStream;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 16 (websocket) and 17 (videowall, on 127.0.0.1 only). */
public class WebsocketAndVideowallTest extends AppTestBase {

    private int count(String text, String what) {
        // Limit -1 keeps trailing empty pieces, so an occurrence at the very end is counted too.
        return text.split(what, -1).length - 1;
    }

    private String websocketLog() throws Exception {
        return read(new File(serverData, "recebido/websocket.log"));
    }

    private static int freePort() throws Exception {
        // Closing the socket frees the port for the caller, though another process could take it
        // before it is reused.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void playerConnectsSaysWhoItIsReconnectsWhenDroppedAndDisconnects() throws Exception {
        MainActivity player = startPlayer(this);
        // The URL is set after start-up, so only connection attempts made after this point reach
        // the test server.
        Configuracao.WEBSOCKETS_SERVER = server.getWebsocketUrl();
        // Thirty virtual seconds give the periodic connection check time to connect and send the
        // device's id.
        idleFor(Duration.ofSeconds(30));
        idleUntil(() -> websocketLog().contains("\"displayid\":\"1\""), 5000);
        server.dropWebsocketConnections();
        // The next check reconnects only once the client, too, has seen the drop.
        idleUntil(() -> websocketLog().contains("close")
                && !((WebSocketClient) ReflectionHelpers.getField(MainActivity.websocket, "cliente")).isOpen(), 5000);
        // Another minute lets the check find the closed client and reconnect, giving two opens and
        // one counted reconnection.
        idleFor(Duration.ofSeconds(60));
        idleUntil(() -> count(websocketLog(), "open") == 2, 5000);
        assertEquals(1, MainActivity.totalReconexoesWebsocket);
        player.fechaConexaoWebsocket();
        idleUntil(() -> count(websocketLog(), "close") == 2, 5000);
    }

    @Test
    public void videowallServerSavesHostsAndSyncRestartsThePlaylistAtTheAlignedMoment() throws Exception {
        String xml = read(new File(serverData, "layouts/01.xml")).replace("{servidor}", server.getAddress());
        // The stored schedule holds layout 1 with the server address filled in, as a poll would
        // store it, so the sync has a layout to restart.
        Configuracao.setLayoutPadrao(app, new JSONObject()
                .put("agendamento", new JSONArray().put(new JSONObject().put("xml", xml))).toString());
        MainActivity.vContent = new RelativeLayout(app); // as the running player has them
        MainActivity.players = new ArrayList<>();
        int port = freePort();
        VideowallServer videowall = new VideowallServer(app, port);
        videowall.start();
        TimeZone zone = TimeZone.getDefault();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(
                    "http://127.0.0.1:" + port + "/?host_connected=127.0.0.1").openConnection();
            assertEquals(200, c.getResponseCode());
            assertEquals(Collections.singletonList("127.0.0.1"), Configuracao.getVideowallHostsList(app));

            Configuracao.VIDEOWALL_LOCAL_PORT = port;
            Configuracao.tipoPlaylist = 3;
            // the clock 50 s into its minute: the next aligned moment at least 9 s ahead is in the next minute
            TimeZone.setDefault(new SimpleTimeZone((int) (110000 - System.currentTimeMillis() % 60000), "teste"));
            NotifyVideowallHostsTask notify = new NotifyVideowallHostsTask();
            notify.setContext(app);
            notify.execute();
            // The sync restarts the playlist; the test waits until layout 1 is loaded with its two
            // regions.
            runUntil(() -> MainActivity.layout != null && MainActivity.regionsView.size() == 2, 20000);
            assertEquals("1", MainActivity.layout.getLayoutid());
            // With local time about 50 s into its minute, the countdown shown is 9, 10 or 11
            // seconds, depending on how long the steps took.
            assertTrue(IntStream.range(9, 12).anyMatch(s -> ShadowToast.showedToast("Sincronizando programação em " + s + " segundos")));

            NotifyVideowallHostsTask again = new NotifyVideowallHostsTask(); // each sync reuses the requests' threads
            again.setContext(app);
            // Running due tasks first makes sure earlier toasts are already counted before the
            // second sync starts.
            idleFor(Duration.ZERO);
            int toasts = ShadowToast.shownToastCount();
            again.execute();
            idleUntil(() -> ShadowToast.shownToastCount() == toasts + 1, 10000); // "Alinhando programação"
            // Only Volley's default of four dispatcher threads is still running, which shows the
            // second sync reused the existing queue rather than starting another.
            assertEquals(4, Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getClass().getName().equals("com.android.volley.NetworkDispatcher")).count());
        } finally {
            TimeZone.setDefault(zone);
            videowall.stop();
            Configuracao.VIDEOWALL_LOCAL_PORT = 52000;
        }
    }

    @Test
    public void onlyHostsWhosePortAnswersAreKept() throws Exception {
        int port = freePort();
        VideowallServer videowall = new VideowallServer(app, port);
        videowall.start();
        List<String> local = Collections.singletonList("127.0.0.1");
        try {
            Configuracao.VIDEOWALL_LOCAL_PORT = port;
            // With the port pointing at the running server, the host answers and is kept.
            assertEquals(local, new FindHostsTask(app).removeHostsSemConexao(new ArrayList<>(local)));
            // A port just freed has no listener, so the same host is removed and the list comes
            // back empty.
            Configuracao.VIDEOWALL_LOCAL_PORT = freePort();
            assertTrue(new FindHostsTask(app).removeHostsSemConexao(new ArrayList<>(local)).isEmpty());
        } finally {
            videowall.stop();
            Configuracao.VIDEOWALL_LOCAL_PORT = 52000;
        }
    }
}
