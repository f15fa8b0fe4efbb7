// The host's stand-in for Android (Android's part) that runs the player here under Robolectric; not part of the app.
// start.sh runs it: java -cp <test class path> -Ddevice=DIR -DusersServer=URL org.junit.runner.JUnitCore launcher.Launcher
// It follows the app's activities, services and alarms in real time, prints what a user would see, and reads one
// command a line from standard input: tap ID | touch [X Y] | type ID TEXT | select ID POSITION | dialog type TEXT
// | dialog ok|cancel | back | screen | shot FILE.png | wait SECONDS | boot | launch | quit. The device's state is kept
// under DIR.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import br.com.landania.player.Control.Broadcast.BootBroadCastReceiver;
import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.View.InitialScreenActivity;
import br.com.landania.player.View.RegionView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInWebView.class, StandInImageDecoder.class}, qualifiers = "w1280dp-h720dp-land-mdpi") // a landscape 1280x720 screen
public class Launcher {
    static final String EOF = "\u0000eof";

    /** One activity of the task; ctl is null until it is created (a saved activity waits beneath as a record). */
    static class Entry {
        final Intent intent;
        ActivityController<? extends Activity> ctl;
        boolean stopped;
        Entry(Intent intent) { this.intent = intent; }
    }

    Application app;
    AlarmManager alarms;
    File device, stateFile;
    final List<Entry> task = new ArrayList<>(); // bottom .. top
    final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    final Semaphore wantLine = new Semaphore(0);
    boolean lineRequested, saved;
    String pending; // the command being done: one that needs a view waits up to 30 s for it, as a user would
    long pendingSince, waitUntil, startId;
    int toastsSeen;
    AlertDialog lastDialog;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.err; // the app's log and prints go with the launcher's errors, not to the user
        System.setOut(System.err);
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        device = new File(System.getProperty("device", "target/device")).getAbsoluteFile();
        stateFile = new File(device, "state.json");
        File sdcard = new File(device, "sdcard");
        sdcard.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (permissions != null) shadowOf(app).grantPermissions(permissions);
        if (System.getProperty("usersServer") != null) Configuracao.databaseUsersAddress = System.getProperty("usersServer");
        restore();
        Runtime.getRuntime().addShutdownHook(new Thread(this::save));
        startReader();
        long last = System.nanoTime();
        while (true) {
            try {
                step();
                if (!lineRequested && pending == null && System.currentTimeMillis() >= waitUntil) {
                    lineRequested = true;
                    wantLine.release();
                }
                String command = lines.poll(100, TimeUnit.MILLISECONDS);
                long elapsed = (System.nanoTime() - last) / 1_000_000;
                last += elapsed * 1_000_000;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed)); // app time = wall time
                if (command != null) {
                    lineRequested = false;
                    pending = command.equals(EOF) ? "quit" : command.trim();
                    pendingSince = System.currentTimeMillis();
                    if (!pending.isEmpty()) say("> " + pending);
                }
                if (pending != null && exec(pending)) pending = null;
            } catch (Throwable t) { // an uncaught exception on the main thread ends the process, as on Android
                say("app crashed: " + t);
                t.printStackTrace();
                Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
                if (h != null) h.uncaughtException(Thread.currentThread(), t);
                System.exit(10);
            }
        }
    }

    // ---------------------------------------------------------------- Android's part, once per loop

    void step() throws Exception {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (Entry e : new ArrayList<>(task)) if (e.ctl != null) e.ctl.get().finish(); else task.remove(e);
                finishActivities();
            }
            Entry below = top();
            boolean live = below != null && below.ctl != null && !below.stopped;
            if (live) below.ctl.pause();
            task.add(new Entry(i));
            showTop();
            if (live) {
                below.stopped = true;
                below.ctl.stop(); // MainActivity ends the process here: start.sh starts it again
            }
        }
        finishActivities();
        showTop();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> sc = services.get(name);
            if (sc == null) {
                sc = Robolectric.buildService(classOf(name, Service.class), i).create();
                services.put(name, sc);
            }
            sc.withIntent(i).startCommand(0, (int) ++startId);
            if (shadowOf(sc.get()).isStoppedBySelf()) services.remove(name).destroy();
        }
        for (ScheduledAlarm a : new ArrayList<>(shadowOf(alarms).getScheduledAlarms())) {
            if (a.operation == null || a.triggerAtTime > now(a.type)) continue;
            alarms.cancel(a.operation);
            if (a.interval > 0) alarms.setRepeating(a.type, now(a.type) + a.interval, a.interval, a.operation);
            ShadowPendingIntent p = shadowOf(a.operation);
            Intent i = new Intent(p.getSavedIntent());
            if (p.isBroadcast()) {
                ((BroadcastReceiver) classOf(i.getComponent().getClassName(), Object.class)
                        .getDeclaredConstructor().newInstance()).onReceive(app, i);
            } else if (p.isActivity()) {
                app.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                app.startService(i);
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        while (toastsSeen < toasts.size()) {
            say("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen++)), "text"));
        }
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d != lastDialog && d.isShowing()) {
            lastDialog = d;
            say("dialog: " + shadowOf(d).getTitle() + " | " + shadowOf(d).getMessage());
        }
        // ActivityManager.getRunningTasks gives the app its own task, as on Android 5 and later
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (!task.isEmpty()) {
            ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
            info.baseActivity = task.get(0).intent.getComponent();
            info.topActivity = top().intent.getComponent();
            info.numActivities = task.size();
            tasks.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    /** Destroys the activities that called finish(); the one beneath a finished top is shown again. */
    void finishActivities() throws Exception {
        for (Entry e : new ArrayList<>(task)) {
            if (e.ctl == null || !e.ctl.get().isFinishing()) continue;
            boolean live = !e.stopped;
            if (live) e.ctl.pause();
            task.remove(e);
            say("activity finished: " + e.ctl.get().getClass().getSimpleName());
            if (live) showTop();
            e.stopped = true;
            if (live) e.ctl.stop(); // MainActivity ends the process here
            e.ctl.destroy();
        }
    }

    void showTop() throws Exception {
        Entry e = top();
        if (e == null || (e.ctl != null && (!e.stopped || e.ctl.get().isFinishing()))) return;
        if (e.ctl == null) {
            e.ctl = Robolectric.buildActivity(classOf(e.intent.getComponent().getClassName(), Activity.class), e.intent);
            e.ctl.setup();
        } else {
            e.stopped = false;
            e.ctl.restart().resume();
        }
        say("activity shown: " + e.ctl.get().getClass().getSimpleName());
    }

    Entry top() { return task.isEmpty() ? null : task.get(task.size() - 1); }

    Activity front() {
        Entry e = top();
        return e == null || e.ctl == null || e.stopped ? null : e.ctl.get();
    }

    <T> Class<? extends T> classOf(String name, Class<T> type) throws ClassNotFoundException {
        return Class.forName(name, true, getClass().getClassLoader()).asSubclass(type);
    }

    static long now(int alarmType) {
        return alarmType == AlarmManager.ELAPSED_REALTIME || alarmType == AlarmManager.ELAPSED_REALTIME_WAKEUP
                ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
    }

    // ---------------------------------------------------------------- the user's commands

    void startReader() {
        Thread reader = new Thread(() -> {
            InputStream in = new FileInputStream(FileDescriptor.in); // unbuffered: a restarted launcher reads on
            try {
                while (true) {
                    wantLine.acquire(); // one line at a time, only when the loop is ready for it
                    ByteArrayOutputStream line = new ByteArrayOutputStream();
                    int c;
                    while ((c = in.read()) != -1 && c != '\n') line.write(c);
                    if (c == -1 && line.size() == 0) {
                        lines.put(EOF);
                        return;
                    }
                    lines.put(line.toString(StandardCharsets.UTF_8).replace("\r", ""));
                }
            } catch (Exception e) {
                lines.add(EOF);
            }
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
    }

    /** Does one command; false when its view or dialog is not there yet (tried again in the next loop). */
    boolean exec(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        int words = w[0].equals("select") ? 3 : List.of("tap", "type", "dialog", "shot", "wait").contains(w[0]) ? 2 : 1;
        if (w[0].isEmpty()) return true;
        if (w.length < words) {
            say("cannot do that: " + w[0] + " needs " + (words - 1) + " argument(s)");
            return true;
        }
        Activity a = front();
        try {
            switch (w[0]) {
                case "tap": shown(view(a, w[1], View.class), w[1]).performClick(); break;
                case "touch": touch(a, w); break;
                case "type": view(a, w[1], TextView.class).setText(w.length > 2 ? w[2] : ""); break;
                case "select": view(a, w[1], AdapterView.class).setSelection((int) number(w[2])); break;
                case "dialog": dialog(w); break;
                case "back": view(a, null, View.class); a.onBackPressed(); break;
                case "screen": screen(a); break;
                case "shot": view(a, null, View.class); shot(a, new File(w[1])); break;
                case "wait": waitUntil = System.currentTimeMillis() + (long) (number(w[1]) * 1000); break;
                case "boot": new BootBroadCastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
                case "launch":
                    if (task.isEmpty()) {
                        app.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                                .setClass(app, InitialScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else {
                        say("the player's task comes to the front: " + top().intent.getComponent().getShortClassName());
                    }
                    break;
                case "quit":
                    new File(device, "quit").createNewFile();
                    pending = null;
                    System.exit(0); // the shutdown hook saves the device's state
                    break;
                default: say("unknown command: " + w[0]);
            }
        } catch (NoViewException e) {
            if (e.retry && System.currentTimeMillis() - pendingSince < 30000) return false;
            say("cannot do that: " + e.getMessage());
        }
        return true;
    }

    /** The command's target is missing (retry: it may still come) or wrong. */
    static class NoViewException extends RuntimeException {
        final boolean retry;
        NoViewException(String message, boolean retry) { super(message); this.retry = retry; }
    }

    static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new NoViewException("not a number: " + text, false);
        }
    }

    /** The front activity's view with that id name (none: only checks that an activity is shown). */
    <T> T view(Activity a, String name, Class<T> type) {
        if (a == null) throw new NoViewException("nothing is shown", true);
        if (name == null) return null;
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        View v = id == 0 ? null : a.findViewById(id);
        if (v == null) throw new NoViewException("no view " + name + " in " + a.getClass().getSimpleName(), true);
        if (!type.isInstance(v)) throw new NoViewException(name + " is not a " + type.getSimpleName(), false);
        return type.cast(v);
    }

    /** A tap reaches only a view that is shown, as a finger does; a hidden one may still come. */
    static View shown(View v, String name) {
        if (!v.isShown()) throw new NoViewException(name + " is not shown", true);
        return v;
    }

    /** A finger's down and up at X Y of the front activity's window (its middle when no point is given). */
    void touch(Activity a, String[] w) {
        view(a, null, View.class);
        View decor = a.getWindow().getDecorView();
        float x = w.length > 2 ? (float) number(w[1]) : decor.getWidth() / 2f;
        float y = w.length > 2 ? (float) number(w[2]) : decor.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            decor.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    void dialog(String[] w) {
        AlertDialog d = lastDialog;
        if (d == null || !d.isShowing()) throw new NoViewException("no dialog is shown", true);
        if (w[1].equals("type")) {
            EditText field = find(d.getWindow().getDecorView(), EditText.class);
            if (field == null) throw new NoViewException("the dialog has no text field", false);
            field.setText(w.length > 2 ? w[2] : "");
        } else {
            View button = d.getButton(w[1].equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
            if (button == null || button.getVisibility() != View.VISIBLE) say("the dialog has no " + w[1] + " button");
            else button.performClick();
        }
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                T found = find(((ViewGroup) v).getChildAt(k), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    void screen(Activity a) {
        if (a == null) {
            say("screen: nothing is shown");
            return;
        }
        say("screen: " + a.getClass().getSimpleName());
        dump(a.getWindow().getDecorView());
    }

    void dump(View v) {
        String visibility = v.getVisibility() == View.VISIBLE ? "visible" : v.getVisibility() == View.GONE ? "gone" : "invisible";
        String line = null;
        if (v instanceof RegionView) {
            line = "RegionView " + visibility + " " + v;
        } else if (v.getId() != View.NO_ID && (v.getId() >>> 24) == 0x7f) {
            line = app.getResources().getResourceEntryName(v.getId()) + " " + visibility;
            if (v instanceof CompoundButton) line += " checked=" + ((CompoundButton) v).isChecked();
            else if (v instanceof TextView) line += " \"" + ((TextView) v).getText() + "\"";
            else if (v instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v;
                line += " selection=" + list.getSelectedItemPosition() + " (" + list.getSelectedItem() + ")";
            }
        }
        if (line != null && v.getBackground() instanceof ColorDrawable) {
            line += String.format(" background=#%08X", ((ColorDrawable) v.getBackground()).getColor());
        }
        if (line != null) out.println("  " + line);
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) dump(((ViewGroup) v).getChildAt(k));
        }
    }

    void shot(Activity a, File file) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("shot: " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    static final java.io.PrintStream out = System.out; // what the user sees

    static synchronized void say(String text) {
        out.println("[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] " + text);
    }

    // ---------------------------------------------------------------- the device's state across processes

    void restore() throws Exception {
        if (!stateFile.exists()) { // first start: as the app's icon does
            task.add(new Entry(new Intent(app, InitialScreenActivity.class)));
            return;
        }
        JsonObject s = JsonParser.parseString(Files.readString(stateFile.toPath())).getAsJsonObject();
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
        values(s.getAsJsonObject("prefs")).forEach((k, v) -> {
            if (v instanceof Set) prefs.putStringSet(k, castSet(v));
            else if (v instanceof Boolean) prefs.putBoolean(k, (Boolean) v);
            else if (v instanceof Integer) prefs.putInt(k, (Integer) v);
            else if (v instanceof Long) prefs.putLong(k, (Long) v);
            else if (v instanceof Float) prefs.putFloat(k, (Float) v);
            else prefs.putString(k, String.valueOf(v));
        });
        prefs.commit();
        for (JsonElement e : s.getAsJsonArray("task")) task.add(new Entry(intent(e.getAsJsonObject())));
        for (JsonElement e : s.getAsJsonArray("alarms")) {
            JsonObject o = e.getAsJsonObject();
            Intent i = intent(o.getAsJsonObject("intent"));
            int code = o.get("code").getAsInt(), flags = o.get("flags").getAsInt() & ~PendingIntent.FLAG_NO_CREATE;
            String kind = o.get("kind").getAsString();
            PendingIntent p = kind.equals("broadcast") ? PendingIntent.getBroadcast(app, code, i, flags)
                    : kind.equals("activity") ? PendingIntent.getActivity(app, code, i, flags)
                    : PendingIntent.getService(app, code, i, flags);
            int type = o.get("type").getAsInt();
            long at = now(type) + Math.max(0, o.get("left").getAsLong()), interval = o.get("interval").getAsLong();
            if (interval > 0) alarms.setRepeating(type, at, interval, p);
            else alarms.set(type, at, p);
        }
        for (JsonElement e : s.getAsJsonArray("services")) app.startService(intent(e.getAsJsonObject()));
        waitUntil = System.currentTimeMillis() + s.get("waitMs").getAsLong();
        if (s.has("pending")) pending = s.get("pending").getAsString(); // the command the last process was doing
        pendingSince = System.currentTimeMillis();
    }

    /** Runs when the process ends (the app's System.exit, quit, or a signal). */
    synchronized void save() {
        if (saved) return;
        saved = true;
        try {
            JsonObject s = new JsonObject();
            s.add("prefs", typed(PreferenceManager.getDefaultSharedPreferences(app).getAll()));
            JsonArray t = new JsonArray();
            for (Entry e : task) if (e.ctl == null || !e.ctl.get().isFinishing()) add(t, e.intent);
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) { // already asked of Android
                if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) t = new JsonArray();
                add(t, i);
            }
            s.add("task", t);
            JsonArray a = new JsonArray();
            for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                if (alarm.operation == null) continue;
                ShadowPendingIntent p = shadowOf(alarm.operation);
                JsonObject o = new JsonObject();
                o.addProperty("kind", p.isBroadcast() ? "broadcast" : p.isActivity() ? "activity" : "service");
                o.addProperty("code", p.getRequestCode());
                o.addProperty("flags", p.getFlags());
                o.addProperty("type", alarm.type);
                o.addProperty("left", alarm.triggerAtTime - now(alarm.type));
                o.addProperty("interval", alarm.interval);
                o.add("intent", json(p.getSavedIntent()));
                a.add(o);
            }
            s.add("alarms", a);
            JsonArray sv = new JsonArray();
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) add(sv, i);
            s.add("services", sv);
            s.addProperty("waitMs", Math.max(0, waitUntil - System.currentTimeMillis()));
            if (pending != null) s.addProperty("pending", pending);
            File tmp = new File(device, "state.json.tmp");
            Files.writeString(tmp.toPath(), s.toString());
            Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable e) {
            System.err.println("launcher: device state not saved");
            e.printStackTrace();
        }
    }

    static void add(JsonArray list, Intent i) {
        if (i.getComponent() != null) list.add(json(i));
    }

    static JsonObject json(Intent i) {
        JsonObject o = new JsonObject();
        o.addProperty("class", i.getComponent().getClassName());
        if (i.getAction() != null) o.addProperty("action", i.getAction());
        o.addProperty("flags", i.getFlags());
        Map<String, Object> extras = new LinkedHashMap<>();
        Bundle b = i.getExtras();
        if (b != null) for (String k : b.keySet()) extras.put(k, b.get(k));
        o.add("extras", typed(extras));
        return o;
    }

    Intent intent(JsonObject o) {
        Intent i = new Intent().setClassName(app, o.get("class").getAsString()).setFlags(o.get("flags").getAsInt());
        if (o.has("action")) i.setAction(o.get("action").getAsString());
        values(o.getAsJsonObject("extras")).forEach((k, v) -> {
            if (v instanceof Boolean) i.putExtra(k, (boolean) (Boolean) v);
            else if (v instanceof Integer) i.putExtra(k, (int) (Integer) v);
            else if (v instanceof Long) i.putExtra(k, (long) (Long) v);
            else if (v instanceof Float) i.putExtra(k, (float) (Float) v);
            else if (v instanceof Double) i.putExtra(k, (double) (Double) v);
            else if (v instanceof String) i.putExtra(k, (String) v);
        });
        return i;
    }

    /** Simple values with their types: {"key": ["Integer", "5"], "set": ["Set", ["a", "b"]]}. */
    static JsonObject typed(Map<String, ?> values) {
        JsonObject o = new JsonObject();
        values.forEach((k, v) -> {
            JsonArray typed = new JsonArray();
            if (v instanceof Set) {
                JsonArray items = new JsonArray();
                for (Object x : (Set<?>) v) items.add(String.valueOf(x));
                typed.add("Set");
                typed.add(items);
            } else if (v instanceof String || v instanceof Boolean || v instanceof Integer || v instanceof Long
                    || v instanceof Float || v instanceof Double) {
                typed.add(v.getClass().getSimpleName());
                typed.add(String.valueOf(v));
            } else {
                return; // not a simple value: not kept
            }
            o.add(k, typed);
        });
        return o;
    }

    static Map<String, Object> values(JsonObject o) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonArray typed = e.getValue().getAsJsonArray();
            JsonElement v = typed.get(1);
            Object value;
            switch (typed.get(0).getAsString()) {
                case "Set": Set<String> set = new HashSet<>(); v.getAsJsonArray().forEach(x -> set.add(x.getAsString())); value = set; break;
                case "Boolean": value = Boolean.valueOf(v.getAsString()); break;
                case "Integer": value = Integer.valueOf(v.getAsString()); break;
                case "Long": value = Long.valueOf(v.getAsString()); break;
                case "Float": value = Float.valueOf(v.getAsString()); break;
                case "Double": value = Double.valueOf(v.getAsString()); break;
                default: value = v.getAsString();
            }
            values.put(e.getKey(), value);
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    static Set<String> castSet(Object v) { return (Set<String>) v; }
}
