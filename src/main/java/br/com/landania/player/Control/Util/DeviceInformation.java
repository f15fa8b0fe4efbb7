/*
 * Reads the device's total and available memory from the system activity service and returns them,
 * with the used amount, as JSON. getInfoJson nests the object built by getMemoryInfoJson under the
 * key memInfo. The constructor's context is what the system service is looked up through, so it
 * must not be null when either method runs.
 */
package br.com.landania.player.Control.Util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInformation {


    public String TAG = "DeviceInformation";


    public Context context;

    public DeviceInformation(Context context){
        this.context = context;
    }

    public JSONObject getInfoJson(){
        JSONObject deviceinfo = new JSONObject();

        try{
            deviceinfo.put("memInfo", getMemoryInfoJson());
        } catch (JSONException e){
            e.printStackTrace();
        }

        return deviceinfo;
    }

    public JSONObject getMemoryInfoJson(){
        double total,available,used;
        JSONObject memInfo = new JSONObject();
        try{
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);

            // Integer division of the byte counts by 1048576 gives whole MiB before widening to
            // double, so fractions are dropped: 3,000,000,000 bytes becomes 2861.0.
            total = mi.totalMem/1048576L;
            available = (mi.availMem/1048576L);
            used = total - available;

            Log.d(TAG, "getMemoryInfo available: " + available );
            Log.d(TAG, "getMemoryInfo total: " + total );

        } catch (Exception e){
            e.printStackTrace();
            // If the memory query fails, the caller gets an empty object with none of the three
            // keys.
            return memInfo;
        }


        try{
            memInfo.put("total",  total);
            memInfo.put("available", available);
            memInfo.put("used", used);
        } catch (JSONException e){
            e.printStackTrace();
        }

        return memInfo;
    }



}
