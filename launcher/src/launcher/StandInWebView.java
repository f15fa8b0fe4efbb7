// The host's stand-in renderer for WebView (Android's part), not part of the app. Robolectric's WebView loads
// nothing and never calls the page callbacks; this one fetches an http(s) page in the background (so the server
// sees the request) and then reports the load on the main thread: onPageStarted, onProgressChanged(100),
// onPageFinished. Nothing is drawn.
package launcher;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class StandInWebView extends ShadowWebView {
    @RealObject WebView view;

    @Override
    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) client.onPageStarted(view, url, null);
        });
        new Thread(() -> {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(20000);
                    try (InputStream in = c.getInputStream()) {
                        in.readAllBytes();
                    }
                } catch (Exception e) {
                    System.err.println("StandInWebView: " + url + ": " + e);
                }
            }
            main.post(() -> {
                WebChromeClient chrome = getWebChromeClient();
                if (chrome != null) chrome.onProgressChanged(view, 100);
                WebViewClient client = getWebViewClient();
                if (client != null) client.onPageFinished(view, url);
            });
        }, "page " + url).start();
    }
}
