/*
 * checkUpdate sends an asynchronous GET with the display id to the configured server. On a
 * positive reply it starts a DownloadUpdate task, passing the reply's message as its argument.
 * DownloadUpdate.baixandoAtualizacao is checked before the request and again in the reply, so a
 * download that started while the request was pending is not started twice.
 */
package br.com.landania.player.Control;

import android.content.Context;
import android.util.Log;

import br.com.landania.player.Control.Util.ErrorManager;
import br.com.landania.player.Model.Resultado;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Asks the manager whether a newer player exists; when it does, DownloadUpdate downloads, checks
 * and installs it.
 */
public class UpdateControl {

    public static String TAG = "UpdateControl";

    public void checkUpdate(final Context context) {
        if (DownloadUpdate.baixandoAtualizacao) {
            Log.d(TAG, "Atualização já está sendo baixada");
            return;
        }
        // The client code and version in the query are fixed in the string; only the server
        // address and the display id vary.
        String url = Configuracao.serverAddress + "/mws.php?atualizacao&clientcode=123&clientversion=5.4.0.16"
                + "&displayid=" + Configuracao.checkUserDisplayId(context);
        Log.d(TAG, url);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(TAG, "Falha ao verificar atualização: " + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // A reply that is not valid JSON throws and is logged through ErrorManager,
                    // and no update starts; an empty reply gives null and is reported as up to
                    // date.
                    Resultado resultado = new Gson().fromJson(responseString, Resultado.class);
                    if (resultado != null && resultado.getResultado() && !DownloadUpdate.baixandoAtualizacao) {
                        Log.d(TAG, "Nova versão em " + resultado.getMensagem());
                        DownloadUpdate downloadUpdate = new DownloadUpdate();
                        downloadUpdate.setContext(context);
                        // The message field of the reply is passed as the download's argument.
                        downloadUpdate.execute(resultado.getMensagem());
                    } else {
                        Log.d(TAG, "Player atualizado");
                    }
                } catch (Exception e) {
                    new ErrorManager(e);
                }
            }
        });
    }
}
