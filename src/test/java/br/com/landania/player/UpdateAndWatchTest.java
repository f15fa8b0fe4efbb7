/*
 * Covers the self-update check and download, and the periodic screen upload. setting rewrites one
 * key in the test server's settings.properties, so a running test can change what the server
 * answers, and screensSent counts the screen uploads in the request log. The update tests show an
 * offered APK being fetched and then refused, nothing fetched when the server offers no newer
 * version, and a failure toast when a response ends short of its declared length. The screen test
 * turns screenshots on, waits for two uploads, turns them off and checks that ten virtual seconds
 * pass with no more uploads.
 */
package br.com.landania.player;

import static android.os.Looper.getMainLooper;
import static br.com.landania.player.ReportsAndErrorLogTest.read;
import static br.com.landania.player.ReportsAndErrorLogTest.runUntil;
import static br.com.landania.player.ReportsAndErrorLogTest.startPlayer;
import static br.com.landania.player.ReportsAndErrorLogTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import br.com.landania.player.Control.Broadcast.LayoutBroadCastReceiver;
import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.DownloadUpdate;
import br.com.landania.player.Control.UpdateControl;
import br.com.landania.player.View.MainActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14 (self-update) and 15 (remote screen view). */
public class UpdateAndWatchTest extends AppTestBase {

    private void setting(String key, String value) throws Exception {
        File f = new File(serverData, "settings.properties");
        // The (?m) flag makes ^ and $ match at each line, so only the key's own line is replaced;
        // a key not in the file leaves it unchanged.
        write(f, read(f).replaceAll("(?m)^" + key + "=.*$", key + "=" + value));
    }

    private int screensSent() throws Exception {
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one equals the
        // number of occurrences even when the log ends with the word.
        return requests().split("visualizartela", -1).length - 1;
    }

    @Test
    public void offeredUpdateIsDownloadedAndRefusedForItsSignature() throws Exception {
        startPlayer(this);
        idleUntil(() -> ShadowToast.showedToast("Atualização com assinatura inválida"), 10000);
        assertTrue(requests().contains("GET /apk/player.apk"));
        // The refused APK must not remain on disk.
        assertFalse(DownloadUpdate.outputFile.exists());
    }

    @Test
    public void noNewerVersionDownloadsNothingAndAShortDownloadFails() throws Exception {
        write(new File(serverData, "apk/versao.txt"), "123");
        storeLogin();
        Configuracao.loadServerAddress(app);
        DownloadUpdate.baixandoAtualizacao = false;
        new UpdateControl().checkUpdate(app);
        idleUntil(() -> requests().contains("atualizacao"), 5000);
        // The short sleep and idle let the version answer be handled on the main thread before the
        // test checks that no download started and no toast appeared.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertFalse(DownloadUpdate.baixandoAtualizacao);
        assertEquals(0, ShadowToast.shownToastCount());

        // A loopback socket with a backlog of one takes a single request, reads it, declares a
        // Content-Length of 100 but sends only a few bytes, and then closes.
        try (ServerSocket lying = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = lying.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nPK..."
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                }
            }).start();
            DownloadUpdate download = new DownloadUpdate();
            download.setContext(app);
            download.execute("http://127.0.0.1:" + lying.getLocalPort() + "/player.apk");
            // The test waits for the failure toast that the truncated body produces.
            idleUntil(() -> ShadowToast.showedToast("Falha ao realizar o download: 5"), 5000);
        }
    }

    @Test
    public void screenIsSentEvery5sWhileThePollAsksForItAndStopsWhenItNoLongerDoes() throws Exception {
        setting("screenshot", "true");
        setting("websocket", "false");
        new File(serverData, "midias/imagem1.png").delete(); // no picture decoding under mvn test
        startPlayer(this);
        // Firing the receiver directly makes a poll happen now instead of on its schedule, so the
        // server can ask for the screen.
        new LayoutBroadCastReceiver().onReceive(app, new Intent(app, LayoutBroadCastReceiver.class));
        File telaFile = new File(serverData, "recebido/tela.json");
        runUntil(() -> screensSent() == 1 && telaFile.isFile(), 15000);
        JSONObject tela = new JSONObject(read(telaFile));
        JSONArray regioes = tela.getJSONArray("regioes");
        // The saved screen JSON must list both regions of the layout, the second being the web
        // page, and include a memory total in its device info.
        assertEquals(2, regioes.length());
        assertEquals("webpage", regioes.getJSONObject(1).getString("tipo"));
        assertTrue(tela.getJSONObject("deviceinfo").getJSONObject("memInfo").has("total"));

        runUntil(() -> screensSent() == 2, 15000);
        setting("screenshot", "false");
        // Once the server stops asking, a later poll clears the viewing flag.
        runUntil(() -> !MainActivity.visualizandoTela, 15000);
        int sent = screensSent();
        // Ten virtual seconds, two 5-second periods, must pass with the count unchanged, showing
        // the sending loop has stopped.
        long later = SystemClock.uptimeMillis() + 10000;
        runUntil(() -> SystemClock.uptimeMillis() >= later, 10000);
        assertEquals(sent, screensSent());
    }
}
