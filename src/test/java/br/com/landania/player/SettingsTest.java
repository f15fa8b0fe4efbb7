/*
 * Drives the settings screen and the player's settings button under Robolectric. open stores a
 * login and clears the statics the player resets on stop, so ConfigActivity loads them as a fresh
 * process would. The tests then read its text views, click its checkboxes and spinners, and check
 * the stored preferences. Logging off is checked both with the server answering, which unlicenses
 * the device and opens the initial screen, and with the server stopped, which keeps the login and
 * shows a toast. An @After hook resets the static download counter and handler so they do not
 * carry over into later tests.
 */
package br.com.landania.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.MediaControl;
import br.com.landania.player.Control.MediaDownload;
import br.com.landania.player.Model.Media;
import br.com.landania.player.View.ConfigActivity;
import br.com.landania.player.View.InitialScreenActivity;
import br.com.landania.player.View.MainActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    @After
    public void forgetDownloads() {
        MediaDownload.downloads = 0;
        MediaDownload.setHandlerDownload(null);
    }

    /** The settings screen of a logged-in device in a fresh process (the player ended it on stop). */
    private ConfigActivity open() throws Exception {
        storeLogin();
        Configuracao.displayId = null;
        Configuracao.Orientacao = 0;
        // Clearing these makes the activity read the device id, orientation and player name from
        // storage again instead of using values left by another test.
        setStatic(Configuracao.class, "nomePlayer", null);
        ConfigActivity a = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        // Idling the main looper runs whatever the activity posted while starting, so its fields
        // are filled before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String text(ConfigActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void select(ConfigActivity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsShowTheDeviceStoreTheChoicesAndLogOff() throws Exception {
        // Three queued media plus one running download put "2" in the downloads field, the figure
        // asserted below.
        for (int i = 0; i < 3; i++) {
            MediaControl.DownloadList.add(new Media());
        }
        MediaDownload.downloads = 1;
        ConfigActivity a = open();
        assertEquals("5.4.0.16", text(a, R.id.txtVersao));
        assertEquals("Player Teste", text(a, R.id.txtNomePlayer));
        assertEquals("1", text(a, R.id.txtIdPlayer));
        assertEquals("loja@exemplo.com", text(a, R.id.txtUsuario));
        assertEquals(server.getAddress(), text(a, R.id.txtServer));
        assertEquals("2", text(a, R.id.txtDownloads));

        a.findViewById(R.id.cbBoot).performClick();
        assertFalse(Configuracao.checkStartOnBoot(app));
        a.findViewById(R.id.cbBack).performClick();
        assertTrue(Configuracao.checkVoltarPlayer(app));
        CheckBox reboot = a.findViewById(R.id.cbReboot);
        reboot.performClick();
        // Clicking the reboot box turns it off, so it starts checked; both the view and the stored
        // flag are verified.
        assertFalse(reboot.isChecked());
        assertFalse(Configuracao.checkAutoReboot(app));

        select(a, R.id.spinner, 1);
        assertEquals(1, prefs().getInt(app.getString(R.string.orientacao_pref), 0));
        assertEquals(1, a.getRequestedOrientation());
        // Opening a second screen shows the orientation choice is read back from storage, not
        // merely held by the first activity's spinner.
        assertEquals(1, ((Spinner) open().findViewById(R.id.spinner)).getSelectedItemPosition());
        select(a, R.id.listaTempoAtualizarRSS, 8);
        // Position 8 of the RSS interval list stands for 24 hours, stored in seconds (86400).
        assertEquals(24 * 3600, Configuracao.getTempoAtualizarRss(app));

        a.findViewById(R.id.btSair).performClick();
        // Log-off talks to the server off the main thread, so the test waits for the activity to
        // finish before checking the request and the cleared license.
        idleUntil(a::isFinishing, 10000);
        assertTrue(requests().contains("POST /mws.php?deslogar displayid=1 usuario=loja@exemplo.com"));
        assertFalse(Configuracao.checkLicenciado(app));
        assertEquals(InitialScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSettingsButtonShowsOnResumeAndOnATouchOfThePlayer() throws Exception {
        MainActivity player = Schedules.play(this, Schedules.agendamento(Schedules.layout(this)));
        View button = player.findViewById(R.id.btConfig);
        long start = System.currentTimeMillis();
        // Waiting a real second lets the thread started on resume post its show action, so the
        // button is visible before virtual time moves.
        idleUntil(() -> System.currentTimeMillis() - start > 1000, 5000); // the resume's thread has posted
        assertEquals(View.VISIBLE, button.getVisibility());
        // Six virtual seconds later the button must have been hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, button.getVisibility());

        View screen = player.getWindow().getDecorView();
        // A touch in the centre of the decor view reaches the player's touch handling and shows
        // the button again.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(ConfigActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOffWithoutTheServerKeepsTheDeviceLoggedIn() throws Exception {
        ConfigActivity a = open();
        // With the server stopped the log-off request fails; the wait below watches for the exit
        // button to become enabled again after the failure.
        server.stop();
        a.findViewById(R.id.btSair).performClick();
        idleUntil(() -> a.findViewById(R.id.btSair).isEnabled(), 20000);
        assertEquals("Verifique a conexão com a internet e tente novamente ", ShadowToast.getTextOfLatestToast());
        assertTrue(Configuracao.checkLicenciado(app));
        assertFalse(a.isFinishing());
    }
}
