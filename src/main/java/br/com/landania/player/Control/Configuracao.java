/*
 * Holds the player's process-wide settings as public static fields and persists part of them in
 * the app's default SharedPreferences. Each setter writes one key through editor.apply(), and each
 * check or get method reads that key back and usually copies it into the matching static field, so
 * other code can read the field afterwards. Only some setters also update their field directly;
 * the others leave it unchanged until the next check or get call. Most keys come from string
 * resources, while a few are literal strings shared by a getter and setter pair, so renaming
 * either side orphans the stored value.
 */
package br.com.landania.player.Control;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import br.com.landania.player.Control.Util.Util;
import br.com.landania.player.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Configuracao {

	/**
	 * Filled by loadServerAddress; setServerAddress stores a new address but leaves this field as
	 * it was.
	 */
	public static String serverAddress = "";

	public static String databaseUsersAddress = "http://users-server.example";

	/**
	 * These two defaults match the fallbacks in getTempoReiniciarPlayer (7200) and
	 * getTempoAtualizarRss (10800), and both getters and setters overwrite them.
	 */
	public static int INTERVALO_REINICIO = 7200;
	public static int INTERVALO_ATUALIZAR_RSS = 10800;
	public static boolean updateCacheRss = true;
	public static int ESTADO_ATUALIZACAO_RSS = 1;
	public static boolean POSSUI_ROOT = false;
	/**
	 * 60 * 5 evaluates to 300 seconds.
	 */
	public static int INTERVALO_ACESSO_REMOTO_SEGUNDOS = 60 * 5;
	public static boolean CONECTADO_INTERNET = false;
	public static String WEBSOCKETS_SERVER = "";
	public static String SUPPORT_WEBSOCKETS = "";
	public static int WEBSOCKETS_FIRST_START_SECONDS = 40;
	public static int WEBSOCKETS_CHECK_CONNECTION_SECONDS = 90;

	public static int diasParaApagarAsMidiasNaoUtilizadas = 0;

	public static int tipoPlaylist = 1;

	public static int linhaTela = 1;
	public static int colunaTela = 1;

	public static int escalaTelaX = 1;
	public static int escalaTelaY = 1;

	public static int screenWidth = 1280;
	public static int screenHeight = 720;

	public static boolean esperarParaReproduzirProximoLayout = false;
	public static long tempoIniciarProximoLayoutEmMilisegundos = 0;
	public static boolean reiniciarReproducaoPlaylist = false;

	/**
	 * Kept equal to the stored "countRelatorio" value by getRelatorioIndex and setRelatorioIndex.
	 */
	public static long RELATORIOS_INDEX = 0;

	//Videowall
	public static int VIDEOWALL_LOCAL_PORT = 52000;
	/**
	 * Replaced as a whole by saveVideowallHostsList and getVideowallHostsList, and not modified
	 * here; after saveVideowallHostsList(null) it holds null.
	 */
	public static ArrayList<String> VIDEOWALL_IP_HOSTS = new ArrayList<String>();
	public static int VIDEOWALL_HOST_CONNECTION_TIMEOUT = 3000;
	public static String IP_LOCAL = "";
	public static int LOOPS_REINICIAR_PROGRAMACAO_VIDEOWALL = 10;
	public static int TOTAL_LOOPS_PROGRAMACAO = 0;

	public static final int INTERVALO_VOLTAR_AO_PLAYER = 60000;

	/**
	 * 30 * 60 * 1000 evaluates to 1,800,000.
	 */
	public static final int INTERVALO_SALVAR_LOGS = 30 * 60 * 1000;

	public static final int INTERVALO_PADRAO_BUSCA_LAYOUT = 60;

	public static final int CONTADOR_LOGS = 10;

	public static int Orientacao=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

	/**
	 * The layout cache fields are written only by their check methods, not by the matching
	 * setters, so they hold the value from the last check call.
	 */
	private static String idLayoutPadrao;
	private static String dataLayoutPadrao;

	private static String layoutPadrao;

	public static String FILES_DIR = "";

	private static boolean licenciado;
	private static boolean startOnBoot = true;
	/**
	 * Starts with the result of Util.isPhoneRooted() at class load; checkAutoReboot replaces it
	 * with the stored preference, which defaults to false, and setAutoReboot does not touch it.
	 */
	public static boolean autoReboot = Util.isPhoneRooted();
	/**
	 * Updated only by a successful getLastRebootTime read; setLastRebootTime stores the value
	 * without updating this field.
	 */
	public static long lastRebootTime = 0;
	private static String nomePlayer;
	public static String displayId;
	private static String userEmail;
	private static boolean voltarplayer = true;

	/**
	 * Returns the value loaded by the last checkUserEmail call, which is null before the first
	 * call; setUserEmail does not change it.
	 */
	public static String getUserEmail() {
		return userEmail;
	}

	/**
	 * Must run before FILES_DIR is read, otherwise it is still the empty string.
	 */
	public static void setFiles_dir(Context context) {
		FILES_DIR = context.getFilesDir().getAbsolutePath();
	}

	/**
	 * Reads preferences on every call and returns "" when nothing is stored.
	 */
	public static String checkIdLayoutPadrao(Context context) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		idLayoutPadrao = sharedPref.getString(context.getString(R.string.default_id_layout_pref),"");

		return idLayoutPadrao;
	}

	/**
	 * apply() updates the in-memory preferences at once and writes to disk in the background, so a
	 * later check in the same process already sees the new value.
	 */
	public static void setIdLayoutPadrao(Context context, String idLayoutPadrao) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(context.getString(R.string.default_id_layout_pref), idLayoutPadrao);
		editor.apply();
	}

	public static String checkDataLayoutPadrao(Context context) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		dataLayoutPadrao = sharedPref.getString(context.getString(R.string.default_data_layout_pref),"");
		return dataLayoutPadrao;
	}

	public static void setDataLayoutPadrao(Context context, String dataLayoutPadrao) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(context.getString(R.string.default_data_layout_pref), dataLayoutPadrao);
		editor.apply();
	}

	public static String checklayoutPadrao(Context context) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		layoutPadrao = sharedPref.getString(context.getString(R.string.default_layout_pref),"");
		return layoutPadrao;
	}

	public static void setLayoutPadrao(Context context, String layoutPadrao) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(context.getString(R.string.default_layout_pref), layoutPadrao);
		editor.apply();
	}

	public static boolean checkAutoReboot(Context context) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		autoReboot = sharedPref.getBoolean(context.getString(R.string.auto_reboot_pref), false);
		return autoReboot;
	}

	public static void setAutoReboot(Context context, boolean autoReboot) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(context.getString(R.string.auto_reboot_pref), autoReboot);
		editor.apply();
	}

	public static boolean checkStartOnBoot(Context context) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		startOnBoot = sharedPref.getBoolean(context.getString(R.string.startonboot_pref), true);
		return startOnBoot;
	}

	public static void setStartOnBoot(Context context, boolean startOnBoot) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(context.getString(R.string.startonboot_pref), startOnBoot);
		editor.apply();
	}

	/**
	 * Sets the field before storing, so checkNomePlayer returns the new name without reading
	 * preferences again.
	 */
	public static void setNomePlayer(Context context, String nomePlayer) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		Configuracao.nomePlayer = nomePlayer;
		editor.putString(context.getString(R.string.pref_nome_player), Configuracao.nomePlayer);
		editor.apply();
	}

	/**
	 * Reads preferences only while the field is null; if no name is stored, the read gives null,
	 * so every call tries again until a name is saved.
	 */
	public static String checkNomePlayer(Context context) {
		if (nomePlayer == null) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			nomePlayer = sharedPref.getString(context.getString(R.string.pref_nome_player), null);
		}
		return nomePlayer;
	}

	/**
	 * Leaves the licenciado field alone; checkLicenciado refreshes it from the stored value, which
	 * defaults to false.
	 */
	public static void setLicenciado(Context context, Boolean licenciado) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(context.getString(R.string.pref_licenciado), licenciado);
		editor.apply();
	}

	public static boolean checkLicenciado(Context context) {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		licenciado = sharedPref.getBoolean(context.getString(R.string.pref_licenciado), false);
		return licenciado;
	}

	public static String checkUserDisplayId(Context mContext) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		displayId = sharedPref.getString(mContext.getString(R.string.display_pref), "");
		return displayId;
	}

	/**
	 * Updates the field before the write and logs the id under the tag "salvando".
	 */
	public static void setUserDisplayId(Context mContext, String displayId) {
		Configuracao.displayId = displayId;
		Log.d("salvando", displayId);
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(mContext.getString(R.string.display_pref), displayId);
		editor.apply();
	}

	public static String checkUserEmail(Context mContext) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		userEmail = sharedPref.getString(mContext.getString(R.string.useremail_pref), "");
		return userEmail;
	}

	/**
	 * Uses the literal key "serverAddress", which setServerAddress also uses, instead of a string
	 * resource.
	 */
	public static String loadServerAddress(Context context){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		serverAddress = sharedPref.getString("serverAddress", "");
		return serverAddress;
	}

	public static void setUserEmail(Context mContext, String userEmail) {

		Log.d("salvando", userEmail);
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(mContext.getString(R.string.useremail_pref), userEmail);
		editor.apply();
	}

	public static void setServerAddress(Context mContext, String serverAddress){

		Log.d("salvando", serverAddress);
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("serverAddress", serverAddress);
		editor.apply();
	}

	/**
	 * Stores the flag without changing the voltarplayer field.
	 */
	public static void setVoltarplayer(Context context , boolean voltarplayer) {

	final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	SharedPreferences.Editor editor = sharedPref.edit();
	editor.putBoolean(context.getString(R.string.pref_back_to_player), voltarplayer);
	editor.apply();


}

	/**
	 * The stored default is false, while the field starts as true, so the field stays true until
	 * the first call and becomes false when nothing is stored.
	 */
	public static boolean checkVoltarPlayer(Context mContext) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		voltarplayer = sharedPref.getBoolean(mContext.getString(R.string.pref_back_to_player), false);
		return voltarplayer;
	}

	public static void setLastRssUpdate(Context c,long lastUpdate){
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong("lastRssUpdate", lastUpdate);
		editor.apply();
	}

	/**
	 * If the key holds a value of another type, getLong throws ClassCastException and 0 is
	 * returned.
	 */
	public static long getLastRssUpdate(Context context) {
		long lastUpdate = 0;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			lastUpdate = sharedPref.getLong("lastRssUpdate", 0);
		}catch (ClassCastException ignored){}
		return lastUpdate;
	}

	public static void setLastRebootTime(Context c,long lastUpdate){
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong("lastRebootTime", lastUpdate);
		editor.apply();
	}

	/**
	 * The field changes only when the read succeeds; on a type mismatch the method returns 0 and
	 * the field keeps its old value.
	 */
	public static long getLastRebootTime(Context context) {
		long lastUpdate = 0;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			lastUpdate = sharedPref.getLong("lastRebootTime", 0);
			lastRebootTime = lastUpdate;
		}catch (ClassCastException ignored){}
		return lastUpdate;
	}

	/**
	 * An absent key yields 1, and a stored 41 yields 41. Only a stored Long.MAX_VALUE meets the
	 * check, and it restarts the count at 1. On a type mismatch the method returns 0 and leaves
	 * RELATORIOS_INDEX unchanged.
	 */
	public static long getRelatorioIndex(Context context) {
		long index = 0;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			index = sharedPref.getLong("countRelatorio", 1);
			//reinicia a contagem ao atingir o valor máximo
			if(index >= Long.MAX_VALUE){
				index = 1;
			}
			RELATORIOS_INDEX = index;
			Log.d("getRelatorioIndex",index+"");
		}catch (ClassCastException ignored){}
		return index;
	}

	/**
	 * Stores exactly the given index without incrementing it, so the caller decides the next
	 * value.
	 */
	public static void setRelatorioIndex(Context context, long index){
		try{
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putLong("countRelatorio", index);
			editor.apply();
			RELATORIOS_INDEX = index;
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * With nothing stored the method returns 10800 and copies it into INTERVALO_ATUALIZAR_RSS; on
	 * a type mismatch it still returns 10800 but leaves the field unchanged.
	 */
	public static int getTempoAtualizarRss(Context context) {
		int tempo = 10800;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			tempo = sharedPref.getInt("tempoAtualizarRss", tempo);
			Log.d("getTempoAtualizarRss",tempo+"");
			INTERVALO_ATUALIZAR_RSS = tempo;
		}catch (ClassCastException ignored){}
		return tempo;
	}

	public static void setTempoAtualizarRss(Context context, int tempo){
		try{
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("tempoAtualizarRss", tempo);
			editor.apply();
			INTERVALO_ATUALIZAR_RSS = tempo;
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same pattern with 7200 and INTERVALO_REINICIO.
	 */
	public static int getTempoReiniciarPlayer(Context context) {
		int tempo = 7200;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			tempo = sharedPref.getInt("tempoReiniciarPlayer", tempo);
			Log.d("getTempoReiniciarPlayer",tempo+"");
			INTERVALO_REINICIO = tempo;
		}catch (ClassCastException ignored){}
		return tempo;
	}

	public static void setTempoReiniciarPlayer(Context context, int tempo){
		try{
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("tempoReiniciarPlayer", tempo);
			editor.apply();
			INTERVALO_REINICIO = tempo;
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public static void saveVideowallHostsList(Context context, ArrayList<String> hostsList){
		try{
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPref.edit();
			JSONArray jArray = new JSONArray();
			
			if(hostsList!=null){
				for(String ip : hostsList){
					JSONObject jObj = new JSONObject();
					jObj.put("ip", ip);
					jArray.put(jObj);
				}
			}
			
			String jsonStr = "";
			if(jArray != null){
				jsonStr = jArray.toString();
			}
			editor.putString("VIDEOWALL_IP_HOSTS", jsonStr);
			editor.apply();
			// The field takes the caller's list object itself, so later changes to that list
			// appear in the field but not in preferences until the list is saved again.
			VIDEOWALL_IP_HOSTS = hostsList;
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public static ArrayList<String> getVideowallHostsList(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		ArrayList<String> hostsList = new ArrayList<>();
		try {
			// With no stored value the default "[]" produces an empty list.
			String hosts_str = sharedPref.getString("VIDEOWALL_IP_HOSTS", "[]");
			Log.d("getVideowallHostsList", hosts_str);
			
			JSONArray jsonArray = new JSONArray(hosts_str);
			if(jsonArray != null){
				int size = jsonArray.length();
				for(int i = 0; i<size; i++){
					// A non-string "ip" value is kept as its text form, while an entry without
					// "ip" throws JSONException, which ends the loop and keeps the hosts read
					// before it.
					String hostIP = jsonArray.getJSONObject(i).get("ip").toString();
					Log.d("getVideowallHostsList",hostIP);
					hostsList.add(hostIP);
				}
			}
		}catch (ClassCastException ignored){
			ignored.printStackTrace();
		} catch (JSONException ignored) {
			ignored.printStackTrace();
		}
		// Runs after either catch too, so the field always receives the list built so far.
		VIDEOWALL_IP_HOSTS = hostsList;
		return hostsList;
	}
}
