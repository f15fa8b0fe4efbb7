package br.com.landania.player;

import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.MediaControl;
import br.com.landania.player.View.MainActivity;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/** Schedules made from the stand-in's layout and stored as a poll stores them (playing, media, rotation, web cache tests). */
final class Schedules {
    private Schedules() {
    }

    /** The stand-in's layout 01 as it serves it, with each (from, to) pair of edits applied. */
    static String layout(AppTestBase t, String... edits) throws IOException {
        String xml = new String(Files.readAllBytes(new File(t.serverData, "layouts/01.xml").toPath()),
                StandardCharsets.UTF_8).trim().replace("{servidor}", t.server.getAddress());
        for (int i = 0; i < edits.length; i += 2) {
            xml = xml.replace(edits[i], edits[i + 1]);
        }
        return xml;
    }

    /** The poll's schedule JSON holding these layouts. */
    static String agendamento(String... xmls) {
        List<Map<String, String>> list = new ArrayList<>();
        for (String xml : xmls) {
            list.add(Map.of("xml", xml));
        }
        return new Gson().toJson(Map.of("agendamento", list));
    }

    /** A licensed device with this schedule stored opens the player (no self-update is offered). */
    static MainActivity play(AppTestBase t, String agendamento) {
        new File(t.serverData, "apk/versao.txt").delete();
        t.storeLogin();
        Configuracao.setLayoutPadrao(t.app, agendamento);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static File media(String name) {
        return new File(MediaControl.absolutePathMediaFolder, name);
    }

    /** The downloader has fetched the layout's last file (video1.mp4) and ended. */
    static Callable<Boolean> downloaded() {
        return () -> media("video1.mp4").exists() && !MediaControl.baixandoMidias;
    }
}
