/*
 * Runs as an AsyncTask. onPreExecute resets the shared counter and shows vLoading on the main
 * thread. doInBackground then fetches each media of its own copy of the list over HTTP, one after
 * another. onPostExecute trims MediaControl.DownloadList and clears MediaControl.baixandoMidias.
 * Each success raises the static downloads counter, marks the media in MediaControl and posts the
 * new count to the handler given to setHandlerDownload; each failure goes to
 * MediaControl.downloadsComErro. A file is kept only after an HTTP 200, a full read and, when the
 * media gives a positive size, a matching length.
 */
package br.com.landania.player.Control;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import br.com.landania.player.Control.Util.ErrorManager;
import br.com.landania.player.Model.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Downloads the listed media into the media folder, one at a time, while vLoading is shown. Each
 * file is written under a temporary name beside that folder, out of reach of its clean-up, and takes
 * its final name only once it is whole. The media downloaded leave MediaControl.DownloadList when
 * the task ends, so a later poll fetches only the ones still missing.
 */
public class MediaDownload extends AsyncTask<Void, Void, Void> {

    public static String TAG = "MediaDownload";

    /**
     * Media downloaded by the running task, sent to the handler under the key "downloaded".
     */
    public static int downloads = 0;
    /**
     * Shared by every task and read on the worker thread in avisaDownload, so each message is
     * delivered on whatever thread this handler belongs to.
     */
    private static Handler handlerDownload;

    private View vLoading;
    private ArrayList<Media> listaDownload;
    /**
     * Media that arrived whole in this run; onPostExecute matches DownloadList against this list.
     */
    private ArrayList<Media> baixadas = new ArrayList<>();

    public MediaDownload(View vLoading, ArrayList<Media> listaDownload) {
        this.vLoading = vLoading;
        // Copied, so changes to the caller's list while the task runs, such as to
        // MediaControl.DownloadList, do not disturb the loop in doInBackground.
        this.listaDownload = new ArrayList<>(listaDownload);
    }

    public static void setHandlerDownload(Handler handler) {
        handlerDownload = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Reset before the first file, so the counts sent to the handler start at 1 for this run.
        downloads = 0;
        if (vLoading != null) {
            vLoading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        File pasta = new File(MediaControl.absolutePathMediaFolder);
        // The result of mkdirs is ignored; if the folder cannot be made, renameTo returns false
        // and the media is listed in downloadsComErro.
        pasta.mkdirs();
        // A failed media does not stop the loop; the rest are still tried.
        for (Media media : listaDownload) {
            if (baixaMidia(media, pasta)) {
                downloads++;
                baixadas.add(media);
                MediaControl.Downloaded(media.getId());
                avisaDownload();
            } else {
                MediaControl.downloadsComErro.add(media);
            }
        }
        return null;
    }

    private boolean baixaMidia(Media media, File pasta) {
        File destino = new File(pasta, media.getOptions().getUri());
        // The name plus .part, in the parent of the media folder; a retry of the same media
        // overwrites an earlier partial file, since FileOutputStream truncates it.
        File temporario = new File(pasta.getParentFile(), media.getOptions().getUri() + ".part");
        try {
            String url = media.getOptions().getDownloadURL();
            Log.d(TAG, "Baixando " + url);
            HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
            // Allows 20 s to connect and 60 s between reads; a stalled server raises an exception,
            // which is caught below, and the loop moves on.
            conexao.setConnectTimeout(20000);
            conexao.setReadTimeout(60000);
            // Any status but 200, even another 2xx, counts as a failure and writes no file.
            if (conexao.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "Falha ao baixar " + url + ": HTTP " + conexao.getResponseCode());
                return false;
            }
            InputStream entrada = conexao.getInputStream();
            FileOutputStream saida = new FileOutputStream(temporario);
            byte[] buffer = new byte[8192];
            int lidos;
            while ((lidos = entrada.read(buffer)) != -1) {
                saida.write(buffer, 0, lidos);
            }
            saida.close();
            entrada.close();

            // A size of 0 or less skips the check. Example: filesize 1048576 and 1048000 bytes
            // written do not match, so the partial file is removed and the media stays in
            // DownloadList.
            if (media.getFilesize() > 0 && temporario.length() != media.getFilesize()) {
                Log.d(TAG, "Tamanho errado de " + media.getId() + ": " + temporario.length()
                        + ", esperado " + media.getFilesize());
                temporario.delete();
                return false;
            }
            // The old copy is removed first because File.renameTo may fail when the target exists;
            // the result of the rename decides success.
            destino.delete();
            return temporario.renameTo(destino);
        } catch (Exception e) {
            new ErrorManager(e);
            // Removes any partial output, so only complete files ever get the final name.
            temporario.delete();
            return false;
        }
    }

    private void avisaDownload() {
        // Skipped when no handler is set; the download still counts.
        if (handlerDownload != null) {
            Message m = new Message();
            Bundle b = new Bundle();
            // Sends the running total, not the single media: the third success sends 3.
            b.putInt("downloaded", downloads);
            m.setData(b);
            handlerDownload.sendMessage(m);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the main thread after doInBackground ends. It removes each entry that
        // midiaEstaNaLista finds among the downloaded media; entries added while the task ran stay
        // for a later run.
        for (Iterator<Media> i = MediaControl.DownloadList.iterator(); i.hasNext(); ) {
            if (MediaControl.midiaEstaNaLista(i.next(), baixadas)) {
                i.remove();
            }
        }
        // Cleared, so a later reader of downloads sees no count left from a finished run;
        // baixandoMidias false marks the downloading as over for MediaControl.
        downloads = 0;
        MediaControl.baixandoMidias = false;
        if (vLoading != null) {
            vLoading.setVisibility(View.GONE);
        }
    }
}
