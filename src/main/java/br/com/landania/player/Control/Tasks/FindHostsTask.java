/*
 * Re-checks the saved list of videowall hosts on a worker thread. It keeps only the hosts whose
 * HTTP port accepts a connection, then writes the result both to Configuracao.VIDEOWALL_IP_HOSTS
 * and to saved storage. When it finishes on the UI thread, it sends the handler a Message with
 * "concluido" set to the tag. scanForHosts and allHostsIsOn probe through the same portIsOpen
 * check.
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

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class FindHostsTask extends AsyncTask<Void, Void, Void> {
    /**
     * doInBackground replaces this with the filtered list.
     */
    ArrayList<String> hosts = new ArrayList<>();

    private static final String TAG = "FindHostsTask";

    /**
     * The constructor holds the Context only weakly. Methods copy it into context when they run,
     * so it may be null by then.
     */
    private WeakReference<Context> mContextRef;
    private Context context;

    private Handler handler;

    public void setHandler(Handler h){
        this.handler = h;
    }

    public FindHostsTask(Context context){
        mContextRef = new WeakReference<>(context);
    }


    @Override
    protected Void doInBackground(Void... params) {
        Log.d(TAG, "Let's sniff the network");

        // If the Context has been collected this is null, and it is passed on to Configuracao
        // unchecked.
        context = mContextRef.get();

        // Unreachable hosts are dropped from the saved list. For example, a saved list [A, B, C]
        // with B down becomes [A, C].
        hosts = removeHostsSemConexao(Configuracao.getVideowallHostsList(context));

        Configuracao.VIDEOWALL_IP_HOSTS = hosts;

        Configuracao.saveVideowallHostsList(context, hosts);

        return null;
    }

    /**
     * Probes sequentially, with each probe able to wait for the connect timeout, so a full scan
     * can take about 255 timeouts.
     */
    public ArrayList<String> scanForHosts(){
        ArrayList<String> hosts = new ArrayList<>();

        try {

            //get my ip
            context = mContextRef.get();
            if(context != null){
                String ipString = Util.getLocalIPAddress();
                //get ip prefix
                String prefix = ipString.substring(0, ipString.lastIndexOf(".") + 1);
                Log.d(TAG,"prefix: "+prefix);

                //loop over 255 possible hosts
                for(int i = 0; i < 255; i++) {
                    //assemble the test ip address
                    String testIp = prefix + String.valueOf(i);
                    String urlApiTest = "http://" + testIp+":"+Configuracao.VIDEOWALL_LOCAL_PORT;
                    Log.d(TAG,"Tentando acessar: "+i);

                    if (portIsOpen(urlApiTest)) {
                        Log.i(TAG, "Host: " + urlApiTest + " is reachable!");
                        hosts.add(testIp);
                    }
                }


            }
        } catch (Throwable t) {
            // A failure partway through still returns the hosts found before it.
            Log.e(TAG, "Well that's not good.", t);
        }



        return hosts;
    }

    /**
     * Keeps the input order. A null list gives an empty list.
     */
    public ArrayList<String> removeHostsSemConexao(ArrayList<String> hostsTmp){
        ArrayList<String> newList = new ArrayList<>();
        if(hostsTmp != null) {
            try {

                for (String host : hostsTmp) {
                    //assemble the test ip address
                    String urlApiTest = "http://" + host + ":" + Configuracao.VIDEOWALL_LOCAL_PORT;
                    Log.d(TAG, "Tentando acessar: " + host);
                    if (portIsOpen(urlApiTest)) {
                        Log.i(TAG, "Host: " + urlApiTest + " is reachable!");
                        newList.add(host);
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "Well that's not good.", t);
            }
        }
        return newList;
    }

    /**
     * Returns false at the first unreachable host. It returns true only when the list has at least
     * one host and all of them respond, so a null or empty list gives false.
     */
    public boolean allHostsIsOn(ArrayList<String> hostsTmp){
        boolean isUp =false;
        if(hostsTmp != null) {
            try {

                for (String host : hostsTmp) {
                    //assemble the test ip address
                    String urlApiTest = "http://" + host + ":" + Configuracao.VIDEOWALL_LOCAL_PORT;
                    Log.d(TAG, "Tentando acessar: " + host);
                    if (portIsOpen(urlApiTest)) {
                        Log.i(TAG, "Host: " + urlApiTest + " is reachable!");

                        isUp = true;
                    }
                    else {
                        return false;
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "Well that's not good.", t);
            }
        }
        return isUp;
    }

    /**
     * Success means connect() returned within VIDEOWALL_HOST_CONNECTION_TIMEOUT. No response is
     * read, and only the connect timeout is set. Any exception, such as a refused connection, a
     * timeout or a malformed URL, gives false.
     */
    public boolean portIsOpen(String urlApiTest){
        try {
            URL myUrl = new URL(urlApiTest);
            URLConnection connection = myUrl.openConnection();
            connection.setConnectTimeout(Configuracao.VIDEOWALL_HOST_CONNECTION_TIMEOUT);
            connection.connect();
            ((HttpURLConnection) connection).disconnect();
            return true;
        } catch (Exception e) {
            return false;
        }


    }

    @Override
    protected void onPostExecute(Void s) {
        super.onPostExecute(s);

        Log.d(TAG, "Scaner de rede acabou");
        // Runs on the UI thread after doInBackground, so the handler hears of completion only
        // after the stored list has been updated.
        handlerCallback(TAG);
    }

    /**
     * The Message carries no what code, only a bundle whose "concluido" entry holds msg. Without a
     * handler it is built and dropped.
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
