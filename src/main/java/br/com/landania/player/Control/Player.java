/*
 * Each Player drives one RegionView. run shows the media at indiceMidia and posts a callback on
 * the main looper after that media's duration; the callback logs a Relatorio, advances the index
 * and calls run again. The callback does nothing when stopPlayer has set parado or when
 * MainActivity.players no longer holds this instance, so old timers have no effect. When the
 * deciding region wraps, ReproduzProximoLayout stops all players and picks the layout through
 * MediaControl. It then hands that layout to MainActivity.PlayLayout, after a delay when a
 * videowall start is pending.
 */
package br.com.landania.player.Control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import br.com.landania.player.Control.Util.ErrorManager;
import br.com.landania.player.Control.Util.FileManager;
import br.com.landania.player.Control.Util.Util;
import br.com.landania.player.Model.Layout;
import br.com.landania.player.Model.Media;
import br.com.landania.player.Model.Relatorio;
import br.com.landania.player.View.MainActivity;
import br.com.landania.player.View.RegionView;

import java.util.ArrayList;

/**
 * Plays the media of one region in turn on the main thread, each for its duration, and writes a
 * report after each one. When the region that sets the layout's length has played all its media,
 * the next layout valid now is played.
 */
public class Player {

    public static String TAG = "PlayerClass";

    private RegionView regionView;
    private Media[] midias;
    private String layoutId;
    private Context context;
    private String regionId;
    private String regionIdMaxDuration;

    /**
     * Index into midias of the media shown now; it goes back to 0 after the last one.
     */
    private int indiceMidia = 0;
    /**
     * Set only by stopPlayer; nothing clears it, so a stopped player never resumes.
     */
    private boolean parado = false;
    /**
     * Tied to the main looper, so every timed callback runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Player(RegionView regionView, Media[] midias, String layoutId, Context context,
                  String regionId, String regionIdMaxDuration) {
        this.regionView = regionView;
        this.midias = midias;
        this.layoutId = layoutId;
        this.context = context;
        this.regionId = regionId;
        this.regionIdMaxDuration = regionIdMaxDuration;
    }

    public void run() {
        // An empty or absent media list shows nothing and schedules nothing, so such a region
        // never ends the layout.
        if (parado || midias == null || midias.length == 0) {
            return;
        }
        final Media media = midias[indiceMidia];
        // Two clocks are kept: inicio goes into the report in the units of
        // Util.getCurrentTimestamp, and inicioMilis measures the time actually played.
        final long inicio = Util.getCurrentTimestamp();
        final long inicioMilis = System.currentTimeMillis();
        exibeMidia(media);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A player dropped from MainActivity.players (its layout was left) ends here.
                if (parado || MainActivity.players == null || !MainActivity.players.contains(Player.this)) {
                    return;
                }
                // Whole seconds elapsed, rounded down: a 10 s media whose callback fires at 10.4 s
                // reports 10.
                long segundos = (System.currentTimeMillis() - inicioMilis) / 1000;
                FileManager.salvaLog(new Relatorio(Configuracao.displayId, layoutId, regionId,
                        media.getId(), media.getType(), inicio, segundos), context);

                // Example with three media: after index 2 the index becomes 3 and wraps to 0, and
                // only then is the end of the layout considered.
                indiceMidia++;
                if (indiceMidia >= midias.length) {
                    indiceMidia = 0;
                    // Without a region named in the layout, any region that ends ends the layout.
                    if (regionIdMaxDuration == null || regionIdMaxDuration.isEmpty()
                            || regionIdMaxDuration.equals(regionId)) {
                        // Marking the layout finished makes ReproduzProximoLayout start its search
                        // after the current position instead of at it.
                        Layout layout = MediaControl.getLayoutById(layoutId);
                        if (layout != null) {
                            layout.setTerminouDePassar(true);
                        }
                        ReproduzProximoLayout();
                        return;
                    }
                }
                // Other regions, and the deciding region before it wraps, go straight on to the
                // next media.
                Player.this.run();
            }
        }, media.getDuration() * 1000L);
    }

    /**
     * Gives the view the type, id and uri. An image or video is then loaded from the media folder,
     * and for a web media the uri itself is passed. An unknown type only updates those fields.
     * Errors are logged through ErrorManager, and the timer that run sets still fires, so the next
     * media follows after the duration.
     */
    private void exibeMidia(Media media) {
        try {
            String uri = media.getOptions().getUri();
            regionView.setTipo(media.getType());
            regionView.setMediaId(media.getId());
            regionView.setUri(uri);
            Log.d(TAG, "Regiao " + regionId + " reproduzindo " + media.getType() + ": " + uri);

            String caminho = MediaControl.absolutePathMediaFolder + "/" + uri;
            if (Media.TYPE_IMAGE.equals(media.getType())) {
                regionView.setImage(caminho);
            } else if (Media.TYPE_VIDEO.equals(media.getType())) {
                regionView.setVideo(caminho);
            } else if (Media.TYPE_WEB.equals(media.getType())) {
                regionView.setWebView(uri, media.isCached());
            }
        } catch (Exception e) {
            new ErrorManager(e);
            e.printStackTrace();
        }
    }

    /**
     * Stops every player and plays the layout valid now: the current one while it has not
     * finished, else the next valid one after it, wrapping round.
     */
    public void ReproduzProximoLayout() {
        if (MainActivity.players != null) {
            // Iterates over a copy and stops every player, this one included, so no callback of
            // the old layout fires again.
            for (Player p : new ArrayList<>(MainActivity.players)) {
                p.stopPlayer();
            }
        }
        MediaControl.checkLayouts();

        // Stays the current MainActivity.layout when the list is empty or no layout in it is valid
        // now.
        Layout proximo = MainActivity.layout;
        ArrayList<Layout> layouts = MediaControl.layoutList;
        if (layouts != null && !layouts.isEmpty()) {
            int total = layouts.size();
            // Clamped, so an index left from a longer list stays in range.
            int atual = Math.min(MediaControl.indexLayoutAtual, total - 1);
            // Example: with 4 layouts and atual 3, a finished layout gives inicio 4, so the search
            // checks 0, 1, 2, 3 by modulo; an unfinished one gives 3, 0, 1, 2.
            int inicio = layouts.get(atual).isTerminouDePassar() ? atual + 1 : atual;
            for (int i = 0; i < total; i++) {
                int indice = (inicio + i) % total;
                if (MediaControl.agendamentoDeveTocarAgora(layouts.get(indice))) {
                    proximo = layouts.get(indice);
                    // The chosen position is kept for the next call.
                    MediaControl.indexLayoutAtual = indice;
                    break;
                }
            }
        }
        MainActivity.layout = proximo;

        final Layout layoutReproduzir = proximo;
        // The flag is cleared before posting, so only the first layout after it waits; later
        // switches play at once.
        if (Configuracao.esperarParaReproduzirProximoLayout) {
            // Videowall: every screen starts its first layout at the same aligned moment.
            Configuracao.esperarParaReproduzirProximoLayout = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.PlayLayout(layoutReproduzir, context);
                }
            }, Configuracao.tempoIniciarProximoLayoutEmMilisegundos);
        } else {
            MainActivity.PlayLayout(layoutReproduzir, context);
        }
    }

    /**
     * Cancels every pending callback of this player's handler and stops any callback already
     * queued from scheduling another; the view is left as it is.
     */
    public void stopPlayer() {
        parado = true;
        handler.removeCallbacksAndMessages(null);
    }
}
