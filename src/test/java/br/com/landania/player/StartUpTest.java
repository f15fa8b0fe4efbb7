/*
 * Checks that the start screen shows its loading text and then finishes, opening the player on a
 * licensed device and the login screen otherwise.
 */
package br.com.landania.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import br.com.landania.player.View.InitialScreenActivity;
import br.com.landania.player.View.LoginActivity;
import br.com.landania.player.View.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartUpTest extends AppTestBase {

    private Intent startUp(ActivityController<InitialScreenActivity> controller) throws Exception {
        InitialScreenActivity activity = controller.get();
        // The start screen picks its next activity asynchronously, so the test waits for it to
        // finish before reading what it started.
        idleUntil(() -> activity.isFinishing(), 10000);
        assertEquals("loadingText", app.getResources().getResourceEntryName(R.id.loadingText));
        assertEquals("Iniciando...", ((TextView) activity.findViewById(R.id.loadingText)).getText().toString());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void licensedDeviceOpensThePlayer() throws Exception {
        storeLogin();
        Intent next = startUp(Robolectric.buildActivity(InitialScreenActivity.class).setup());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void unlicensedDeviceOpensTheLogin() throws Exception {
        Intent next = startUp(Robolectric.buildActivity(InitialScreenActivity.class).setup());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // A second queued intent would mean the start screen also opened something else, so only
        // one start is allowed.
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
    }
}
