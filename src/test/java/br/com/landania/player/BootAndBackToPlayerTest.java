/*
 * Robolectric tests for two ways the player is reopened: the boot receiver, which opens
 * InitialScreenActivity 30 seconds after ACTION_BOOT_COMPLETED when start-on-boot is on, and
 * BackToPlayerService, which after a stop schedules an alarm to reopen the start-up a minute later
 * when back-to-player is on. Time passes only when the main looper is idled, so each delay is
 * checked by idling just short of it and then just past it. Scheduled alarms are read from the
 * shadow AlarmManager and narrowed to those whose saved intent targets InitialScreenActivity.
 */
package br.com.landania.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import br.com.landania.player.Control.Broadcast.BootBroadCastReceiver;
import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.Services.BackToPlayerService;
import br.com.landania.player.View.InitialScreenActivity;
import br.com.landania.player.View.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class BootAndBackToPlayerTest extends AppTestBase {

    /**
     * Advances the main looper's clock and runs every task posted within that span, so delayed
     * posts fire here and not in real time.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The pending alarms that open the start-up. */
    private List<ScheduledAlarm> alarms() {
        // The list is copied so that removeIf below filters only this local list and leaves the
        // shadow's record as it was.
        List<ScheduledAlarm> alarms = new ArrayList<>(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms());
        // Drops alarms whose PendingIntent targets any other component, so other alarms the app
        // sets cannot make the emptiness checks fail.
        alarms.removeIf(a -> !InitialScreenActivity.class.getName().equals(
                shadowOf(a.operation).getSavedIntent().getComponent().getClassName()));
        return alarms;
    }

    /** The intent MainActivity sends when the player stops (start = the back-to-player setting) or starts (false). */
    private ServiceController<BackToPlayerService> backToPlayer(ServiceController<BackToPlayerService> s, boolean start) {
        Intent in = new Intent(app, BackToPlayerService.class).putExtra("start", start);
        // A null controller builds and creates a new service for the first command (startId 1). A
        // given controller is reused, so the second intent reaches the same instance with startId
        // 2.
        return s == null ? Robolectric.buildService(BackToPlayerService.class, in).create().startCommand(0, 1)
                : s.withIntent(in).startCommand(0, 2);
    }

    @Test
    public void bootOpensTheStartUp30sLaterWhenTheSettingIsOn() throws Exception {
        // With the setting off, even 31 s of looper time must start no activity.
        Configuracao.setStartOnBoot(app, false);
        new BootBroadCastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        idleFor(31);
        assertNull(shadowOf(app).getNextStartedActivity());

        Configuracao.setStartOnBoot(app, true);
        new BootBroadCastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // 29 s is short of the 30 s delay, so nothing has started yet; 2 more seconds cross it.
        idleFor(29);
        assertNull(shadowOf(app).getNextStartedActivity());
        idleFor(2);
        assertEquals(InitialScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Stops a running player (its onStop ends the process) and gives the back-to-player intent it sent last. */
    private Intent stopPlayer() {
        // setup() runs create, start and resume, so the player is fully running before it is
        // stopped.
        ActivityController<MainActivity> player = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            // fail throws an AssertionError, which is not a RuntimeException, so the catch below
            // cannot swallow it. The exit must arrive as ExitCalled, either directly or as the
            // cause of another RuntimeException.
            player.pause().stop();
            fail("the player ends its process when it stops");
        } catch (RuntimeException e) {
            assertTrue(e instanceof ExitCalled || e.getCause() instanceof ExitCalled);
        }
        Intent sent = null;
        // Drains every started-service intent and keeps the last one aimed at BackToPlayerService,
        // so the result is the latest such intent, or null if none was sent.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(BackToPlayerService.class.getName())) sent = i;
        }
        return sent;
    }

    @Test
    public void stoppedPlayerIsStartedAgainAMinuteLaterWhenTheSettingIsOn() {
        storeLogin();
        // The default of true means a missing extra also fails this check: the stop must
        // explicitly send start=false.
        assertFalse(stopPlayer().getBooleanExtra("start", true));

        Configuracao.setVoltarplayer(app, true);
        Intent sent = stopPlayer();
        assertTrue(sent.getBooleanExtra("start", false));
        // The sent intent is delivered to a freshly created service, since the player's process
        // has ended.
        Robolectric.buildService(BackToPlayerService.class, sent).create().startCommand(0, 1);
        // After 59 s there is no alarm yet, and after 61 s there is one, so the service waits
        // about a minute before it schedules.
        idleFor(59);
        assertTrue(alarms().isEmpty());
        idleFor(2);
        ScheduledAlarm alarm = alarms().get(0);
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // The alarm is set to fire up to 60 s after it is scheduled. The lower bound leaves 5 s
        // for the time that passes between scheduling and this check.
        assertTrue(ahead > 55000 && ahead <= 60000);
        assertTrue(shadowOf(alarm.operation).isActivityIntent());
    }

    @Test
    public void nothingIsScheduledWhenThePlayerStartedAgainOrStillRuns() {
        // A start=true command followed by start=false on the same service instance leaves nothing
        // scheduled even after 61 s.
        backToPlayer(backToPlayer(null, true), false);
        idleFor(61);
        assertTrue(alarms().isEmpty());

        // A running task whose base activity is InitialScreenActivity makes the player look alive,
        // so even a start=true command schedules nothing.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, InitialScreenActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        backToPlayer(null, true);
        idleFor(61);
        assertTrue(alarms().isEmpty());
    }
}
