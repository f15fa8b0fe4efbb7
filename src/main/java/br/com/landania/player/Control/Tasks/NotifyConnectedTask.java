/*
 * Announces this device's local IP to every address sharing its prefix. It sends GET
 * "/?host_connected=<own ip>" to the videowall port on .100–.254 and then on .0–.99, giving each
 * request its own Volley queue. Requests are only queued, never awaited, so the completion message
 * from onPostExecute means all 255 were sent off, not that any were answered.
 */
package br.com.landania.player.Control.Tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.Util.Util;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NotifyConnectedTask extends AsyncTask<Void, Void, Void> {
    ArrayList<String> hosts = new ArrayList<>();

    private static final String TAG = "NotifyConnectedTask";

    private WeakReference<Context> mContextRef;
    /**
     * Holds only the most recently created queue. Each request keeps its own queue through the
     * local fila.
     */
    private RequestQueue queue;

    private Context context;

    private Handler handler;

    public void setHandler(Handler h){
        this.handler = h;
    }
    public NotifyConnectedTask(Context context){
        mContextRef = new WeakReference<>(context);
    }


    @Override
    protected Void doInBackground(Void... params) {
        Log.d(TAG, "Informando outros HOSTS");

        // httpCall reads this field, so no request is made while it is null.
        context = mContextRef.get();

        notifyAllHosts();


        return null;
    }

    public void notifyAllHosts(){
        try {

            //get my ip
            context = mContextRef.get();
            if (context != null) {
                String ipString = Util.getLocalIPAddress();
                //get ip prefix
                String prefix = ipString.substring(0, ipString.lastIndexOf(".") + 1);

                Log.d(TAG, "prefix: " + prefix);
                // Covers .100–.254 first and then .0–.99, which is 255 addresses in all. .255 is
                // skipped and the device's own address is included.
                for (int i = 100; i < 255; i++) {
                    //assemble the test ip address
                    String testIp = prefix + String.valueOf(i);
                    String urlApiTest = "http://" + testIp + ":" + Configuracao.VIDEOWALL_LOCAL_PORT + "/?host_connected=" + ipString;
                    Log.d(TAG, "Tentando acessar: " + i);

                    httpCall(urlApiTest);

                }

                for (int i = 0; i < 100; i++) {
                    //assemble the test ip address
                    String testIp = prefix + String.valueOf(i);
                    String urlApiTest = "http://" + testIp + ":" + Configuracao.VIDEOWALL_LOCAL_PORT + "/?host_connected=" + ipString;
                    Log.d(TAG, "Tentando acessar: " + i);

                    httpCall(urlApiTest);

                }

            }
        }
        catch (Throwable t) {
            Log.e(TAG, "Well that's not good.", t);
        }
    }


    public void httpCall(final String url) {
        if (context != null) {
            Log.d(TAG, "Acessando URL: " + url);
            // Each call builds a new queue with its own dispatcher threads, so one run creates up
            // to 255 queues.
            queue = Volley.newRequestQueue(context);
            // Each address has a queue of its own, stopped once its request has ended.
            final RequestQueue fila = queue;
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "Chamado com SUCESSO: " + response);
                            fila.stop();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "Erro ao chamar: " + error);
                    fila.stop();
                }
            });

            // Queuing returns at once, so doInBackground ends when the last request has been
            // queued.
            queue.add(stringRequest);

        }
    }

    @Override
    protected void onPostExecute(Void s) {
        super.onPostExecute(s);

        Log.d(TAG, "Scaner de rede acabou");
        // Responses may still be arriving when the handler is told the task is done.
        handlerCallback(TAG);
    }

    /**
     * Builds the same message shape as FindHostsTask's callback: no what code, "concluido" holding
     * msg, and nothing sent when no handler is set.
     */
    public void handlerCallback(String msg){
        Log.d(TAG,"handlerCallback "+msg);
        Message m = new Message();
        Bundle b = new Bundle();
        b.putString("concluido", msg);
        m.setData(b);
        if(handler != null)
            handler.sendMessage(m);


    }
}
