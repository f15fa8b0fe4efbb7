/*
 * Tells each known videowall host to resync its playlist. For every address in
 * Configuracao.VIDEOWALL_IP_HOSTS it sends GET "?sync_playlist=1" to the local port through one
 * static Volley queue, with a 5-second socket timeout. Responses and errors are only logged.
 * setContext has to be called before execute, because both the queue and httpCall depend on the
 * context.
 */
package br.com.landania.player.Control.Tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import br.com.landania.player.Control.Configuracao;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class NotifyVideowallHostsTask extends AsyncTask<Void, Void, Void> {
    /**
     * This value equals FindHostsTask's tag, so log lines from both tasks appear under one name.
     */
    public static String TAG = "FindHostsTask";
    /**
     * Made by the first run and shared by the later ones, so its dispatcher threads serve them all.
     */
    static RequestQueue queue;
    Context context;

    public void setContext(Context context){
        this.context = context;
    }

    /**
     * Socket timeout in milliseconds for each attempt, handed to DefaultRetryPolicy.
     */
    int SOCKET_TIMEOUT_MS = 5000;

    @Override
    protected Void doInBackground(Void... voids) {
        // A null or empty host list sends nothing.
        if(Configuracao.VIDEOWALL_IP_HOSTS != null){
            // Built from the context of whichever run gets here first. Contexts set on later tasks
            // do not replace it.
            if (queue == null) queue = Volley.newRequestQueue(context);
            for(String host : Configuracao.VIDEOWALL_IP_HOSTS){
                String url = "http://"+host+":"+Configuracao.VIDEOWALL_LOCAL_PORT+"?sync_playlist=1";
                Log.d(TAG,"Enviando mensagem para: "+url);
                httpCall(url);
            }


        }
        return null;
    }

    public void httpCall(final String url) {
        if (context != null) {
            Log.d(TAG, "Acessando URL: " + url);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "Chamado com SUCESSO: " + response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "Erro ao chamar: " + error);
                }
            });

            // A failed attempt is retried up to Volley's default retry count, and each retry's
            // timeout grows by the default backoff multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    SOCKET_TIMEOUT_MS,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            queue.add(stringRequest);

        }
    }
}
