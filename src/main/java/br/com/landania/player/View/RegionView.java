/*
 * Places one playlist region on screen as a LinearLayout and switches between a video view, an
 * image view and a web view inside it to play each media item. The two-argument constructor scales
 * the region's size and margins by MainActivity.constante and creates the three children.
 * setVideo, setImage and setWebView then call ativaView, which shows the chosen child and
 * collapses or hides the others. mp keeps the MediaPlayer handed over when a video is prepared, so
 * getPosition and toString can report the playback position. The dispose methods remove children
 * and null their fields; setVideo and setWebView rebuild theirs when null. Matrices that map a
 * screen-grid tile to the origin come from Configuracao's row, column and scale values.
 */
package br.com.landania.player.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.MediaControl;
import br.com.landania.player.Control.Util.ErrorManager;
import br.com.landania.player.Control.Util.ScreenshotManager;
import br.com.landania.player.Control.Util.Util;
import br.com.landania.player.Model.Region;

import java.io.File;

/**
 * Orientation is left at LinearLayout's default, horizontal, so hideView collapses a child by
 * giving it zero width rather than zero height.
 */
public class RegionView extends LinearLayout {

    /**
     * Null after disposeVideoView; setVideo rebuilds it before use.
     */
    VideoView videoView;
    /**
     * Created only by adicionarTextureVideoView; hideTextureVideoView checks it for null first.
     */
    CustomTextureVideoView textureVideoView;
    ImageView imageView;
    /**
     * getImageScaleMatrix writes this view's minimum size, so adicionarAndroidImageView must have
     * created it before that method runs.
     */
    ImageView androidImageView;
    /**
     * Null after disposeWebView and rebuilt by setWebView; it stays invisible until loading
     * progress reaches 10.
     */
    WebView webView;
    /**
     * Must be set through setBtConfig before the web view is touched, because the touch listener
     * and escondeBarras both dereference it.
     */
    Button btConfig;

    Matrix scaleMatrix;

    Region region;
    Context context;
    /**
     * Set by callers; tipo "video" lets getPosition and toString read mp, and tipo "webpage" lets
     * getRenderedHtmlViewInbase64 capture the web view.
     */
    String uri, tipo, mediaId;
    RelativeLayout.LayoutParams defaultParams, videoWallParams;
    /**
     * Assigned in the video view's prepared callback and reset to null by disposeVideoView.
     */
    MediaPlayer mp = null;

    /**
     * Incremented on each setWebView call.
     */
    int cont = 0;
    public int totalRegioes = 0;
    private String TAG = RegionView.class.getSimpleName();


