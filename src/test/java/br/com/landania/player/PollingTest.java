/*
 * Tests the polling loop. An alarm targeting LayoutBroadCastReceiver asks the server for the
 * schedule, and handling the reply either stores and plays a new schedule, keeps the current one,
 * or logs the player off, after which the alarm is set again. start() prepares a licensed player
 * with local media and waits for the first alarm. poll() fires that alarm by hand and waits until
 * a later alarm is set and MainActivity's private isplaying flag is true. The server's answers are
 * steered by writing lines into its files under serverData.
 */
package br.com.landania.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import br.com.landania.player.Control.Broadcast.LayoutBroadCastReceiver;
import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.MediaControl;
import br.com.landania.player.View.LoginActivity;
import br.com.landania.player.View.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

public class PollingTest extends AppTestBase {

    private void serverFile(String name, String line, StandardOpenOption... mode) throws Exception {
        // Without a mode the file is replaced. With APPEND the line is added after the existing
        // content, and the leading newline keeps it on its own line.
        Files.write(new File(serverData, name).toPath(), ("\n" + line + "\n").getBytes(), mode);
    }

    /** The licensed player with its media on the sdcard, known to the stand-in as display 1. */
    private MainActivity start() throws Exception {
        storeLogin();
        serverFile("players.properties", "player.teste=1");
        serverFile("settings.properties", "websocket=false", StandardOpenOption.APPEND);
        new File(serverData, "apk/versao.txt").delete(); // no self-update download meanwhile
        copyTree(Paths.get("stubs/data/midias"), SDCARD.resolve("medias"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity sets the first poll alarm during setup, so the presence of that alarm marks
        // the player as ready.
        idleUntil(() -> pollAlarm() != null, 10000);
        return a;
    }

    private ScheduledAlarm pollAlarm() {
        for (ScheduledAlarm al : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Returns the first alarm whose saved intent targets LayoutBroadCastReceiver, or null
            // if there is none.
            if (shadowOf(al.operation).getSavedIntent().getComponent().getClassName()
                    .equals(LayoutBroadCastReceiver.class.getName())) {
                return al;
            }
        }
        return null;
    }

    /** Fires the poll alarm as Android would; waits until the reply was handled (alarm re-armed, playing). */
    private void poll() throws Exception {
        ScheduledAlarm alarm = pollAlarm();
        // isplaying is private, so it is read through reflection. Passing null to getBoolean
        // requires the field to be static.
        Field playing = MainActivity.class.getDeclaredField("isplaying");
        playing.setAccessible(true);
        // Delivers the alarm's saved intent straight to a new receiver, as the alarm would.
        new LayoutBroadCastReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        // A trigger time later than the fired alarm's shows the reply was handled and the alarm
        // set again; the wait is at most 20 s.
        idleUntil(() -> pollAlarm().getTriggerAtMs() > alarm.getTriggerAtMs() && playing.getBoolean(null), 20000);
    }

    @Test
    public void newScheduleIsStoredAndPlayedAndPolledAgainAMinuteLater() throws Exception {
        // The appended restart interval is checked at the end of this test.
        serverFile("settings.properties", "intervaloReiniciar=3600", StandardOpenOption.APPEND);
        serverFile("layouts/00.xml", "<layout><region></layout>"); // an entry that does not parse is left out
        start();
        // The first alarm is due now or earlier, so the first poll is not delayed.
        assertTrue(pollAlarm().getTriggerAtMs() <= System.currentTimeMillis());
        poll();
        long ahead = pollAlarm().getTriggerAtMs() - System.currentTimeMillis();
        // The next poll is set for 50 to 60 s after the reply is handled.
        assertTrue("next poll in " + ahead + " ms", ahead > 50000 && ahead <= 60000);
        // The stored schedule code has 40 characters, and the stored schedule names the layout's
        // media.
        assertEquals(40, Configuracao.checkDataLayoutPadrao(app).length());
        assertTrue(Configuracao.checklayoutPadrao(app).contains("imagem1.png"));
        // Only one layout remains because the entry that does not parse is skipped.
        assertEquals(1, MediaControl.layoutList.size());
        assertEquals("1", MainActivity.layout.getLayoutid());
        assertEquals(2, MainActivity.regionsView.size());
        assertEquals(2, MainActivity.vContent.getChildCount());
        // Waits up to 5 s for the appended intervaloReiniciar to be stored.
        idleUntil(() -> Configuracao.getTempoReiniciarPlayer(app) == 3600, 5000);
    }

    @Test
    public void anEmptyScheduleShowsTheBootImage() throws Exception {
        // With this layout file removed, the reply holds no schedule.
        new File(serverData, "layouts/01.xml").delete();
        start();
        // Fired without poll(), so nothing waits for playback; the test waits for the toast
        // instead.
        new LayoutBroadCastReceiver().onReceive(app, shadowOf(pollAlarm().operation).getSavedIntent());
        idleUntil(() -> "Nenhuma playlist com agendamento válido".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals(R.drawable.boot, shadowOf(MainActivity.vContent.getBackground()).getCreatedFromResId());
    }

    @Test
    public void sameCodeOrNoServerKeepsTheSchedulePlaying() throws Exception {
        start();
        poll();
        // Keeps the current regions object. The same instance after a second poll with an
        // unchanged code means nothing was rebuilt.
        Object playing = MainActivity.regionsView;
        String code = Configuracao.checkDataLayoutPadrao(app);
        poll();
        assertSame(playing, MainActivity.regionsView);
        server.stop(); // offline (loopj's retry sleeps advance the looper clock: the layout may restart)
        poll();
        // When the server cannot be reached, the poll records the device as offline but keeps the
        // code, the licence, the layout and both regions.
        assertFalse(Configuracao.CONECTADO_INTERNET);
        assertEquals(code, Configuracao.checkDataLayoutPadrao(app));
        assertTrue(Configuracao.checkLicenciado(app));
        assertEquals("1", MainActivity.layout.getLayoutid());
        assertEquals(2, MainActivity.vContent.getChildCount());
    }

    @Test
    public void removedOrUnlicensedPlayerIsLoggedOff() throws Exception {
        MainActivity a = start();
        // After this entry is added to the server's players file, the next poll unlicenses the
        // device, opens LoginActivity and finishes the player.
        serverFile("players.properties", "removido.1=1", StandardOpenOption.APPEND);
        poll();
        assertFalse(Configuracao.checkLicenciado(app));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // The login is restored and licensed=0 is appended to the settings, so the next poll must
        // log the player off again.
        storeLogin();
        serverFile("players.properties", "player.teste=1");
        serverFile("settings.properties", "licensed=0", StandardOpenOption.APPEND);
        poll();
        assertFalse(Configuracao.checkLicenciado(app));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
