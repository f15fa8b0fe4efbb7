/*
 * Keeps the app's main screen coming back after it has been closed. An intent whose "start" extra
 * is true posts a delayed check on a handler. When the check finds no task whose base activity
 * comes from this package, it sets an alarm that launches InitialScreenActivity in a fresh task.
 * An intent with the extra false or absent cancels every pending check and stops the service.
 * Because onStartCommand returns START_STICKY, a system restart delivers a null intent, and that
 * takes the stop path.
 */
package br.com.landania.player.Control.Services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.Util.ErrorManager;
import br.com.landania.player.View.InitialScreenActivity;

import java.util.List;

public class BackToPlayerService extends Service {


    public static String TAG = "BackToPlayerService";

    /**
     * Only isStart and setStart read or write this flag. onStartCommand declares a local of the
     * same name that shadows it.
     */
    public static boolean start = false;

    Handler handler;

    public static boolean isStart() {
        return start;
    }
    public static void setStart(boolean start) {
        BackToPlayerService.start = start;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent and an intent without the extra both leave this false, so both take the
        // stop branch below.
        boolean start = false;
        if(intent != null) {
            start = intent.getBooleanExtra("start", false);
        }
        Log.d("BackToPlayer", "Variavel start: "+start);

        if(start){
            // Every start posts on the same handler, so a later stop cancels all their checks.
            if (handler == null) handler = new Handler();
            // Each start command posts exactly one check and nothing reposts it, so one start
            // gives one check.
            handler.postDelayed(new Runnable(){
                public void run(){

                    Log.d("BackToPlayer", "Iniciando servico de voltar ao Player...");

                    // Any task whose base activity comes from this package counts as running,
                    // including a task in the background.
                    if (isMainActivityRunning(getPackageName())) {
                        // app already running
                        Log.d("BackToPlayer", "O Player ja está rodando novamente.");
                    } else {
                        Log.d("BackToPlayer", "O Player está fechado, abrindo.");
                        // app not running
                        //you can start your app
                        Intent i = new Intent(getBaseContext(), InitialScreenActivity.class);
                        // NEW_TASK is required to start an activity from a service context.
                        // Together with it, CLEAR_TASK replaces any existing task of that
                        // activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // FLAG_ONE_SHOT lets the pending intent fire only once. Request code 0 is
                        // reused by every launch scheduled here.
                        PendingIntent pdoIntent = PendingIntent.getActivity(getBaseContext(), 0, i, PendingIntent.FLAG_ONE_SHOT);
                        AlarmManager mgr = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
                        // The alarm fires a second interval after the check, so the screen opens
                        // about two intervals after the start command. An RTC alarm does not wake
                        // a sleeping device.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + Configuracao.INTERVALO_VOLTAR_AO_PLAYER, pdoIntent); // 1 minute
                    }

                }
            }, Configuracao.INTERVALO_VOLTAR_AO_PLAYER);
        }
        else {
            Log.d("BackToPlayer", "O servico de voltar ao player foi encerrado");
            try {
                if (handler != null) {
                    // A null token removes every Runnable and message on this handler, so checks
                    // queued by all earlier starts are dropped.
                    handler.removeCallbacksAndMessages(null);
                }
                this.stopSelf();
                // finalize is declared to throw Throwable, which is why this block catches
                // Throwable instead of Exception.
                finalize();

            }
            catch (Throwable t){
                new ErrorManager(t);
                t.printStackTrace();
            }

        }



        // START_STICKY is returned on the stop path too.
        return START_STICKY;
    }

    /**
     * Does a linear scan of the running app processes for an exact process-name match, and returns
     * false when nothing matches.
     */
    public boolean isProcessRunning(String processName)
    {
        ActivityManager activityManager = (ActivityManager)this.getSystemService( ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for( int i = 0; i < procInfos.size(); i++)
        {
            if(procInfos.get(i).processName.equals(processName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a task's base activity belongs to the package; any exception gives false.
     */
    public boolean isMainActivityRunning(String packageName) {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for as many tasks as the system will report.
            List<ActivityManager.RunningTaskInfo> tasksInfo = manager.getRunningTasks(Integer.MAX_VALUE);
            for (int i = 0; i < tasksInfo.size(); i++) {
                if (tasksInfo.get(i).baseActivity.getPackageName().toString().equals(packageName))
                    return true;
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Takes only the first entry of getRunningAppProcesses and compares the package of its
     * importanceReasonComponent with this app's. An empty list or a null component throws, which
     * is caught and gives false.
     */
    public static boolean isForeground(Context myContext) {
        try {
            ActivityManager am = (ActivityManager) myContext.getSystemService(ACTIVITY_SERVICE);
            ActivityManager.RunningAppProcessInfo foregroundTaskInfo = am.getRunningAppProcesses().get(0);

            ComponentName foregroundActivity = foregroundTaskInfo.importanceReasonComponent;

            String foregroundPackage = foregroundActivity.getPackageName();

            String packageName = myContext.getPackageName();
            if (foregroundPackage.equals(packageName)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
