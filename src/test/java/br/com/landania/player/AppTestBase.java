/*
 * @BeforeClass installs a SecurityManager for the test class. Before each test the sdcard is
 * emptied, a new StandInServer starts over a fresh copy of stubs/data, and the app's static fields
 * are rewritten. After each test the server stops and the default handler is removed. Subclasses
 * call storeLogin to log in, drive the main looper with idleUntil and read what the server
 * received through requests(). The sdcard path stays the same for the whole run, while the server
 * data gets a new temporary folder for each test.
 */
package br.com.landania.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import br.com.landania.player.Control.Broadcast.LayoutBroadCastReceiver;
import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.DownloadUpdate;
import br.com.landania.player.Control.MediaControl;
import br.com.landania.player.Control.Util.FileManager;
import br.com.landania.player.View.MainActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import launcher.StandInImageDecoder;
import standin.StandInServer;

/**
 * Common ground of the app's tests: a stand-in server on a free port with a fresh copy of
 * stubs/data, an empty sdcard, the app's static state as in a new process, and System.exit turned
 * into an ExitCalled exception; the app's reboot and install commands are refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInImageDecoder.class)
public abstract class AppTestBase {

    /** One sdcard for the whole run: the app computes its folders from it once, in static fields. */
    protected static final Path SDCARD = newFolder();

    /**
     * New for each test; passing port 0 lets the system choose a free port.
     */
    protected StandInServer server;
    protected File serverData;
    protected Application app;

    /**
     * A SecurityException subtype, so checkExit can throw it out of System.exit; a test can catch
     * it and read the status the app asked for.
     */
    public static class ExitCalled extends SecurityException {
        public final int status;

        ExitCalled(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    /**
     * Runs in SDCARD's static initializer, so a temporary folder that cannot be made fails the
     * loading of the class.
     */
    private static Path newFolder() {
        try {
            return Files.createTempDirectory("player-test-sdcard");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeClass
    @SuppressWarnings("removal")
    public static void trapExit() {
        // Kept for the whole test class and removed in releaseExit; the empty checkPermission
        // allows everything else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }

            @Override
            public void checkExec(String cmd) {
                // The app's reboot and install commands must never reach this machine's shell.
                if (cmd.contains("reboot") || cmd.contains("pm install")) {
                    throw new SecurityException("refused: " + cmd);
                }
            }
        });
    }

    @AfterClass
    @SuppressWarnings("removal")
    public static void releaseExit() {
        // Restores no manager, so later test classes run without the exit trap.
        System.setSecurityManager(null);
    }

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The folder is emptied and made again rather than replaced, since the path in SDCARD
        // stays fixed for the run.
        deleteTree(SDCARD);
        Files.createDirectories(SDCARD);
        // Points the external storage at this folder; with the write permission granted, the app
        // can create its folders there.
        ShadowEnvironment.setExternalStorageDirectory(SDCARD);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        serverData = Files.createTempDirectory("standin").toFile();
        // Copied so the server can write into its data, for example recebido/requests.log, without
        // touching stubs/data; the relative path is resolved from the working directory.
        copyTree(Paths.get("stubs/data"), serverData.toPath());
        server = new StandInServer(0, serverData);
        server.start();

        // Only the login server address points at this server; serverAddress stays empty until
        // storeLogin or the app sets it.
        Configuracao.databaseUsersAddress = server.getAddress();
        Configuracao.serverAddress = "";
        Configuracao.displayId = null;
        Configuracao.CONECTADO_INTERNET = false;
        Configuracao.WEBSOCKETS_SERVER = "";
        Configuracao.POSSUI_ROOT = false;
        Configuracao.tipoPlaylist = 1;
        Configuracao.esperarParaReproduzirProximoLayout = false;
        Configuracao.RELATORIOS_INDEX = 0;
        Configuracao.VIDEOWALL_IP_HOSTS = new ArrayList<>();
        // Private statics are reset by reflection through setStatic.
        setStatic(Configuracao.class, "nomePlayer", null);
        MediaControl.ServerMediaFolder = server.getAddress() + "/midias";
        MediaControl.layoutList = null;
        MediaControl.DownloadList = new ArrayList<>();
        MediaControl.downloadsComErro = new ArrayList<>();
        MediaControl.baixandoMidias = false;
        MediaControl.enviandoRelatorios = false;
        MediaControl.baixandoRSS = false;
        MediaControl.possuiAgendamentosValidos = false;
        MediaControl.agendamentoMudou = false;
        MediaControl.indexLayoutAtual = 0;
        DownloadUpdate.baixandoAtualizacao = false;
        LayoutBroadCastReceiver.setHandlerLayout(null);
        Configuracao.VIDEOWALL_LOCAL_PORT = 52000;
        MainActivity.vContent = null;
        MainActivity.websocket = null;
        MainActivity.firstTime = true;
        MainActivity.players = null;
        MainActivity.regionsView = null;
        MainActivity.layout = null;
        MainActivity.visualizandoTela = false;
        MainActivity.totalReconexoesWebsocket = 0;
        setStatic(MainActivity.class, "isplaying", false);
        setStatic(FileManager.class, "cont", 0);
    }

    @After
    public void stopServer() {
        server.stop();
        // MainActivity installs its crash handler for every thread; it must not outlive the test.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Logs the device in as the shipped user would have, on the stand-in's display 1. */
    protected void storeLogin() {
        // Writes the login through the setters of Configuracao, so the values are stored where the
        // app reads them, with this test's server as the address.
        Configuracao.setServerAddress(app, server.getAddress());
        Configuracao.setUserDisplayId(app, "1");
        Configuracao.setUserEmail(app, "loja@exemplo.com");
        Configuracao.setNomePlayer(app, "Player Teste");
        Configuracao.setLicenciado(app, true);
    }

    /** Runs the main looper and waits (real time) until the condition holds. */
    protected void idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The deadline is checked only after each attempt, so the condition is always tested at
        // least once, even with a timeout of 0.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Runs the tasks queued on the main looper so far, then tests the condition; the 50 ms
            // sleep between rounds lets background threads make progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            }
            Thread.sleep(50);
        }
    }

    /** What the stand-in server recorded of the requests it received. */
    protected String requests() throws IOException {
        File log = new File(serverData, "recebido/requests.log");
        // Returns an empty string while nothing has been recorded, so tests can check contains
        // without a null check.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        // setAccessible lets this reach private fields; only static fields work, since the target
        // object is null.
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Relativizing and then resolving the result as a string reproduces, under to, the
                // same layout the files have under from.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    // Files.copy without options fails if the target exists, so to must be new or
                    // empty.
                    Files.copy(p, target);
                }
            }
        }
    }

    protected static void deleteTree(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse order visits children before their parent, so each folder is empty when
                // its turn comes; failed deletes are ignored.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
