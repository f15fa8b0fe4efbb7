/*
 * Holds the layouts of one schedule and prints them as a list inside Agendamentos{}, with each
 * layout in brackets and the entries separated by commas.
 */
package br.com.landania.player.Model;

public class Agendamento {
    private Layout[] layoutList;


    public Layout[] getLayouts() {
        return layoutList;
    }

    public void setLayouts(Layout[] layouts) {
        this.layoutList = layouts;
    }

    public String toString(){
        String retorno = "";
        retorno+="Agendamentos{";
        // Needs a non-null array. An empty array prints just Agendamentos{}.
        for(int i=0;i<this.getLayouts().length; i++){
            Layout layout = this.getLayouts()[i];
            if(i==0)
               retorno += "[";
            else
                retorno += ",["; 
            retorno+=layout.toString()+"]";
        }
        return retorno + "}";
    }

}
