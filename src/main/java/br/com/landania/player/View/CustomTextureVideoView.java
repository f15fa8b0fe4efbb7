/*
 * Playback needs both a path and a surface, and these can arrive in either order. start sets
 * iniciar and prepares at once if a surface exists; onSurfaceTextureAvailable prepares if start
 * came first. Each preparation releases the previous MediaPlayer, sets the file to loop and starts
 * it when asynchronous preparation ends. Destroying the surface releases both the player and the
 * surface.
 */
package br.com.landania.player.View;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import br.com.landania.player.Control.Util.ErrorManager;

/**
 * Plays a video file on a TextureView, so the picture can be moved and scaled with a matrix
 * (a videowall screen shows its slice of the frame).
 */
public class CustomTextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private String caminhoVideo;
    /**
     * Never reset, so a recreated surface starts the video again from its beginning.
     */
    private boolean iniciar = false;

    public CustomTextureVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setVideoPath(String caminho) {
        caminhoVideo = caminho;
    }

    /**
     * Playback begins as soon as the view has a surface.
     */
    public void start() {
        iniciar = true;
        if (surface != null) {
            preparaVideo();
        }
    }

    private void preparaVideo() {
        try {
            // Releases any earlier player, so a second start does not leave two players on one
            // surface.
            stopPlayback();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(caminhoVideo);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(true);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // Prepared asynchronously, so the caller's thread does not wait on the file; errors
            // from setDataSource, such as a missing file, are caught and logged below.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            new ErrorManager(e);
        }
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Applies the matrix to the view's content; for example, a scale of 2 on both axes with a
     * negative translation shows one quarter of the frame at full size.
     */
    public void setMatrix(Matrix matrix) {
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (iniciar) {
            preparaVideo();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        stopPlayback();
        surface.release();
        surface = null;
        // Returning true tells TextureView it may release the SurfaceTexture, since this class
        // does not use it again.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
