/*
 * enviaTela builds a JSON array from the toString JSON of each RegionView plus its rendered
 * picture in base64. It adds the display id, the layout id and the device info, then posts them
 * all as form fields with the asynchronous client. A failed request, an unparsable reply or an
 * error while building the request sends false to the given handler. A parsed reply sends its
 * screenshot flag.
 */
package br.com.landania.player.Control;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import br.com.landania.player.Control.Util.DeviceInformation;
import br.com.landania.player.Control.Util.ErrorManager;
import br.com.landania.player.Model.Layout;
import br.com.landania.player.Model.Resultado;
import br.com.landania.player.View.MainActivity;
import br.com.landania.player.View.RegionView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Sends the manager what the screen shows: each region, with a picture of a web region, and the
 * memory of the device. The reply's screenshot flag, sent to the handler as "watch", says whether
 * to send again.
 */
public class WatchScreen {

    public static String TAG = "WatchScreen";

    public void enviaTela(ArrayList<RegionView> regionsView, Layout layout, final Handler handler) {
        try {
            JSONArray regioes = new JSONArray();
            if (regionsView != null) {
                for (RegionView regionView : regionsView) {
                    // Each region's toString must be the text of a JSON object; otherwise a
                    // JSONException is caught below, false is sent and no request goes out.
                    JSONObject regiao = new JSONObject(regionView.toString());
                    // Put after parsing, so it replaces any imagem key that toString already had.
                    regiao.put("imagem", regionView.getRenderedHtmlViewInbase64());
                    regioes.put(regiao);
                }
            }

            RequestParams params = new RequestParams();
            params.put("displayid", Configuracao.displayId);
            // Without a layout an empty layoutid is sent, rather than leaving the field out.
            params.put("layoutid", layout != null ? layout.getLayoutid() : "");
            params.put("regioes", regioes.toString());
            params.put("deviceinfo", new DeviceInformation(MainActivity.context).getInfoJson().toString());

            String url = Configuracao.serverAddress + "/mws.php?visualizartela";
            Log.d(TAG, url);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.d(TAG, "Falha ao enviar a tela: " + responseString);
                    // Any failed request reports false to the handler.
                    enviaResposta(handler, false);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    try {
                        Resultado resultado = new Gson().fromJson(responseString, Resultado.class);
                        // Gson returns null for an empty reply, which counts as false.
                        enviaResposta(handler, resultado != null && resultado.getScreenshot());
                    } catch (Exception e) {
                        new ErrorManager(e);
                        enviaResposta(handler, false);
                    }
                }
            });
        } catch (Exception e) {
            new ErrorManager(e);
            enviaResposta(handler, false);
        }
    }

    /**
     * Builds a new Message with the flag under the key "watch"; it is handled on the thread of the
     * given handler.
     */
    private void enviaResposta(Handler handler, boolean continuar) {
        Message m = new Message();
        Bundle b = new Bundle();
        b.putBoolean("watch", continuar);
        m.setData(b);
        handler.sendMessage(m);
    }
}
