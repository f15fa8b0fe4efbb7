/*
 * Holds one scheduled layout as Gson reads it from a reply whose keys start with @. Its fields
 * cover screen size and background colour, the date and time window, weekdays, priority, playlist
 * type, grid row and column, and scale, along with the regions it contains. Regions are looked up
 * by id through getRegionById. The terminouDePassar flag has no @-prefixed key and starts false,
 * so it holds state set at run time by whatever plays the layout.
 */
package br.com.landania.player.Model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class Layout{

    /**
     * The @-prefixed names in these annotations, not the field names, are what Gson matches
     * against the incoming JSON keys. A key spelled without the @ is therefore ignored.
     */
    @SerializedName("@regionIdMaxDuration")
    private String regionIdMaxDuration;

    @SerializedName("@width")
    private String width;

    @SerializedName("@height")
    private String height;

    @SerializedName("@bgcolor")
    private String bgcolor;

    @SerializedName("@layoutid")
    private String layoutid;

    @SerializedName("@dataInicial")
    private String dataInicial;

    @SerializedName("@dataFinal")
    private String dataFinal;

    @SerializedName("@horaInicial")
    private String horaInicial;

    @SerializedName("@horaFinal")
    private String horaFinal;

    @SerializedName("@diasSemana")
    private String diasSemana;

    @SerializedName("@modificado")
    private String modificado;

    /**
     * Neither prioridade nor agendamentoId has an initial value, so each reads 0 when its key is
     * absent.
     */
    @SerializedName("@prioridade")
    private int prioridade;

    /**
     * Gson builds this class through its implicit no-argument constructor. These values of 1, and
     * the ones on linha, coluna, scaleX and scaleY, therefore stay in place when the JSON leaves
     * the key out.
     */
    @SerializedName("@tipoPlaylist")
    private int tipoPlaylist=1;

    @SerializedName("@agendamentoId")
    private int agendamentoId;

    @SerializedName("@linha")
    private int linha=1;

    @SerializedName("@coluna")
    private int coluna=1;

    @SerializedName("@scaleX")
    private int scaleX=1;

    @SerializedName("@scaleY")
    private int scaleY=1;

    /**
     * Has no @-prefixed key. In the shown code it changes only through setTerminouDePassar.
     */
    private boolean terminouDePassar = false;

    /**
     * Has no annotation, so Gson fills it from a key named region. It stays null when that key is
     * missing.
     */
    private Region[]region;



    public int getAgendamentoId() {
        return agendamentoId;
    }

    public void setAgendamentoId(int agendamentoId) {
        this.agendamentoId = agendamentoId;
    }

    public String getDataInicial() {
        return dataInicial;
    }

    public void setDataInicial(String dataInicial) {
        this.dataInicial = dataInicial;
    }

    public String getDataFinal() {
        return dataFinal;
    }

    public void setDataFinal(String dataFinal) {
        this.dataFinal = dataFinal;
    }

    public String getHoraInicial() {
        return horaInicial;
    }

    public void setHoraInicial(String horaInicial) {
        this.horaInicial = horaInicial;
    }

    public String getHoraFinal() {
        return horaFinal;
    }

    public void setHoraFinal(String horaFinal) {
        this.horaFinal = horaFinal;
    }

    public String getDiasSemana() {
        return diasSemana;
    }

    public void setDiasSemana(String diasSemana) {
        this.diasSemana = diasSemana;
    }

    public int getPrioridade() {
        return prioridade;
    }

    public void setPrioridade(int prioridade) {
        this.prioridade = prioridade;
    }

    public String getModificado() {
        return modificado;
    }

    public void setModificado(String modificado) {
        this.modificado = modificado;
    }

    public int getTipoPlaylist() {
        return tipoPlaylist;
    }

    public void setTipoPlaylist(int tipoPlaylist) {
        this.tipoPlaylist = tipoPlaylist;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getBgcolor() {
        return bgcolor;
    }

    public void setBgcolor(String bgcolor) {
        this.bgcolor = bgcolor;
    }

    public Region[] getRegion() {
        return region;
    }

    public void setRegion(Region[] region) {
        this.region = region;
    }

    public String getLayoutid() {
        return layoutid;
    }

    public void setLayoutid(String layoutid) {
        this.layoutid = layoutid;
    }

    public int getLinha() {
        return linha;
    }

    public void setLinha(int linha) {
        this.linha = linha;
    }

    public int getColuna() {
        return coluna;
    }

    public void setColuna(int coluna) {
        this.coluna = coluna;
    }

    public int getScaleX() {
        return scaleX;
    }

    public void setScaleX(int scaleX) {
        this.scaleX = scaleX;
    }

    public int getScaleY() {
        return scaleY;
    }

    public void setScaleY(int scaleY) {
        this.scaleY = scaleY;
    }



    /**
     * Scans every region and keeps the last one whose id equals regionId, so with duplicate ids
     * the later region wins. Returns null when nothing matches. Needs a non-null region array and
     * a non-null id on each region.
     */
    public Region getRegionById(String regionId) {
        Region retorno = null;
        for(Region r: this.getRegion()){
            if(r.getId().equals(regionId)){
                retorno = r;
            }
        }
        return retorno;
    }

    @Override
    public String toString() {
        // Leaves out layoutid, agendamentoId, regionIdMaxDuration and terminouDePassar.
        // Arrays.toString prints null when there are no regions.
        return "Layout{" +
                "width='" + width + '\'' +
                ", height='" + height + '\'' +
                ", bgcolor='" + bgcolor + '\'' +
                ", dataInicial='" + dataInicial + '\'' +
                ", dataFinal='" + dataFinal + '\'' +
                ", horaInicial='" + horaInicial + '\'' +
                ", horaFinal='" + horaFinal + '\'' +
                ", diasSemana='" + diasSemana + '\'' +
                ", prioridade='" + prioridade + '\'' +
                ", modificado='" + modificado + '\'' +
                ", tipoPlaylist='" + tipoPlaylist + '\'' +
                ", linha='" + linha + '\'' +
                ", coluna='" + coluna + '\'' +
                ", scaleX='" + scaleX + '\'' +
                ", scaleY='" + scaleY + '\'' +
                ", region=" + Arrays.toString(region) +
                '}';
    }

    public String getRegionIdMaxDuration() {
        return regionIdMaxDuration;
    }

    public void setRegionIdMaxDuration(String regionIdMaxDuration) {
        this.regionIdMaxDuration = regionIdMaxDuration;
    }

    public boolean isTerminouDePassar() {
        return terminouDePassar;
    }

    public void setTerminouDePassar(boolean terminouDePassar) {
        this.terminouDePassar = terminouDePassar;
    }


}
