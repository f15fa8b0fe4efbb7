/*
 * Exercises layout rotation, schedule validity and report buffering. The first test plays a
 * three-layout schedule by driving the main looper's virtual clock, checks which layout and
 * schedule index are current at each step, and then counts the report lines written. valid loads
 * one edited copy of the layout and asks MediaControl whether it should play now, so each
 * assertion toggles a single date, weekday or hour condition. The last test calls
 * FileManager.salvaLog directly to show that reports are flushed ten at a time, that an oversized
 * file moves to the send folder, and that flushing waits while an upload runs.
 */
package br.com.landania.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import br.com.landania.player.Control.Broadcast.LayoutBroadCastReceiver;
import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.MediaControl;
import br.com.landania.player.Control.Util.FileManager;
import br.com.landania.player.Model.Relatorio;
import br.com.landania.player.View.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class RotationTest extends AppTestBase {

    /**
     * Advances virtual time by the given seconds, then checks both the layout id and its position
     * in the schedule list; the steps are cumulative, so each call depends on the clock left by
     * the one before.
     */
    private void assertPlaying(int seconds, String layoutId, int index) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        assertEquals(layoutId, MainActivity.layout.getLayoutid());
        assertEquals(index, MediaControl.indexLayoutAtual);
    }

    @Test
    public void theNextValidLayoutPlaysWhenTheLongestRegionEndsAndEachMediaIsReportedOnce() throws Exception {
        new File(serverData, "midias/imagem1.png").delete(); // keeps this test clear of picture decoding
        Schedules.play(this, "");
        idleUntil(() -> LayoutBroadCastReceiver.getHandlerLayout() != null, 10000);
        // A fresh device's first poll brings the schedule (and starts the playlist twice).
        Message poll = new Message();
        // Three copies of layout 1: unchanged; renamed 2, with its start date after its end date
        // so it never qualifies; and renamed 3. Index 1 is therefore skipped during rotation.
        poll.getData().putString("agendamento", Schedules.agendamento(Schedules.layout(this),
                Schedules.layout(this, "layoutid=\"1\"", "layoutid=\"2\"", "31/12/2099", "31/12/2001"),
                Schedules.layout(this, "layoutid=\"1\"", "layoutid=\"3\"")));
        LayoutBroadCastReceiver.getHandlerLayout().sendMessage(poll);
        // Timing is only checked once the downloader has finished, so the clock starts from a
        // fully loaded layout.
        idleUntil(Schedules.downloaded(), 20000);
        assertPlaying(1, "1", 0);
        assertPlaying(15, "1", 0); // r2 (15 s) is not the layout's longest region
        assertPlaying(5, "3", 2); // at 20 s r1 has played 10 s + 10 s; layout 2 is past its dates
        assertPlaying(20, "1", 0); // wraps round
        assertPlaying(35, "3", 2); // the 11th report (75 s) writes r1's at 10, 20 ... 70 s and r2's (m3) at 15, 35, 55 s
        List<String> reports = Files.readAllLines(new File(FileManager.pastaRelatorios, "log_1.txt").toPath());
        // Ten lines is one flushed batch: seven reports from r1 and three from r2's m3, the count
        // checked next.
        assertEquals(10, reports.size());
        assertEquals(3, reports.stream().filter(r -> r.contains("\"mediaid\":\"m3\"")).count());
    }

    private boolean valid(String... edits) throws Exception {
        // Each pair of edits replaces text in the layout XML before it is parsed, so a test can
        // move one boundary at a time while the rest stays valid.
        return MediaControl.agendamentoDeveTocarAgora(MediaControl.LoadLayout(Schedules.layout(this, edits)));
    }

    @Test
    public void aLayoutIsValidWithinItsDatesWeekdaysAndHours() throws Exception {
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // Calendar numbers Sunday as 1, so subtracting one indexes the list from "dom"; on a
        // Wednesday, DAY_OF_WEEK 4 picks "qua".
        String day = "dom,seg,ter,qua,qui,sex,sab".split(",")[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        // Each array is one (from, to) edit: morning moves the end to 11:59, limiting play to
        // before noon, and afternoon moves the start to 12:00, limiting it to after noon.
        String[] morning = {"horaFinal=\"23:59\"", "horaFinal=\"11:59\""};
        String[] afternoon = {"horaInicial=\"00:00\"", "horaInicial=\"12:00\""};
        boolean am = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;
        assertTrue(valid("01/01/2000", today, "31/12/2099", today));
        // An end date already past, and then a start date still ahead, each make the layout
        // invalid.
        assertFalse(valid("31/12/2099", "31/12/2001"));
        assertFalse(valid("01/01/2000", "01/01/2098"));
        assertTrue(valid("dom,seg,ter,qua,qui,sex,sab", day));
        // Removing today's abbreviation leaves only the other six days, so the layout must be
        // rejected today.
        assertFalse(valid("dom,seg,ter,qua,qui,sex,sab", "dom,seg,ter,qua,qui,sex,sab".replace(day, "")));
        assertTrue(valid(am ? morning : afternoon));
        assertFalse(valid(am ? afternoon : morning));
    }

    @Test
    public void reportsAreWrittenTenAtATimeAndAFullFileGoesToBeSent() throws Exception {
        File dir = new File(FileManager.pastaRelatorios);
        dir.mkdirs();
        // A 500001-byte log_1 is over the offline limit, so the first flush moves it to the send
        // folder and starts log_2, as the relatorio index of 2 confirms below.
        Files.write(new File(dir, "log_1.txt").toPath(), new byte[500001]); // over the offline limit
        for (int i = 1; i <= 21; i++) {
            FileManager.salvaLog(new Relatorio("1", "1", "r1", "m" + i, "image", 0, 10), app);
            // log_2 appears only when the eleventh report pushes out the first batch of ten; until
            // then the reports stay in memory.
            assertEquals(i > 10, new File(dir, "log_2.txt").exists());
        }
        File[] enviar = new File(FileManager.pastaRelatoriosEnviar).listFiles();
        assertEquals(1, enviar.length);
        assertEquals(500001, enviar[0].length());
        assertEquals(2, Configuracao.getRelatorioIndex(app));
        List<String> lines = Files.readAllLines(new File(dir, "log_2.txt").toPath());
        // After 21 reports the file holds two flushed batches, 20 lines, with m11 at index 10 as
        // the first of the second batch.
        assertEquals(20, lines.size()); // the 11th report starts the second ten
        assertTrue(lines.get(10).contains("\"mediaid\":\"m11\""));

        MediaControl.enviandoRelatorios = true; // the buffer grows while an upload runs
        for (int i = 22; i <= 33; i++) {
            FileManager.salvaLog(new Relatorio("1", "1", "r1", "m" + i, "image", 0, 10), app);
        }
        MediaControl.enviandoRelatorios = false;
        // With the flag cleared, saving m34 writes the thirteen buffered reports m21 to m33,
        // bringing the file to 33 lines, while m34 itself stays in memory.
        FileManager.salvaLog(new Relatorio("1", "1", "r1", "m34", "image", 0, 10), app);
        lines = Files.readAllLines(new File(dir, "log_2.txt").toPath());
        assertEquals(33, lines.size());
        assertTrue(lines.get(32).contains("\"mediaid\":\"m33\""));
    }
}
