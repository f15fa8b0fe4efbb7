/*
 * Tests of media synchronisation. MediaControl.checkMediaFiles compares the schedule's media with
 * the files on the sdcard, deletes files of the wrong size and files the schedule does not use,
 * posts a listamidias request and fills the static DownloadList. MediaDownload then fetches that
 * list and reports each finished file with a midiabaixada request. Schedules builds layouts and
 * schedules and locates media files, while requests() returns the text the server has received,
 * which is what most assertions read.
 */
package br.com.landania.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.View;

import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.MediaControl;
import br.com.landania.player.Control.MediaDownload;
import br.com.landania.player.View.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class MediaSyncTest extends AppTestBase {

    private byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    /** The line of the posted media list, once the stand-in has it. */
    private String listaMidias() throws Exception {
        // Waits up to 10 s for a listamidias request, then returns the rest of that line after the
        // first occurrence.
        idleUntil(() -> requests().contains("listamidias"), 10000);
        return requests().split("listamidias")[1].split("\n")[0];
    }

    private void checkMedia(String... edits) throws Exception {
        storeLogin();
        // Set before the check, so the listamidias request reaches this test's server.
        Configuracao.serverAddress = server.getAddress();
        // Each edit is passed to Schedules.layout to alter the layout text. The parsed schedule is
        // then checked against the sdcard.
        MediaControl.checkMediaFiles(MediaControl.LoadAgendamentos(Schedules.agendamento(Schedules.layout(this, edits))), app);
    }

    @Test
    public void missingMediaAreListedDownloadedAndReported() throws Exception {
        MainActivity main = Schedules.play(this, Schedules.agendamento(Schedules.layout(this)));
        View loading = main.findViewById(R.id.vLoading);
        // The loading view appears while missing media are being fetched.
        idleUntil(() -> loading.getVisibility() == View.VISIBLE, 20000);
        // Busy-waits in wall-clock time, failing after 20 s, until the server has received the
        // report for m2.
        for (long end = System.currentTimeMillis() + 20000; !requests().contains("midiabaixada displayid=1 mediaid=m2"); ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50); // the main looper is not run: the downloader cannot end meanwhile
        }
        // The view is still visible because hiding it needs the main looper, which runs again only
        // in the next idleUntil.
        assertEquals(View.VISIBLE, loading.getVisibility());
        idleUntil(() -> loading.getVisibility() == View.GONE, 10000);
        assertTrue(requests().contains("midiabaixada displayid=1 mediaid=m1"));
        assertArrayEquals(bytes(new File(serverData, "midias/imagem1.png")), bytes(Schedules.media("imagem1.png")));
        assertArrayEquals(bytes(new File(serverData, "midias/video1.mp4")), bytes(Schedules.media("video1.mp4")));
        // Both media must appear in the posted list, with the image before the video.
        assertTrue(listaMidias().matches(".*\"uri\":\"imagem1.png\".*\"uri\":\"video1.mp4\".*"));

        main.checkDownloadMediaFilesPending(false); // the next poll, with the same schedule
        Thread.sleep(500); // its thread posts to the main looper
        idleUntil(() -> !MediaControl.baixandoMidias, 10000);
        // The first and last index of the request are equal only if video1.mp4 was requested once,
        // so the second poll fetched nothing.
        assertEquals(requests().indexOf("GET /midias/video1.mp4"), requests().lastIndexOf("GET /midias/video1.mp4"));
        assertEquals(0, MediaControl.DownloadList.size());
    }

    @Test
    public void aCleanUpDuringADownloadLeavesItWhole() throws Exception {
        byte[] image = bytes(new File(serverData, "midias/imagem1.png"));
        // A raw socket on a free port, answered by hand so the reply can be split in two.
        ServerSocket slow = new ServerSocket(0);
        MediaControl.ServerMediaFolder = "http://127.0.0.1:" + slow.getLocalPort() + "/midias";
        checkMedia();
        MediaDownload task = new MediaDownload(null, MediaControl.DownloadList);
        task.execute();
        try (Socket s = slow.accept()) { // imagem1.png: half of it, a clean-up, then the rest
            BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
            // Reads and discards the request headers up to the blank line that ends them.
            while (!request.readLine().isEmpty()) {
            }
            OutputStream out = s.getOutputStream();
            // Announces the full length but sends only the first 50 bytes.
            out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + image.length + "\r\n\r\n").getBytes());
            out.write(image, 0, 50);
            out.flush();
            // Waits until a 50-byte file exists under the sdcard, meaning the first half is on
            // disk, before running a second check in the middle of the download.
            idleUntil(() -> Files.walk(SDCARD).anyMatch(f -> f.toFile().length() == 50), 10000);
            // This check happens while the file is partly written; the final byte comparison shows
            // the check did not cut or delete it.
            checkMedia();
            out.write(image, 50, image.length - 50);
        }
        slow.close(); // video1.mp4 is refused
        idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 20000);
        assertArrayEquals(image, bytes(Schedules.media("imagem1.png")));
    }

    @Test
    public void aWrongSizeFileIsFetchedAgainAndAnUnusedOneDeleted() throws Exception {
        // Prepares the media folder with a correct video, a truncated image and a file the
        // schedule does not use.
        Schedules.media("").mkdirs();
        Files.copy(new File(serverData, "midias/video1.mp4").toPath(), Schedules.media("video1.mp4").toPath());
        Files.write(Schedules.media("imagem1.png").toPath(), "cut".getBytes());
        Files.write(Schedules.media("antiga.png").toPath(), "old".getBytes());
        checkMedia();
        // Only m1 is queued. The truncated image and the unused file are deleted, while the
        // correct video is kept.
        assertEquals(1, MediaControl.DownloadList.size());
        assertEquals("m1", MediaControl.DownloadList.get(0).getId());
        assertFalse(Schedules.media("imagem1.png").exists());
        assertFalse(Schedules.media("antiga.png").exists());
        assertTrue(Schedules.media("video1.mp4").exists());
        String lista = listaMidias();
        // The posted list names the media that still have to be fetched and leaves out the one
        // already present.
        assertTrue(lista.contains("imagem1.png") && !lista.contains("video1.mp4"));
    }

    @Test
    public void aFailedDownloadIsKeptAsAnErrorAndLeavesNoFile() throws Exception {
        // The video is removed from the server, and the edit changes a declared size of 115 to
        // 999, so neither download can succeed. Both end up in downloadsComErro.
        new File(serverData, "midias/video1.mp4").delete();
        checkMedia("filesize=\"115\"", "filesize=\"999\"");
        MediaDownload task = new MediaDownload(null, MediaControl.DownloadList);
        task.execute();
        idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 20000);
        assertEquals(2, MediaControl.downloadsComErro.size());
        // A failed download leaves no file in the media folder and sends no midiabaixada report.
        assertEquals(0, Schedules.media("").list().length);
        assertFalse(requests().contains("midiabaixada"));
    }
}
