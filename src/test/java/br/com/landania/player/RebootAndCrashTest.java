/*
 * Tests two recovery paths. RebootService, started by the player when auto-reboot is on, sets an
 * alarm for AlarmBroadCastReceiver about INTERVALO_REINICIO seconds ahead, and the receiver
 * records a reboot time only when POSSUI_ROOT is set. MyExceptionHandler, found as the default
 * handler once MainActivity is set up, writes an uncaught exception to log_erro_player.txt,
 * schedules MainActivity with a crash extra and ends the process with status 2. The helpers
 * idleFor, read and startPlayer come from ReportsAndErrorLogTest.
 */
package br.com.landania.player;

import static br.com.landania.player.ReportsAndErrorLogTest.idleFor;
import static br.com.landania.player.ReportsAndErrorLogTest.read;
import static br.com.landania.player.ReportsAndErrorLogTest.startPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import br.com.landania.player.Control.Broadcast.AlarmBroadCastReceiver;
import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.MyExceptionHandler;
import br.com.landania.player.Control.Services.RebootService;
import br.com.landania.player.View.MainActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Jobs 13 (scheduled reboot) and 18 (crash recovery). */
public class RebootAndCrashTest extends AppTestBase {

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** The alarm whose PendingIntent targets the given component, or null. */
    private ScheduledAlarm alarmFor(Class<?> target) {
        // Returns the first alarm whose saved intent names the target class. Intents without a
        // component are skipped, so a null component never reaches the name check.
        for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) return a;
        }
        return null;
    }

    private void runRebootService() {
        Robolectric.buildService(RebootService.class, new Intent(app, RebootService.class)).create().startCommand(0, 1);
    }

    @Test
    public void playerSchedulesTheRebootAndTheAlarmRebootsWithRoot() throws Exception {
        Configuracao.setAutoReboot(app, true);
        startPlayer(this);
        // After 50 s of looper time, the player has started RebootService among its other
        // services.
        idleFor(Duration.ofSeconds(50));
        Intent started;
        // Takes started-service intents one by one until it finds the one aimed at RebootService.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(RebootService.class.getName()));
        // Runs the service with the exact intent the player sent.
        Robolectric.buildService(RebootService.class, started).create().startCommand(0, 1);
        ScheduledAlarm alarm = alarmFor(AlarmBroadCastReceiver.class);
        long ahead = alarm.triggerAtTime - System.currentTimeMillis();
        // The alarm must fire within 10 s of INTERVALO_REINICIO seconds from now.
        assertTrue(ahead + " ms", Math.abs(ahead - Configuracao.INTERVALO_REINICIO * 1000L) < 10000);

        // With root set, the receiver must replace the initial reboot time of 0 with a later time.
        Configuracao.POSSUI_ROOT = true;
        assertEquals(0, Configuracao.getLastRebootTime(app));
        new AlarmBroadCastReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        assertTrue(Configuracao.getLastRebootTime(app) > 0);
    }

    @Test
    public void noRebootIsScheduledWithTheSettingOffNorStoredWithoutRoot() {
        // Auto-reboot is not turned on in this test, so the service sets no alarm.
        runRebootService();
        assertNull(alarmFor(AlarmBroadCastReceiver.class));

        // POSSUI_ROOT is not set here, so the receiver leaves the reboot time at 0.
        new AlarmBroadCastReceiver().onReceive(app, new Intent(app, AlarmBroadCastReceiver.class));
        assertEquals(0, Configuracao.getLastRebootTime(app));
    }

    @Test
    public void uncaughtExceptionIsLoggedRestartIsScheduledAndTheProcessEnds() throws Exception {
        storeLogin();
        MainActivity player = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof MyExceptionHandler);
        try {
            // Calling the handler directly runs the crash path on the test thread, and the
            // resulting ExitCalled carries the exit status.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("quebra-de-teste"));
            fail("the process should end");
        } catch (ExitCalled e) {
            assertEquals(2, e.status);
        }
        assertTrue(read(new File(SDCARD.toFile(), "log_erro_player.txt")).contains("quebra-de-teste"));
        // The restart alarm is an activity PendingIntent for MainActivity carrying crash=true.
        ScheduledAlarm restart = alarmFor(MainActivity.class);
        assertTrue(shadowOf(restart.operation).isActivity());
        assertTrue(shadowOf(restart.operation).getSavedIntent().getBooleanExtra("crash", false));
        assertTrue(player.isFinishing());
    }
}
