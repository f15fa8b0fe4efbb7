/*
 * Holds the scaling, transparency and source settings of a media item. It works out the download
 * address either from a full url or from a path joined to the MediaControl media folder.
 */
package br.com.landania.player.Model;

import br.com.landania.player.Control.MediaControl;

public class Options {
    int scaling;
    float transparency;
    String uri="";
    String url="";
    String downloadURL="";

    public String getDownloadURL() {
        // An empty url joins uri to MediaControl.ServerMediaFolder with a slash, so folder F and
        // uri a.mp4 give F/a.mp4. The field is rewritten on every call, so a value passed to
        // setDownloadURL is replaced before it is returned.
        if(url.isEmpty()){
            downloadURL = MediaControl.ServerMediaFolder+"/"+uri;
        }else{
            //a url é o endereço completo,incluindo o scheme
            downloadURL = url;
        }
       return downloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getScaling() {
        return scaling;
    }

    public void setScaling(int scaling) {
        this.scaling = scaling;
    }

    public float getTransparency() {
        return transparency;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    @Override
    public String toString() {
        return "Options{" +
                "uri='" + uri + '\'' +
                ", url=" + url +
                ", scaling=" + scaling +
                ", transparency=" + transparency +
                '}';
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
