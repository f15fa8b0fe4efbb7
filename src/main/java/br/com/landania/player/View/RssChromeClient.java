/*
 * Keeps a Context in a WebViewClient subclass that overrides none of its callbacks.
 */
package br.com.landania.player.View;

import android.content.Context;
import android.webkit.WebViewClient;

public class RssChromeClient extends WebViewClient {

    public Context context;

    public RssChromeClient(Context context) {
        this.context = context;
    }

}