    /**
     * Creates no child views and leaves region null, unlike the two-argument constructor, which
     * lays out the region at once.
     */
    public RegionView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * region must be set before carregaRegionView runs, since every size and margin is read from
     * it.
     */
    public RegionView(Context _context, Region _region) {
        super(_context);
        context = _context;
        region = _region;
        carregaRegionView();
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public void setBtConfig(Button btConfig) {
        this.btConfig = btConfig;
    }

    /**
     * Every region value is multiplied by MainActivity.constante and truncated to int; for example
     * a width of 1920 with constante 0.5 gives a 960 px wide view, and margins are scaled the same
     * way.
     */
    public void carregaRegionView() {
        //posiciona o objeto na tela de acordo com as configuracoes da regiao
        int regionWidth = (int) (region.getWidth() * MainActivity.constante);
        int regionHeight = (int) (region.getHeight() * MainActivity.constante);
        if (totalRegioes == 1) {
        }
        RelativeLayout.LayoutParams myParams = new RelativeLayout.LayoutParams(regionWidth, regionHeight);
        myParams.setMargins((int) (region.getLeft() * MainActivity.constante), (int) (region.getTop() * MainActivity.constante),
                (int) (region.getRight() * MainActivity.constante), (int) (region.getBottom() * MainActivity.constante));
        this.setGravity(Gravity.CENTER);
        this.setLayoutParams(myParams);

        // Kept in a field because setVideo and setWebView pass it again when they rebuild a
        // disposed child.
        defaultParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Children are created in this order, but the video view is inserted at index 0, so it
        // stays first.
        adicionarVideoView(defaultParams);
        adicionarImageView(defaultParams);
        adicionarWebView(defaultParams);

        // Passes the touch to the inherited handler and returns false, so the listener does not
        // consume the event.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                RegionView.super.onTouchEvent(event);
                return false;
            }

        });
    }

    /**
     * Adjusting view bounds keeps the drawable's aspect ratio until setImage switches the scale
     * type to FIT_XY.
     */
    private void adicionarImageView(RelativeLayout.LayoutParams params) {

        this.imageView = new ImageView(this.context);

        this.imageView.setCropToPadding(true);
        this.imageView.setAdjustViewBounds(true);
        this.addView(this.imageView, params);

    }

    private void adicionarVideoView(RelativeLayout.LayoutParams params) {
        Log.d(TAG, "adicionando VideoView");
            // Ignores the measure specs and always reports the scaled region size; for example a
            // 800x600 region with constante 1.5 measures 1200x900 whatever the video's own aspect
            // ratio.
            videoView = new VideoView(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int regionWidth = (int) (region.getWidth() * MainActivity.constante);
                    int regionHeight = (int) (region.getHeight() * MainActivity.constante);
                    setMeasuredDimension(regionWidth, regionHeight);
                }
            };

            // Storing the player lets getPosition, toString and disposeVideoView reach it, and
            // playback starts as soon as preparation ends.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mp = mediaPlayer;
                    videoView.start();
                }
            });


            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                }
            });

            // The what and extra codes are put into a Throwable for ErrorManager; returning false
            // leaves the error unhandled, so VideoView's own error handling still runs.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d("VIDEOVIEW", "setOnErrorListener onError: " + what + " extra " + extra);
                    String mensagem = "VideoView.setOnErrorListener     what:" + what + " extra:" + extra;
                    new ErrorManager(new Throwable(mensagem));

                    return false;
                }
            });


        // First child, also when setVideo recreates it after disposeVideoView.
        addView(videoView, 0, params);
    }

    /**
     * Added without layout params, so it is appended after the existing children.
     */
    private void adicionarTextureVideoView() {

        textureVideoView = new CustomTextureVideoView(this.context);
        this.addView(textureVideoView);

    }

    private void adicionarAndroidImageView() {
        androidImageView = new ImageView(this.context);
        this.addView(androidImageView);
    }

    /**
     * True only when the playlist type in Configuracao is 3.
     */
    public boolean isVideoWall() {
        return (Configuracao.tipoPlaylist == 3);
    }

    /**
     * Scales first and then translates, so the translation is in screen pixels; with linhaTela 2,
     * colunaTela 3 and a 1920x1080 screen, moveX is -3840 and moveY is -1080, shifting the tile at
     * column 3, row 2 to the origin.
     */
    private Matrix getVideoScaleMatrix() {

        Matrix matrix = new Matrix();
        int linha = Configuracao.linhaTela;
        int coluna = Configuracao.colunaTela;

        int moveX = (Configuracao.screenWidth * (coluna - 1)) * -1;
        int moveY = (Configuracao.screenHeight * (linha - 1)) * -1;
        int scaleX = Configuracao.escalaTelaX;
        int scaleY = Configuracao.escalaTelaY;

        matrix.setScale(scaleX, scaleY);
        matrix.postTranslate(moveX, moveY);

        return matrix;
    }

    /**
     * Decodes only the image bounds, not its pixels, then sets multiplicador to the ratio of the
     * larger to the smaller of image width and screen width; a 3840 wide image on a 1920 screen
     * gives 2, so row 2 becomes linha 4, moveY becomes -1080 * 3 = -3240 and each scale is
     * escalaTela plus 2.
     */
    private Matrix getImageScaleMatrix(String caminho) {
        Matrix matrix = new Matrix();
        Log.d("ImageScale", "###################################################");
        Log.d("ImageScale", "caminho: " + caminho);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(caminho, options);
        float imgWidth = options.outWidth;
        float imgHeight = options.outHeight;
        int w = Configuracao.screenWidth;
        int h = Configuracao.screenHeight;
        float multiplicador = 1;
        if (imgWidth > w)
            multiplicador = imgWidth / w;
        if (w > imgWidth)
            multiplicador = w / imgWidth;
        float linha = Configuracao.linhaTela * multiplicador;
        float coluna = Configuracao.colunaTela * multiplicador;

        float moveX = ((Configuracao.screenWidth * (coluna - 1)) * -1);
        float moveY = ((Configuracao.screenHeight * (linha - 1)) * -1);
        float scaleX = Configuracao.escalaTelaX + multiplicador;
        float scaleY = Configuracao.escalaTelaY + multiplicador;

        matrix.setScale(scaleX, scaleY);
        matrix.postTranslate(moveX, moveY);

        // The scaled screen size becomes androidImageView's minimum size, so the enlarged content
        // has room to be drawn.
        float totalWidth = Configuracao.screenWidth * scaleX;
        float totalHeight = Configuracao.screenHeight * scaleY;

        //Teste para ajustar a imagem quando estiver usando ImageView
        androidImageView.setMinimumWidth(Math.round(totalWidth));
        androidImageView.setMinimumHeight(Math.round(totalHeight));

        Log.d("ImageScale", "imgWidth: " + imgWidth + " imgHeight:" + imgHeight);
        Log.d("ImageScale", "multiplicador: " + multiplicador);
        Log.d("ImageScale", "linha: " + linha + " coluna:" + coluna);
        Log.d("ImageScale", "moveX: " + moveX + " moveY:" + moveY);
        Log.d("ImageScale", "scaleX: " + scaleX + " scaleY:" + scaleY);
        Log.d("ImageScale", "totalWidth: " + totalWidth + " totalHeight: " + totalHeight);
        Log.d("ImageScale", "###################################################");
        return matrix;
    }

    /**
     * Uses the same multiplier and translation as getImageScaleMatrix, but the scale is escalaTela
     * alone and the minimum size is the plain screen size.
     */
    private Matrix getImageScaleMatrix_BKP(String caminho) {
        Matrix matrix = new Matrix();
        Log.d("ImageScale", "###################################################");
        Log.d("ImageScale", "caminho: " + caminho);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(caminho, options);
        float imgWidth = options.outWidth;
        float imgHeight = options.outHeight;
        int w = Configuracao.screenWidth;
        int h = Configuracao.screenHeight;
        float multiplicador = 1;
        if (imgWidth > w)
            multiplicador = imgWidth / w;
        if (w > imgWidth)
            multiplicador = w / imgWidth;
        float linha = Configuracao.linhaTela * multiplicador;
        float coluna = Configuracao.colunaTela * multiplicador;

        float moveX = ((Configuracao.screenWidth * (coluna - 1)) * -1);
        float moveY = ((Configuracao.screenHeight * (linha - 1)) * -1);
        float scaleX = Configuracao.escalaTelaX;
        float scaleY = Configuracao.escalaTelaY;

        matrix.setScale(scaleX, scaleY);
        matrix.postTranslate(moveX, moveY);

        float totalWidth = Configuracao.screenWidth * 1;
        float totalHeight = Configuracao.screenHeight * 1;

        //Teste para ajustar a imagem quando estiver usando ImageView
        androidImageView.setMinimumWidth(Math.round(totalWidth));
        androidImageView.setMinimumHeight(Math.round(totalHeight));

        Log.d("ImageScale", "imgWidth: " + imgWidth + " imgHeight:" + imgHeight);
        Log.d("ImageScale", "multiplicador: " + multiplicador);
        Log.d("ImageScale", "linha: " + linha + " coluna:" + coluna);
        Log.d("ImageScale", "moveX: " + moveX + " moveY:" + moveY);
        Log.d("ImageScale", "scaleX: " + scaleX + " scaleY:" + scaleY);
        Log.d("ImageScale", "totalWidth: " + totalWidth + " totalHeight: " + totalHeight);
        Log.d("ImageScale", "###################################################");
        return matrix;
    }

    /**
     * Hides the config button; handlerEscondeBarras runs it after the delay set in the web view's
     * touch listener.
     */
    final Runnable escondeBarras = new Runnable() {
        @Override
        public void run() {
            btConfig.setVisibility(View.GONE);
        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread that builds this view, so
     * escondeBarras runs on that thread.
     */
    final Handler handlerEscondeBarras = new Handler();

    private void adicionarWebView(RelativeLayout.LayoutParams params) {

        webView = new WebView(context);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Cancelling makes the web view refuse any page whose SSL certificate fails
                // validation instead of loading it.
                sslErrorHandler.cancel();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.d("WebChromeClient", "Progresso: " + newProgress);
                // Stays hidden during the first part of a load and shows once progress reaches 10,
                // so an empty page does not flash over the region.
                if (newProgress >= 10)
                    webView.setVisibility(VISIBLE);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // Starts invisible; onProgressChanged makes it visible.
        webView.setVisibility(View.INVISIBLE);
        webView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("adicionarWebView", "entrei aqui");
                btConfig.setVisibility(View.VISIBLE);
                // Removing the pending hide first means each touch restarts the delay, and
                // returning false lets the web view still handle scrolling and clicks.
                handlerEscondeBarras.removeCallbacks(escondeBarras);
                handlerEscondeBarras.postDelayed(escondeBarras, MainActivity.TEMPO_ESCONDER_BARRAS);
                return false;
            }
        });

        //Salvando cache no Sistema de arquivos
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Application cache files go in the public downloads directory.
        webView.getSettings().setAppCachePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        // Default mode only; setWebView and CheckCacheRss overwrite it before pages load.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setBlockNetworkLoads(false);
        // Lets page media autoplay without a tap; the setting exists only from API 17 on, hence
        // the version check.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        // File access stays allowed, but pages loaded from file URLs may not read other files or
        // content from any other origin.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        webView.getSettings().setSupportZoom(false);

        // Transparent so the area behind the region shows until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT);

        addView(webView, params);

    }

    /**
     * The view must not be null. For video or image, it hides the web view, collapses the other
     * media view, shows the chosen one and blanks the page. For the web view it only collapses
     * video and image, leaving visibility to onProgressChanged. Any other view changes nothing.
     */
    public void ativaView(View view) {
        Log.d(TAG, "Ativando view " + view.getLayerType());
        if (view.equals(videoView)) {
            if (webView != null) this.webView.setVisibility(INVISIBLE);
            this.hideView(imageView);
            this.showView(videoView);
            this.clearWebview();

        } else if (view.equals(imageView)) {
            if (webView != null) this.webView.setVisibility(INVISIBLE);
            this.hideView(videoView);
            this.showView(imageView);
            this.clearWebview();

        } else if (view.equals(webView)) {
            this.hideView(videoView);
            this.hideView(imageView);
        }
    }

    /**
     * The web view gets WRAP_CONTENT without a visibility change; video and image get MATCH_PARENT
     * and are made VISIBLE, replacing the RelativeLayout params they were added with.
     */
    public void showView(View view) {

        LinearLayout.LayoutParams param;

        if (view.equals(webView)) {
            param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(param);

        } else {
            param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(param);
            if (view.equals(videoView) || view.equals(imageView)) {
                view.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Video goes GONE and the web view INVISIBLE, while the image view stays VISIBLE and is only
     * collapsed by the zero-width params below.
     */
    public void hideView(View view) {

        LinearLayout.LayoutParams param;
        // A disposed child is already gone.
        if (view == null) return;

        if (view.equals(webView)) {
            webView.setVisibility(View.INVISIBLE);

        }

        if (view.equals(videoView)) {
            videoView.setVisibility(View.GONE);
        }

        // Zero width with full height, so in the horizontal layout the child takes no space.
        param = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        view.setLayoutParams(param);
    }

    /**
     * If the file does not exist nothing changes and the previous content stays on screen; FIT_XY
     * stretches the image to fill the region without keeping its aspect ratio.
     */
    public void setImage(String caminhoImagem) {
        File file = new File(caminhoImagem);
        if (file.exists()) {
            try {
                ativaView(imageView);
                imageView.setImageURI(Uri.parse("file://" + caminhoImagem));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            } catch (Exception e) {
                new ErrorManager(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing file is ignored. Failures while setting up playback are reported by the inner
     * catch; if the outer catch runs while MediaControl.DownloadList is empty, the file at
     * caminhoVideo is deleted.
     */
    public void setVideo(String caminhoVideo) {
        Log.d("carregando video", caminhoVideo);
        try {
            File arquivo = new File(caminhoVideo);
            if (arquivo.exists()) {
                try {
                    if (videoView == null) {
                       adicionarVideoView(defaultParams);
                    }
                    this.ativaView(videoView);
                    // setVideoURI needs a URI, so the local path gets a file scheme.
                    caminhoVideo = "file://" + caminhoVideo;
                    videoView.setVideoURI(Uri.parse(caminhoVideo));
                    videoView.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                    new ErrorManager(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorManager(e);
            if (MediaControl.DownloadList.size() <= 0) {
                File arquivo = new File(caminhoVideo);
                arquivo.delete();
            }
        }
    }

    /**
     * Stops playback before hiding so the texture view does not keep decoding while gone.
     */
    public void hideTextureVideoView() {
        if (textureVideoView != null) {
            textureVideoView.stopPlayback();
            textureVideoView.setVisibility(GONE);
        }
    }

    public void hideAndroidImageView() {
        if (androidImageView != null) {
            androidImageView.setVisibility(GONE);
        }
    }

    /**
     * Repeats carregaRegionView's positioning on this view as a side effect, then returns new
     * MATCH_PARENT params for a child.
     */
    public RelativeLayout.LayoutParams getCustomLayoutParams() {
        //posiciona o objeto na tela de acordo com as configuracoes da regiao
        int regionWidth = (int) (region.getWidth() * MainActivity.constante);
        int regionHeight = (int) (region.getHeight() * MainActivity.constante);
        if (totalRegioes == 1) {
        }
        RelativeLayout.LayoutParams myParams = new RelativeLayout.LayoutParams(regionWidth, regionHeight);
        myParams.setMargins((int) (region.getLeft() * MainActivity.constante), (int) (region.getTop() * MainActivity.constante),
                (int) (region.getRight() * MainActivity.constante), (int) (region.getBottom() * MainActivity.constante));
        this.setGravity(Gravity.CENTER);
        this.setLayoutParams(myParams);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);


        return params;
    }

    /**
     * Loading a blank page stops the current page, including any audio or scripts it runs, when
     * another media type takes over the region.
     */
    public void clearWebview() {
        if (webView == null) return;
        webView.loadUrl("about:blank");
        webView.setVisibility(View.INVISIBLE);
    }

    /**
     * Cache mode depends on isCached: 1 while offline gives LOAD_CACHE_ONLY, so the page comes
     * only from cache; 1 while online, or any other value, gives LOAD_DEFAULT.
     */
    public void setWebView(String caminhoWebPage, int isCached) {
        // The web view is recreated after disposeWebView, as setVideo does for the video view.
        if (webView == null) {
            adicionarWebView(defaultParams);
        }

        cont++;

        Log.d("setWebView", "isCached: " + isCached);
        if (isCached == 1) {
            if (Configuracao.CONECTADO_INTERNET) {
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            } else {
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            }
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        Log.d("PlayerWeb", "URL que veio direto do servidor: " + caminhoWebPage);
        // Undoes percent-encoding from the server, for example "%20" becomes a space.
        String urlDecodificada = Uri.decode(caminhoWebPage);
        Log.d("PlayerWeb", "URL decodificada: " + urlDecodificada);
        String url = urlDecodificada.toString();

        // When the decoded URL contains one of two fixed addresses anywhere, url becomes exactly
        // that address, dropping any query string or surrounding text.
        if (urlDecodificada.contains("http://localhost:9090/html/15")) {
            url = "http://localhost:9090/html/15";
            Log.d("PlayerWeb", "URL alterada manualmente: " + url);
        }
        if (urlDecodificada.contains("http://content.example/noticias/android/loteria/megasena/315x720.html")) {
            url = "http://content.example/noticias/android/loteria/megasena/315x720.html";
            Log.d("PlayerWeb", "URL alterada manualmente: " + url);
        }

        Log.d("PlayerWeb", "Abrindo URL: " + url);
        // Switches the region to the web view before loading, so the new page appears in place of
        // any video or image.
        this.ativaView(webView);
        webView.loadUrl(url);
    }

    /**
     * Needs the web view to exist. When an RSS update is due, no update is running (state 2) and
     * the device is online, the web view cache is cleared; when no update is due, the state is set
     * to 3.
     */
    public void CheckCacheRss() {
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        if (Configuracao.updateCacheRss) {
            Log.d("RSS Cache", "O tempo para atualizar os RSS expirou");
            // 2: RSS ainda em atualizacao
            if (Configuracao.ESTADO_ATUALIZACAO_RSS != 2) {
                if (Util.isConnectedInternet(context)) {
                    Log.d("RSS Cache", "Limpando Cache dos RSS");
                    webView.clearCache(true);
                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }
            } else {
                Log.d("RSS Cache", "O RSS ainda está sendo atualizado");
            }
        } else {
            Log.d("adicionarWebView ", "RSS já atualizado, pegando do cache");
            Configuracao.ESTADO_ATUALIZACAO_RSS = 3;
        }
    }

    /**
     * Returns 1 unless tipo is "video" and a player exists; an exception from the player is
     * printed and also leaves 1.
     */
    public int getPosition() {
        int position = 1;
        try {
            if (tipo != null && mp != null && tipo.equals("video")) {
                position = mp.getCurrentPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return position;
    }

    /**
     * Builds a JSON-shaped string whose values are all quoted strings; margins are cast to int
     * while width and height are not, null fields print as null, and position defaults to 0 here
     * rather than 1 as in getPosition.
     */
    @Override
    public String toString() {
        int position = 0;
        try {
            if (tipo != null && mp != null && tipo.equals("video")) {
                position = mp.getCurrentPosition();
            }
        } catch (Exception e) {
            new ErrorManager(e);
            e.printStackTrace();
        }

        return "{" +
                "\"tipo\":\"" + tipo + "\"" +
                ",\"left\":\"" + (int) (region.getLeft() * MainActivity.constante) + "\"" +
                ",\"right\":\"" + (int) (region.getRight() * MainActivity.constante) + "\"" +
                ",\"top\":\"" + (int) (region.getTop() * MainActivity.constante) + "\"" +
                ",\"bottom\":\"" + (int) (region.getBottom() * MainActivity.constante) + "\"" +
                ",\"width\":\"" + (region.getWidth() * MainActivity.constante) + "\"" +
                ",\"height\":\"" + (region.getHeight() * MainActivity.constante) + "\"" +
                ",\"mediaid\":\"" + getMediaId() + "\"" +
                ",\"uri\":\"" + getUri() + "\"" +
                ",\"position\":\"" + position + "\"" +
                "}";
    }

    /**
     * Captures the web view as a bitmap and encodes it in base64 only for tipo "webpage" with a
     * live web view; any other case returns an empty string.
     */
    public String getRenderedHtmlViewInbase64() {

        String base64ImageString = "";

        if (tipo != null && webView != null && tipo.equals("webpage")) {
            Bitmap bitmap = ScreenshotManager.setViewToBitmapImage(webView);
            base64ImageString = ScreenshotManager.convertBitmapToBase64(bitmap);
        }

        return base64ImageString;
    }

    /**
     * Builds a separate local texture view that plays a fixed file through getVideoScaleMatrix and
     * starts it at once; the textureVideoView field is not changed.
     */
    public void simulateTextureVideoView() {

        String video_path = "/storage/emulated/0/medias/kEQGvlrg3UtxRtDmEDXGMfCHTmCdbW9G1VMSoi8Z.mp4";
        CustomTextureVideoView videoView = new CustomTextureVideoView(context);
        videoView.setVideoPath(video_path);
        videoView.setMatrix(getVideoScaleMatrix());
        this.addView(videoView);
        videoView.start();
    }

    /**
     * Configures a local ImageView with MATRIX scaling, the screen size as minimum size and
     * scaleMatrix as its image matrix; the androidImageView field is not changed.
     */
    public void simulateImageView() {

        String image_path = "/storage/emulated/0/medias/3ZQnOR0zBo5uejlzCvhHqs0bMoIb46x6clekVnqa.jpeg";
        ImageView androidImageView = new ImageView(context);
        androidImageView.setImageURI(Uri.parse("file://" + image_path));
        androidImageView.setScaleType(ImageView.ScaleType.MATRIX);
        androidImageView.setMinimumWidth(Configuracao.screenWidth);
        androidImageView.setMinimumHeight(Configuracao.screenHeight);
        androidImageView.setBackgroundColor(Color.BLACK);
        androidImageView.setImageMatrix(scaleMatrix);
        androidImageView.setVisibility(View.VISIBLE);

    }

    /**
     * All three children must be present, so this must run before any dispose method.
     */
    public void stopAll() {
        imageView.setVisibility(GONE);
        webView.setVisibility(GONE);
        videoView.stopPlayback();
        videoView.setVisibility(GONE);
    }

    /**
     * Stops and suspends the video, releases the stored player and removes the view; both fields
     * are nulled even after an exception, so the next setVideo builds a new view.
     */
    public void disposeVideoView() {
        try {
            if (videoView != null) {
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
                videoView.clearAnimation();
                videoView.destroyDrawingCache();
                videoView.suspend();
                videoView.removeCallbacks(null);
                if (mp != null) {
                    mp.release();
                }
                this.removeView(videoView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        videoView = null;
        mp = null;
    }

    /**
     * Clears the image view's animation, drawing cache and callbacks before removing it; the field
     * is nulled even if that throws.
     */
    public void disposeImageView() {

        try {
            if (imageView != null) {
                imageView.clearAnimation();
                imageView.destroyDrawingCache();
                imageView.removeCallbacks(null);
                this.removeView(imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        imageView = null;

    }

    /**
     * The web view is removed from the layout before destroy, which WebView expects, and the field
     * is nulled so setWebView builds a new one.
     */
    public void disposeWebView() {
        if (webView != null) {
            this.removeView(webView);
            webView.destroyDrawingCache();
            webView.clearAnimation();
            webView.clearHistory();
            webView.removeAllViews();
            webView.removeCallbacks(null);
            webView.destroy();
        }
        webView = null;
    }

}
