/*
 * One instance owns at most one WebSocketClient at a time. checkAndReconnect replaces it whenever
 * the address changes or the connection is not open, closing the old client first. The callbacks
 * run on the library's own thread and only log, except onOpen, which sends an identification JSON
 * with the display id, the player name and the reconnection count. disconnect closes and forgets
 * the client, and a later checkAndReconnect builds a new one.
 */
package br.com.landania.player.Control;

import android.content.Context;
import android.util.Log;

import br.com.landania.player.Control.Util.ErrorManager;
import br.com.landania.player.View.MainActivity;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.net.URI;

/**
 * Keeps one websocket connection to the manager. On open the player says which display it is.
 */
public class WebSocketManager {

    public static String TAG = "WebSocketManager";

    private Context context;
    private WebSocketClient cliente;
    /**
     * Address the current client was built for; it is compared with the next URL to tell a
     * reconnection from a change of address.
     */
    private String enderecoAtual = "";

    public WebSocketManager(Context context) {
        this.context = context;
    }

    /**
     * Connects when there is no open connection to this address. A dropped connection to the same
     * address is counted in MainActivity.totalReconexoesWebsocket.
     */
    public void checkAndReconnect(String url) {
        try {
            // The usual path when called again and again: the same address and an open connection
            // leave nothing to do.
            if (cliente != null && url.equals(enderecoAtual) && cliente.isOpen()) {
                return;
            }
            if (cliente != null) {
                // A change of address is not counted; only a retry to the same address is, so a
                // closed link to the same URL raises the count from 0 to 1.
                if (url.equals(enderecoAtual)) {
                    MainActivity.totalReconexoesWebsocket++;
                }
                cliente.close();
            }
            Log.d(TAG, "Conectando em " + url);
            enderecoAtual = url;
            // A new client is built for every attempt.
            cliente = new WebSocketClient(new URI(url)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    Log.d(TAG, "Conectado");
                    // Sends the count as it stands at open, so the server sees how many
                    // reconnections came before this one.
                    send(identificacao());
                }

                @Override
                public void onMessage(String message) {
                    Log.d(TAG, "Mensagem: " + message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.d(TAG, "Conexão fechada: " + code + " " + reason);
                }

                @Override
                public void onError(Exception ex) {
                    Log.d(TAG, "Erro: " + ex.getMessage());
                }
            };
            // connect returns at once and the handshake runs on the client's thread, so a failure
            // arrives in onError or onClose, not in the catch below.
            cliente.connect();
        } catch (Exception e) {
            new ErrorManager(e);
        }
    }

    private String identificacao() {
        JSONObject json = new JSONObject();
        try {
            json.put("tipo", "identificacao");
            json.put("displayid", Configuracao.checkUserDisplayId(context));
            json.put("nome", Configuracao.checkNomePlayer(context));
            json.put("reconexoes", MainActivity.totalReconexoesWebsocket);
        } catch (Exception e) {
            // A failed put still returns the JSON built so far.
            new ErrorManager(e);
        }
        return json.toString();
    }

    public void disconnect() {
        if (cliente != null) {
            cliente.close();
            cliente = null;
        }
    }
}
