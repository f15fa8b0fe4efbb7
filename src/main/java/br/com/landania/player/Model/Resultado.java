/*
 * Carries a server reply as Gson reads it: a success flag, a code, a message, a screenshot flag, a
 * websocket address and player info kept as raw JSON text. getPlayerInfo(chave) reads single
 * values out of that text one key at a time.
 */
package br.com.landania.player.Model;

import br.com.landania.player.Control.Util.ErrorManager;
import br.com.landania.player.Control.Util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Resultado {
    private Boolean resultado = false;
    private String code="";
    private String mensagem="";
    private Boolean screenshot=false;
    /**
     * Starts as an empty JSON object, so key lookups find nothing instead of failing to parse.
     */
    private String playerInfo = "{}";
    private String websocketUrl = "";

    public String getPlayerInfo(){
        return this.playerInfo;
    }

    /**
     * Parses playerInfo again on every call. Returns an empty string when the text is not valid
     * JSON or the key is missing. A JSONException while reading is passed to ErrorManager, and the
     * empty string is returned.
     */
    public String getPlayerInfo(String chave) {
        String valorRetorno="";
        try {
            if (JSONUtils.isJSONValid(playerInfo)){
                //recupera o player info
                JSONObject jObject  = new JSONObject(playerInfo);
                if (jObject != null && jObject.has(chave)) {
                    valorRetorno = jObject.getString(chave);
                }
            }
        } catch (JSONException e) {
            new ErrorManager(e);
            e.printStackTrace();
        }
        return valorRetorno;
    }

    public void setPlayerInfo(String playerInfo) {
        this.playerInfo = playerInfo;
    }

    public Boolean getResultado() {
        return resultado;
    }

    public void setResultado(Boolean resultado) {
        this.resultado = resultado;
    }

    public String getCode() {
        return code;
    }

    public Boolean getScreenshot() {
        return screenshot;
    }

    public void setScreenshot(Boolean screenshot) {
        this.screenshot = screenshot;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    @Override
    public String toString() {
        // websocketUrl is not part of this text.
        return "Resultado{" +
                "resultado=" + resultado +
                ", code=" + code +
                ", mensagem='" + mensagem + '\'' +
                ", screenshot=" + screenshot +
                ", playerInfo='" + playerInfo + '\'' +
                '}';
    }

    public String getWebsocketUrl() {
        return websocketUrl;
    }

    public void setWebsocketUrl(String websocketUrl) {
        this.websocketUrl = websocketUrl;
    }
}
