/*
 * Checks that cached web pages are loaded into a WebView one after another, and that the last
 * refresh time is stored only after the final page finishes. finish acts as the renderer by
 * calling onPageFinished on the shadow's client, which moves the player on to the next page. The
 * second test calls the refresh and cache methods directly to show that nothing loads while
 * offline or just after a refresh, but a changed schedule loads at once.
 */
package br.com.landania.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.MediaControl;
import br.com.landania.player.Control.Util.Util;

import org.junit.Before;
import org.junit.Test;

public class WebCacheTest extends AppTestBase {

    private String page(String name) {
        return server.getAddress() + "/paginas/" + name;
    }

    /** The stand-in's schedule with a second cached page after noticias.html. */
    private String agendamento() throws Exception {
        String end = "noticias.html</uri></options></media>";
        // The edit appends a second cached webpage media after noticias.html's closing tags, so
        // the layout lists two pages in order.
        return Schedules.agendamento(Schedules.layout(this, end, end + "<media id=\"m4\" type=\"webpage\" duration=\"15\""
                + " isCached=\"1\"><options><uri>" + page("outra.html") + "</uri></options></media>"));
    }

    /** Plays the renderer's part: the page being loaded finishes. */
    private void finish(String url) {
        WebView view = MediaControl.webView;
        // Each finish must match the page currently loading, so pages handled out of order fail
        // here.
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    @Before
    public void noCacheWebView() {
        MediaControl.webView = null; // left by an earlier test in this process
    }

    @Test
    public void webPagesAreCachedOneByOne() throws Exception {
        Configuracao.CONECTADO_INTERNET = true;
        Schedules.play(this, agendamento());
        idleUntil(() -> MediaControl.webView != null && shadowOf(MediaControl.webView).getLastLoadedUrl() != null
                && Schedules.downloaded().call(), 20000);
        finish(page("noticias.html"));
        // After the first page the timestamp is still 0; it is set only when the last page is
        // done.
        assertEquals(0, Configuracao.getLastRssUpdate(app));
        finish(page("outra.html"));
        // The third argument is the tolerance, allowing five units of drift between the two
        // timestamp reads.
        assertEquals(Util.getCurrentTimestamp(), Configuracao.getLastRssUpdate(app), 5);
    }

    @Test
    public void pagesLoadOnlyOnlineAndWhenDue() throws Exception {
        storeLogin();
        MediaControl.checkMediaFiles(MediaControl.LoadAgendamentos(agendamento()), app);
        MediaControl.atualizaRssSeEstiverDesatualizado(); // offline, never updated
        MediaControl.cacheAllHtml(); // offline, schedule changed
        assertNull(MediaControl.webView);
        Configuracao.CONECTADO_INTERNET = true;
        Configuracao.setLastRssUpdate(app, Util.getCurrentTimestamp());
        MediaControl.atualizaRssSeEstiverDesatualizado(); // updated just now
        assertNull(MediaControl.webView);
        MediaControl.cacheAllHtml(); // a changed schedule does not wait for the interval
        assertEquals(page("noticias.html"), shadowOf(MediaControl.webView).getLastLoadedUrl());
    }
}
