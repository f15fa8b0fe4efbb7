/*
 * Static helpers that first check JSON text with Gson and then read values with org.json, either
 * an array under a named key or a string under a key. Both readers call isJSONValid first, so
 * invalid text is recorded in the error log file through ErrorManager and returns null or an empty
 * string instead of throwing.
 */
package br.com.landania.player.Control.Util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtils {
    private static final Gson gson = new Gson();

    private JSONUtils() {
    }

    public static boolean isJSONValid(String jsonInString) {
        try {
            // Parsing into Object only checks the syntax; the shape of the result is ignored.
            gson.fromJson(jsonInString, Object.class);
            return true;
        } catch(JsonSyntaxException ex) {
            // Each invalid string appends an entry to the error log file through the ErrorManager
            // constructor.
            new ErrorManager(ex);
            return false;
        }
    }
    // metodo preparado para fazer parse dessa string:
    // jsonString =
    //                "{\"success\":true,\"schedules\":[
    //                        {\"campaign\":\"6\",\"schedule\":1,\"media\":8,\"layout\":null,\"date_time_begin\":\"1468317247\",\"date_time_end\":\"1468317279\"},
    //                        {\"campaign\":\"7\",\"schedule\":1,\"media\":9,\"layout\":null,\"date_time_begin\":\"1468317248\",\"date_time_end\":\"1468317279\"},
    //                        {\"campaign\":\"8\",\"schedule\":1,\"media\":10,\"layout\":null,\"date_time_begin\":\"1468317249\",\"date_time_end\":\"1468317279\"}]}";
    public static JSONArray JsonStringToArray(String jsonInString, String objName){
        if (!isJSONValid(jsonInString)){
            Log.d("JSON_Utils", "A String JSON não é válida: " + jsonInString);
            return null;
        }
        JSONArray jsonArray = null;
        JSONObject myjson;
        try {
            myjson = new JSONObject(jsonInString);
            // A missing key, a value that is not an array, or top-level JSON that is not an object
            // raises JSONException, which is caught, so null is returned.
            jsonArray = myjson.getJSONArray(objName);

        } catch (JsonSyntaxException ex) {
            new ErrorManager(ex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }


    public static String getString(String chave, String jsonString){
        // Stays empty when the text is invalid, the key is missing, or the read throws.
        String valorRetorno = "";
        try {
            if(isJSONValid(jsonString)){
                 JSONObject jObject = new JSONObject(jsonString);
                if(jObject.has(chave)){
                    valorRetorno = jObject.getString(chave);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return valorRetorno;
    }

}
