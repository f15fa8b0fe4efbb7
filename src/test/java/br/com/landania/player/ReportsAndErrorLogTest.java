/*
 * Checks that the player uploads queued report files on its 30-minute timer and deletes them,
 * uploads the error log on its 10-minute timer and then empties it, and skips or keeps files that
 * are too small or that the server refuses. startPlayer waits for the layout handler and the
 * activity's four timer fields before any test moves the clock. idleFor and runUntil then advance
 * the main looper's virtual time, so the timers fire without real minutes passing. received reads
 * back what the test server stored under recebido, and the static file helpers are imported by
 * other test classes.
 */
package br.com.landania.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import br.com.landania.player.Control.Broadcast.LayoutBroadCastReceiver;
import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.EnviarRelatorios;
import br.com.landania.player.Control.MediaControl;
import br.com.landania.player.Control.Util.ErrorManager;
import br.com.landania.player.Control.Util.FileManager;
import br.com.landania.player.View.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7 and 8; its static helpers also serve the other player-timer tests. */
public class ReportsAndErrorLogTest extends AppTestBase {

    /**
     * One report line as the player writes it, a JSON object followed by a comma and newline; the
     * upload test compares the server's copy with it byte for byte.
     */
    static final String REPORT = "{\"mediaid\":\"m1\",\"segundos\":10},\n";

    /** The licensed player, once the timers its onStart sets up are running. */
    static MainActivity startPlayer(AppTestBase t) throws Exception {
        t.storeLogin();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reflection reads the private timer fields by name; all four must be non-null, meaning
        // onStart has scheduled them, so advancing the clock afterwards will fire them.
        t.idleUntil(() -> LayoutBroadCastReceiver.getHandlerLayout() != null
                && Stream.of("timer", "timerLogErro", "timerAcessoRemoto", "timerWebsocketConnect")
                        .allMatch(f -> ReflectionHelpers.getField(a, f) != null), 10000);
        return a;
    }

    static void idleFor(Duration d) {
        shadowOf(getMainLooper()).idleFor(d);
    }

    /** Moves the main looper's clock on while real time passes, until the condition holds. */
    static void runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // Real time bounds the loop while each pass moves the virtual clock on by 200 ms; the
        // short sleep lets background threads such as uploads make progress between passes, and
        // the assertion fails the test once the deadline passes instead of looping forever.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            assertTrue("condition not reached in " + timeoutMs + " ms", System.currentTimeMillis() < end);
            idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws Exception {
        // A missing file reads as empty, so checks like "no longer contains" also pass once a file
        // has been deleted rather than emptied.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The one upload of the named file the stand-in saved under recebido/dir. */
    String received(String dir, String name) throws Exception {
        // Saved uploads carry a prefix before "-name", so the filter matches on that suffix;
        // requiring exactly one match also catches a file sent twice.
        File[] files = new File(serverData, "recebido/" + dir).listFiles((d, n) -> n.endsWith("-" + name));
        assertEquals(1, files == null ? 0 : files.length);
        return read(files[0]);
    }

    @Test
    public void reportsAreUploadedEvery30MinutesAndDeleted() throws Exception {
        File report = write(new File(FileManager.pastaRelatoriosEnviar, "r1.txt"), REPORT);
        startPlayer(this);
        // One second past 30 minutes ensures the report timer has fired at least once.
        idleFor(Duration.ofMinutes(30).plusSeconds(1));
        // The upload runs off the main thread, so the test waits for both the file's deletion and
        // the sending flag to clear before reading what arrived.
        idleUntil(() -> !report.exists() && !MediaControl.enviandoRelatorios, 15000);
        assertEquals(REPORT, received("relatorio", "r1.txt"));
    }

    @Test
    public void errorsAreLoggedAndUploadedEvery10MinutesThenEmptied() throws Exception {
        File log = new File(SDCARD.toFile(), "log_erro_player.txt");
        // Constructing the manager with an exception appends it to the log file, which the next
        // assertion confirms before the player starts.
        new ErrorManager(new IllegalStateException("falha-de-teste"));
        assertTrue(read(log).contains("falha-de-teste"));
        startPlayer(this);
        idleFor(Duration.ofMinutes(10).plusSeconds(1));
        idleUntil(() -> !read(log).contains("falha-de-teste"), 5000);
        assertTrue(received("filelogerro", "log_erro_player.txt").contains("falha-de-teste"));
    }

    @Test
    public void tinyReportsAndEmptyErrorLogAreNotSentAndRefusedReportsAreKept() throws Exception {
        storeLogin();
        write(new File(SDCARD.toFile(), "log_erro_player.txt"), "");
        // With an empty log this call is expected to send nothing; the request check at the end
        // proves no error-log request was made.
        new ErrorManager().SendErrorLogFileToServer(app);

        // An unknown path under the server makes the report upload be refused, so the second file
        // must survive.
        Configuracao.serverAddress = server.getAddress() + "/fora";
        File tiny = write(new File(FileManager.pastaRelatoriosEnviar, "a.txt"), "[]");
        File refused = write(new File(FileManager.pastaRelatoriosEnviar, "b.txt"), REPORT);
        // The two-byte "[]" file is deleted without being posted, while the full report is posted
        // and, once refused, kept.
        EnviarRelatorios.sendLogFile(app, tiny);
        EnviarRelatorios.sendLogFile(app, refused);
        assertFalse(tiny.exists());
        assertTrue(refused.exists());
        // The pause lets any stray asynchronous request arrive; the pattern then requires the
        // request log to hold exactly one line, the refused report POST.
        Thread.sleep(200);
        assertTrue(requests(), requests().matches("POST /fora/mws.php\\?relatorio [^\\n]*\\n"));
    }
}
