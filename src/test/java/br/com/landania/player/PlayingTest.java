/*
 * Tests of playback in MainActivity and RegionView. A stored schedule plays with one RegionView
 * per region inside the static vContent, and play reports are written to log_1.txt. A schedule
 * with no valid dates shows the boot image and repeats its toast two minutes later. A single
 * region's views can be stopped, released and filled again. Time advances only by idling the main
 * looper, and downloads are awaited with Schedules.downloaded().
 */
package br.com.landania.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import br.com.landania.player.Control.MediaControl;

import br.com.landania.player.Control.Util.FileManager;
import br.com.landania.player.View.MainActivity;
import br.com.landania.player.View.RegionView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlayingTest extends AppTestBase {

    private void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void playsTheStoredSchedule() throws Exception {
        Schedules.play(this, Schedules.agendamento(Schedules.layout(this)));
        // Waits until the schedule's media have been downloaded.
        idleUntil(Schedules.downloaded(), 20000);
        // The content background takes the layout's colour.
        assertEquals(Color.parseColor("#202040"), ((ColorDrawable) MainActivity.vContent.getBackground()).getColor());
        idleFor(21); // r1 (image 10 s + video 10 s) ends the layout, which plays again with its files on disk
        // The layout has two regions, so vContent holds two RegionViews.
        assertEquals(2, MainActivity.vContent.getChildCount());
        RegionView image = (RegionView) MainActivity.vContent.getChildAt(0);
        RegionView web = (RegionView) MainActivity.vContent.getChildAt(1);
        assertEquals("imagem1.png", image.getUri());
        // The casts rely on each RegionView keeping its image at child 1 and its web view at child
        // 2.
        assertNotNull(((ImageView) image.getChildAt(1)).getDrawable());
        assertEquals(server.getAddress() + "/paginas/noticias.html", shadowOf((WebView) web.getChildAt(2)).getLastLoadedUrl());

        idleFor(56); // 11 media played (at 75 s): the first 10 reports are written
        List<String> reports = Files.readAllLines(new File(FileManager.pastaRelatorios, "log_1.txt").toPath());
        assertEquals(10, reports.size());
        // Reports follow playback order: first the m1 image of r1, then the m3 web page of r2.
        assertTrue(reports.get(0).contains("\"layoutid\":\"1\",\"regionid\":\"r1\",\"mediaid\":\"m1\",\"tipo\":\"image\""));
        assertTrue(reports.get(1).contains("\"regionid\":\"r2\",\"mediaid\":\"m3\",\"tipo\":\"webpage\""));
    }

    @Test
    public void noValidScheduleShowsTheBootImageAndRetriesIn2Minutes() throws Exception {
        // These two date edits leave the schedule without a valid period.
        Schedules.play(this, Schedules.agendamento(Schedules.layout(this, "31/12/2099", "31/12/2001")));
        // Waits for the single toast and for the downloads, so neither is still pending when the
        // checks run.
        idleUntil(() -> ShadowToast.shownToastCount() == 1 && Schedules.downloaded().call(), 20000);
        assertEquals("Nenhuma playlist com agendamento válido", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.boot, shadowOf(MainActivity.vContent.getBackground()).getCreatedFromResId());
        assertEquals(0, MainActivity.vContent.getChildCount());
        // 121 s passes the 2-minute retry, which shows the same toast a second time.
        idleFor(121);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aRegionShowsItsMediaAgainAfterItsViewsAreStoppedOrReleased() throws Exception {
        MainActivity.constante = 1;
        RegionView region = new RegionView(app, MediaControl.LoadLayout(Schedules.layout(this)).getRegion()[0]);
        // Puts the media on the sdcard so the region plays local files.
        copyTree(Paths.get("stubs/data/midias"), SDCARD.resolve("medias"));
        String page = server.getAddress() + "/paginas/noticias.html";
        // After stopAll, setImage must still make the image child visible.
        region.stopAll();
        region.setImage(Schedules.media("imagem1.png").getPath());
        assertEquals(View.VISIBLE, region.getChildAt(1).getVisibility());

        // Once the video view is released, setting a web page and then a video restores it as
        // child 0, for three children in all.
        region.disposeVideoView();
        region.setWebView(page, 0);
        region.setVideo(Schedules.media("video1.mp4").getPath());
        assertEquals(3, region.getChildCount());
        assertTrue(region.getChildAt(0) instanceof VideoView);

        region.setTipo("webpage");
        // Releasing the web view empties the rendered HTML, and setWebView then loads the page
        // into child 2 again.
        region.disposeWebView();
        assertEquals("", region.getRenderedHtmlViewInbase64());
        region.setWebView(page, 0);
        assertEquals(page, shadowOf((WebView) region.getChildAt(2)).getLastLoadedUrl());
    }
}
