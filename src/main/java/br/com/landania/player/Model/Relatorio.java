package br.com.landania.player.Model;

import com.google.gson.Gson;

/**
 * One play report: which media played, where and for how long. toString() is the JSON line that
 * FileManager writes to the report file.
 */
public class Relatorio {

    private String displayid;
    private String layoutid;
    private String regionid;
    private String mediaid;
    private String tipo;
    /**
     * Start of the play, in the seconds of Util.getCurrentTimestamp.
     */
    private long inicio;
    /**
     * Seconds played.
     */
    private long duracao;

    public Relatorio(String displayid, String layoutid, String regionid, String mediaid, String tipo,
                     long inicio, long duracao) {
        this.displayid = displayid;
        this.layoutid = layoutid;
        this.regionid = regionid;
        this.mediaid = mediaid;
        this.tipo = tipo;
        this.inicio = inicio;
        this.duracao = duracao;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
