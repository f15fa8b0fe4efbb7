/*
 * Keeps a signage player's schedule and media in step with the server, all through static fields
 * shared by every caller. Scheduled layouts arrive as JSON entries holding XML; each is parsed
 * into a Layout and tested against its date range, weekdays and hours. checkMediaFiles turns the
 * layout list into a deduplicated media list, queues missing or wrong-sized image and video files,
 * prunes old unused files, and reports the queue to the server. Web page media marked as cached
 * are collected into rssListGeral. cacheAllHtml then loads them one at a time in WebViews so the
 * pages land in the cache. checkMediaFiles stores the Context that the video check, WebView
 * creation and the refresh timestamp need, so it must run first.
 */
package br.com.landania.player.Control;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.landania.player.Control.Util.ErrorManager;
import br.com.landania.player.Control.Util.JSONUtils;
import br.com.landania.player.Control.Util.Util;
import br.com.landania.player.Model.Layout;
import br.com.landania.player.Model.Media;
import br.com.landania.player.Model.Region;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.stanfy.gsonxml.GsonXml;
import com.stanfy.gsonxml.GsonXmlBuilder;
import com.stanfy.gsonxml.XmlParserCreator;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MediaControl {

    public static String TAG = "MediaControl";

    /**
     * Built once when the class is initialised, so a later change to Configuracao.serverAddress
     * does not reach this value.
     */
    public static String ServerMediaFolder = Configuracao.serverAddress + "/midias";

    /**
     * checkMediaFiles replaces this list on every call with a non-null layout list;
     * midiaEstaSendoBaixada reads it.
     */
    public static ArrayList<Media> DownloadList = new ArrayList<>();
    public static ArrayList<Media> downloadsComErro = new ArrayList<>();
    /**
     * Images and videos that passed the folder check; apagaMidiasNaoUtilizadasNoArmazenamento
     * keeps any file whose name matches one of their uris.
     */
    public static ArrayList<Media> localMediaList = new ArrayList<>();
    /**
     * One entry per media id across all layouts, first occurrence kept.
     */
    public static ArrayList<Media> listaUnicaMidias = new ArrayList<>();
    /**
     * Both stay null until assigned; checkLayouts and getLayoutById treat a null layoutList as
     * having no layouts.
     */
    public static ArrayList<Layout> layoutList, layoutsValidos;
    public static Layout layout = null;
    /**
     * LoadAgendamentos only ever sets possuiAgendamentosValidos to true, while checkLayouts
     * recomputes it from scratch.
     */
    public static boolean reiniciarReproducao = false, possuiAgendamentosValidos = false;
    public static boolean baixandoMidias = false, enviandoRelatorios = false;
    /**
     * The two indices hold -1 when no layout is active; checkLayouts fills them.
     */
    public static int indiceProximoAgendamentoValido = -1;
    public static int indiceUltimoAgendamentoValido = -1;
    public static int totalAgendamentosValidos = 0;
    /**
     * Assigned by checkMediaFiles and needed later by videoFileIsValid, by WebView creation and by
     * the RSS timestamp reads and writes.
     */
    public static Context context;
    public static final String mediaFolder = "medias";
    /**
     * Same path as mediaPath below; getLocalMediaFileList lists this folder.
     */
    public static String absolutePathMediaFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + mediaFolder;

    public static WebView webView;
    public static boolean baixandoRSS = false;
    /**
     * Position in rssListGeral of the page being cached, reset to 0 by cacheAllHtml.
     */
    public static int rssIndex = 0;
    /**
     * rssListGeral stays null until checkMediaFiles creates it.
     */
    public static ArrayList<Media> rssListGeral, rssListBaixar = new ArrayList<Media>(), rssListBaixado = new ArrayList<Media>();
    /**
     * When set, cacheAllHtml clears the WebView cache before the chain starts.
     */
    public static boolean limparCacheRss = false;
    public static boolean agendamentoMudou = false;
    public static int indexLayoutAtual = 0;

    /**
     * Parses one layout XML string with GsonXml. Repeated sibling elements with the same name map
     * to list fields because of setSameNameLists(true). Any parse exception goes to ErrorManager,
     * and null is returned.
     */
    public static Layout LoadLayout(String xml) {
        Log.d(TAG, "Carregando XML: " + xml);
        XmlParserCreator parserCreator = new XmlParserCreator() {
            @Override
            public XmlPullParser createParser() {
                // If the pull parser factory throws, the stack trace is printed and null is handed
                // to GsonXml.
                XmlPullParser xmlPullParser = null;
                try {
                    xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return xmlPullParser;
            }
        };

        // configure the builder
        GsonXml gsonXml = new GsonXmlBuilder()
                .setXmlParserCreator(parserCreator)
                .setSameNameLists(true)
                .create();

        // parse XML
        Layout layoutPreenchido = null;
        try {
            Log.d(TAG, xml);
            layoutPreenchido = gsonXml.fromXml(xml, Layout.class);
        } catch (Exception e) {
            new ErrorManager(e);
        }
        return layoutPreenchido;
    }


    /**
     * Reads the "agendamento" array through JSONUtils and parses each entry's "xml" field into a
     * Layout. It returns null when the array is absent or when any step throws. For example, an
     * entry without an "xml" key makes get throw a JSONException, which discards even the layouts
     * already parsed.
     */
    public static ArrayList<Layout> LoadAgendamentos(String jsonString) {
        Log.d(TAG, "LoadAgendamentos: " + jsonString);

        ArrayList<Layout> ListaLayout = null;
        try {
            JSONArray jsnarrAgendamento = JSONUtils.JsonStringToArray(jsonString, "agendamento");
            if (jsnarrAgendamento != null) {
                int agendamentosLength = jsnarrAgendamento.length();
                ListaLayout = new ArrayList<>();
                for (int i = 0; i < agendamentosLength; i++) {

                    JSONObject jsonObject = jsnarrAgendamento.getJSONObject(i);
                    String xml = jsonObject.get("xml").toString();
                    Layout layoutFinal = LoadLayout(xml);
                    // An entry whose XML does not parse is left out; the others stay.
                    if (layoutFinal == null) continue;

                    //analisando se este layout deve ser reproduzido
                    ListaLayout.add(layoutFinal);
                    // The layout was already added above, whether or not it plays now; this check
                    // only raises the shared flag.
                    if (agendamentoDeveTocarAgora(layoutFinal)) {
                        possuiAgendamentosValidos = true;
                    }
                }
            }

        } catch (Exception e) {
            new ErrorManager(e);
            ListaLayout = null;
        }

        return ListaLayout;
    }

    /**
     * Serialises the list with Gson, sending "[]" for null, and posts it with the display id to
     * mws.php?listamidias. The post is asynchronous, so the method returns before any reply, and
     * the reply is only logged.
     */
    public static void enviarDownloadList(final ArrayList<Media> paramDownloadList) {
        try {
            String json = "[]";
            Gson gson = new Gson();
            if (paramDownloadList != null) {
                json = gson.toJson(paramDownloadList, new TypeToken<ArrayList<Media>>() {
                }.getType());
            }
            Log.d(TAG, "Lista de midias a ser enviada: " + json);

            RequestParams params = new RequestParams();
            params.add("displayid", "" + Configuracao.displayId);
            params.add("DownloadList", json);

            String url = Configuracao.serverAddress + "/mws.php?listamidias";

            Log.d(TAG, url);

            TextHttpResponseHandler asyncHttpResponseHandler = new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String retorno, Throwable throwable) {
                    Log.d(TAG, "Falha ao enviar lista de mídias " + retorno);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String retorno) {
                    Log.d(TAG, "Sucesso: " + retorno);
                }
            };

            // AsyncHttpClient returns at once, and the handler runs when the response arrives.
            AsyncHttpClient clientRequest = new AsyncHttpClient();
            clientRequest.post(url, params, asyncHttpResponseHandler);
        } catch (Exception e) {
            new ErrorManager(e);
            e.printStackTrace();
        }
    }

    /**
     * Reports one downloaded media id with the display id to mws.php?midiabaixada. SyncHttpClient
     * blocks the calling thread until the reply, so callers must not be on the main thread.
     */
    public static void Downloaded(String mediaId) {
        try {
            RequestParams params = new RequestParams("mediaid", mediaId);
            Log.d(TAG, "displayid: " + Configuracao.displayId);
            params.add("displayid", "" + Configuracao.displayId);
            String url = Configuracao.serverAddress + "/mws.php?midiabaixada";

            Log.d(TAG, "Enviando informações da midia baixada: " + url);

            TextHttpResponseHandler asyncHttpResponseHandler = new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String retorno, Throwable throwable) {
                    Log.d(TAG, "Erro ao enviar midia baixada" + retorno);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String retorno) {
                    Log.d(TAG, "Sucesso: " + retorno);
                }
            };

            SyncHttpClient clientRequest = new SyncHttpClient();
            clientRequest.post(url, params, asyncHttpResponseHandler);
        } catch (Exception e) {
            new ErrorManager(e);
            e.printStackTrace();
        }
    }

    /**
     * Package-private copy of the same media folder path used by deleteMidias.
     */
    static String mediaPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MediaControl.mediaFolder;

    /**
     * Removes the whole media folder, the folder itself included, not only its contents.
     */
    public static void deleteMidias() {
        Log.d(TAG,"deletando em"+MediaControl.mediaPath);
        File mediaFolder = new File(MediaControl.mediaPath);
        deleteRecursive(mediaFolder);
    }

    /**
     * Children are deleted first because File.delete fails on a directory that is not empty. Its
     * return value is ignored, so a failed deletion is silent.
     */
    static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Walks layouts, then regions, then media, and keeps the first media seen for each id in
     * encounter order, skipping regions with no media array. For example, layout A with ids 1,2
     * and layout B with ids 2,3 give [1,2,3].
     */
    public static ArrayList<Media> getListaUnicaMidias(ArrayList<Layout> layoutList){
        ArrayList<Media> mediaList = new ArrayList<>();
        for (Layout layout : layoutList) {
            for (Region region : layout.getRegion()) {
                Media[] mediasDaRegion = region.getMedia();
                if (mediasDaRegion != null) {
                    for (Media media : mediasDaRegion) {
                        Log.d(TAG, "checkMediaFiles " + media.getOptions().getUri());
                        if (!midiaEstaNaLista(media,mediaList)) {
                            mediaList.add(media);
                        }else{
                            Log.d(TAG, "A midia já esta na lista " + media.getOptions().getUri());
                        }
                    }
                }
            }
        }
        return mediaList;
    }

    /**
     * A null layout list only reports an empty download list. Otherwise it rebuilds the download,
     * local and RSS lists from the unique media. Webpage media go to rssListGeral only when
     * isCached() is 1. Video and image media are checked on disk, and any other type is ignored.
     */
    public static void checkMediaFiles(ArrayList<Layout> layoutList, Context context) {
        MediaControl.context = context;
        if (layoutList == null) {
            enviarDownloadList(null);
        } else {
            DownloadList = new ArrayList<>();
            rssListGeral = new ArrayList<>();
            localMediaList = new ArrayList<>();
            // Rebuilt on every call, so media from layouts no longer scheduled drop out.
            listaUnicaMidias = getListaUnicaMidias(layoutList);

            File mediasFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + mediaFolder);
            if (!mediasFolder.exists()) {
                mediasFolder.mkdirs();
            }

            Log.d(TAG, "checkMediaFiles Total de midias " + listaUnicaMidias.size());
            // With no media at all, neither pruning nor the server report happens.
            if (!listaUnicaMidias.isEmpty()) {
                String caminho;

                //Analisando todas as midias
                for (Media media : listaUnicaMidias) {
                    Log.d(TAG, "checkMediaFiles " + media.getOptions().getUri());

                    if (!media.getType().equals("webpage")) {
                        // The uri comes from the layout XML, so the joined path may leave the
                        // media folder; the check below guards against that.
                        caminho = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + mediaFolder + "/" + media.getOptions().getUri();

                        if (media.getType().equals("video") || media.getType().equals("image")) {

                            File arquivoLocal = new File(caminho);
                            // Media whose path resolves outside the folder are neither kept in
                            // localMediaList nor queued for download.
                            if (!caminhoDentroDaPasta(mediasFolder, arquivoLocal)) {
                                Log.d(TAG, "checkMediaFiles caminho fora da pasta de midias ignorado: " + media.getOptions().getUri());
                                continue;
                            }
                            localMediaList.add(media);

                            //Removendo o arquivo se ele estiver corrompido
                            if (arquivoLocal.exists() && media.getFilesize() > 0) {
                                // For example, an expected size of 1048576 with 524288 bytes on
                                // disk makes the file get deleted and queued for a fresh download.
                                if (arquivoLocal.length() != media.getFilesize()) {
                                    Log.d(TAG, "checkMediaFiles  A midia " + media.getId() + " não tem o mesmo tamanho: " +
                                            arquivoLocal.length() + ", tamanho esperado: " + media.getFilesize());
                                    Log.d(TAG, "checkMediaFiles Apagando o arquivo " + arquivoLocal.getAbsolutePath());
                                    arquivoLocal.delete();
                                    DownloadList.add(media);
                                } else {
                                    Log.d(TAG, "checkMediaFiles O vídeo " + arquivoLocal.getAbsolutePath() + " é valido");
                                }
                            }

                            // After a size mismatch the file is gone, so this branch runs again;
                            // the id scan below keeps the media from being queued twice.
                            if (!arquivoLocal.exists()) {
                                String downloadURL = media.getOptions().getDownloadURL();
                                media.getOptions().setDownloadURL(downloadURL);

                                boolean existe = false;
                                for (Media mediaD : DownloadList) {
                                    if (mediaD.getId().equals(media.getId())) {
                                        existe = true;
                                    }
                                }
                                if (!existe) {
                                    Log.d(TAG, "checkMediaFiles adicionando midia na lista de downloads " + media.getOptions().getUri());
                                    DownloadList.add(media);
                                }
                            }

                        }
                    } else {
                        //RSS
                        if (media.isCached() == 1) {
                            rssListGeral.add(media);
                        }
                    }
                }

                // Runs only after localMediaList is complete, so every file still in use is
                // protected from deletion.
                apagaMidiasNaoUtilizadasNoArmazenamento();
                enviarDownloadList(DownloadList);
            }
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the comparison. The added
     * separator stops a sibling such as /x/medias2/a from passing as inside /x/medias/. An
     * IOException counts as outside.
     */
    private static boolean caminhoDentroDaPasta(File pasta, File arquivo) {
        try {
            String base = pasta.getCanonicalPath() + File.separator;
            return arquivo.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Scans the whole list without stopping, so with duplicate ids the last match wins. It returns
     * null when nothing matches or layoutList is null.
     */
    public static Layout getLayoutById(String layoutId) {
        Layout retorno = null;
        if (layoutList != null) {
            for (Layout l : layoutList) {
                if (l.getLayoutid().equals(layoutId)) {
                    retorno = l;
                }
            }
        }
        return retorno;
    }

    /**
     * Returns true only when context is set and the metadata reports a video track as "yes". Any
     * exception while reading the file yields false.
     */
    public static boolean videoFileIsValid(File mediaFile) {
        boolean retorno = false;
        if (context != null) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context, Uri.fromFile(mediaFile));
                String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                retorno = "yes".equals(hasVideo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return retorno;
    }

    /**
     * True when an entry with the same id is in DownloadList; the loop does not stop early, but
     * the result is the same.
     */
    public static boolean midiaEstaSendoBaixada(Media media) {

        boolean retorno = false;
        if (DownloadList != null) {
            for (Media mediaD : DownloadList) {
                if (mediaD.getId().equals(media.getId())) {
                    retorno = true;
                }
            }
        } else {
            retorno = false;
        }

        return retorno;
    }

    /**
     * Stops at the first id match; a null list counts as not containing the media.
     */
    public static boolean midiaEstaNaLista(Media media, ArrayList<Media> mediaList) {
        boolean retorno = false;
        if (mediaList != null) {
            for (Media mediaLoop : mediaList) {
                if (mediaLoop.getId().equals(media.getId())) {
                    retorno = true;
                    break;
                }
            }
        } else {
            retorno = false;
        }

        return retorno;
    }

    /**
     * Recomputes all the schedule flags from scratch. For example, layouts [off, on, off, on] give
     * a first index of 1, a last index of 3 and a total of 2.
     */
    public static void checkLayouts() {
        possuiAgendamentosValidos = false;
        int qtdAgendamentosValidos = 0;
        indiceProximoAgendamentoValido = -1;
        indiceUltimoAgendamentoValido = -1;
        if (layoutList != null) {
            int indice = 0;
            for (Layout l : layoutList) {
                if (agendamentoDeveTocarAgora(l)) {
                    possuiAgendamentosValidos = true;
                    qtdAgendamentosValidos++;
                    if(indiceProximoAgendamentoValido == -1){
                        indiceProximoAgendamentoValido = indice;
                    }
                    indiceUltimoAgendamentoValido = indice;
                }
                indice++;
            }
        }
        MediaControl.totalAgendamentosValidos = qtdAgendamentosValidos;
    }

    /**
     * Returns 0 when no layout is active, which looks the same as index 0 being active;
     * possuiAgendamentosValidos or totalAgendamentosValidos tells the two apart.
     */
    public static int getFirstValidLayoutIndex(){
        int indice = 0;
        if(indiceProximoAgendamentoValido > -1){
            indice = indiceProximoAgendamentoValido;
        }
        return indice;
    }

    /**
     * Returns 0 when no layout is active, as getFirstValidLayoutIndex does.
     */
    public static int getLastValidLayoutIndex(){
        int indice = 0;
        if(indiceUltimoAgendamentoValido > -1){
            indice = indiceUltimoAgendamentoValido;
        }
        return indice;
    }

    /**
     * A layout plays only when the date range, the weekday list and the hour range all match the
     * current time. The hour range is checked only after the first two pass, so its log line
     * appears only then.
     */
    public static boolean agendamentoDeveTocarAgora(Layout l) {
        boolean podeExibir = false;

        //teste do intervalo de data de exibição
        String dataIni = l.getDataInicial();
        String dataFin = l.getDataFinal();
        boolean rangeDatas = Util.checkDataInterval(dataIni, dataFin);
        Log.d("checkData: ", (rangeDatas ? "Layout " + l.getLayoutid() +
                " Data Inicial: " + dataIni + " Data Final: " + dataFin + " dentro da data de exibição " : "Layout " + l.getLayoutid() + " Data Inicial: " + dataIni + " Data Final: " + dataFin + " fora da data de exibição "));

        //teste do intervalo de dia da semana
        String diasPermitidos = l.getDiasSemana();
        boolean rangeDatasPermitido = false;
        rangeDatasPermitido = Util.checkDayOfWeekInterval(diasPermitidos);
        Log.d("checkData: ", (rangeDatasPermitido ? "Layout " + l.getLayoutid() + " Dias Semana: " + diasPermitidos + " pode ser exibida " : "Layout " + l.getLayoutid() + " Dias Semana: " + diasPermitidos + " NÃO pode ser exibida "));

        if (rangeDatas && rangeDatasPermitido) {
            //teste do intervalo de hora de exibição
            String horaIni = l.getHoraInicial();
            String horaFin = l.getHoraFinal();
            boolean rangeHoras = Util.checkHourAndMinutesInterval(horaIni, horaFin);
            Log.d("checkData: ", (rangeHoras ? "Layout " + l.getLayoutid() + " Hora Inicial: " + horaIni + " Hora Final: " + horaFin + " dentro das horas de exibição " : "Layout " + l.getLayoutid() + " Hora Inicial: " + horaIni + " Hora Final: " + horaFin + " fora das horas de exibição "));

            podeExibir = rangeHoras;
        }

        return podeExibir;
    }

    /**
     * Deletes entries in the media folder whose names match no uri in localMediaList and that were
     * last modified at least Configuracao.diasParaApagarAsMidiasNaoUtilizadas whole days ago. Any
     * exception stops the scan for the files that remain.
     */
    public static void apagaMidiasNaoUtilizadasNoArmazenamento() {
        try {
            // Both timestamps are in seconds, so their difference divided by 86400 is whole days.
            Long timestampAtual = System.currentTimeMillis() / 1000;
            ArrayList<File> arquivosNoArmazenamento = getLocalMediaFileList();
            for (File arquivoLocal : arquivosNoArmazenamento) {
                Log.d("FileDelete", "Verificando se o arquivo está na lista " + arquivoLocal.getName());

                boolean arquivoEstaNaLista = arquivoLocalEstaNaListaDeMidias(arquivoLocal, localMediaList);
                //caso ele nao esteja na lista, ele verifica ha quantos dias o arquivo foi modificado
                if (!arquivoEstaNaLista) {
                    long timesTampModificacao = arquivoLocal.lastModified() / 1000;
                    Log.d("FileDelete", "timesTampModificacao: " + timesTampModificacao);

                    // Integer division truncates. With a limit of 7, a file modified 8.5 days ago
                    // gives 8 and is deleted, while one modified 6.9 days ago gives 6 and is kept.
                    long diferencaDias = (timestampAtual - timesTampModificacao) / (60 * 60 * 24);
                    Log.d("FileDelete", "diferencaDias: " + diferencaDias);
                    if (diferencaDias >= Configuracao.diasParaApagarAsMidiasNaoUtilizadas) {//caso o arquivo não esteja na programacao e já tenha sido modificado a mais de Configuracao.diasParaApagarAsMidiasNaoUtilizadas - entao ele será apagado
                        Log.d("FileDelete", "Apagando o arquivo pois não está na programacao: " + arquivoLocal.getName() + " Modificado a " + diferencaDias + " dias");
                        arquivoLocal.delete();
                    }
                    // caso ele tenha sido modificado a menos que Configuracao.diasParaApagarAsMidiasNaoUtilizadas entao ele será mantido
                }
            }
        } catch (Exception ex) {
            new ErrorManager(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Lists only the direct entries of the media folder, directories included, without recursion.
     */
    public static ArrayList<File> getLocalMediaFileList() {
        ArrayList<File> retorno = new ArrayList<>();
        String path = MediaControl.absolutePathMediaFolder;

        Log.d("getLocalMediaFileList", "Path: " + path);
        File directory = new File(path);
        File[] files = directory.listFiles();
        Log.d("getLocalMediaFileList", "Total: " + files.length);
        for (int i = 0; i < files.length; i++) {
            Log.d("getLocalMediaFileList", "FileName:" + files[i].getName());
            retorno.add(files[i]);
        }

        return retorno;
    }

    /**
     * Exact, case-sensitive comparison of each media uri against the bare file name.
     */
    public static boolean arquivoLocalEstaNaListaDeMidias(File arquivoLocal, ArrayList<Media> mediaList) {
        for (Media media : mediaList) {
            String nomeArquivoMidia = media.getOptions().getUri();
            if (nomeArquivoMidia.equals(arquivoLocal.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a new caching chain from the first page only when none is running and the device is
     * online. It clears the cache first when limparCacheRss is set.
     */
    public static void cacheAllHtml() {

        if (baixandoRSS == false && Configuracao.CONECTADO_INTERNET == true) {
            rssIndex = 0;
            if (limparCacheRss) {
                limpaCacheDosRSS();
            }
            loadNextHtmlToCache();
        }

    }

    /**
     * True only when more than Configuracao.INTERVALO_ATUALIZAR_RSS has passed since the stored
     * update time, in whatever unit the two timestamps share. For example, with an interval of
     * 3600, a gap of 3600 gives false and 3601 gives true.
     */
    public static boolean tempoAtualizarRSSVenceu() {

        long timestampAtual = Util.getCurrentTimestamp();
        long timestampUltimaAtualizacaoRss = Configuracao.getLastRssUpdate(context);

        long diferencaEntreUltimaAtualizacao = timestampAtual - timestampUltimaAtualizacaoRss;

        Log.d("RSS", "diferencaEntreUltimaAtualizacao: " + diferencaEntreUltimaAtualizacao);

        if (diferencaEntreUltimaAtualizacao > Configuracao.INTERVALO_ATUALIZAR_RSS) {
            return true;//tempo de atualizar os RSS venceu!
        } else {
            return false;
        }
    }

    /**
     * Called by loadNextHtmlToCache when the chain passes the last page, which restarts the
     * refresh interval.
     */
    public static void atualizaDataDeAtualizacaoRSS() {

        Configuracao.setLastRssUpdate(context, Util.getCurrentTimestamp());

    }

    /**
     * WebView's cache belongs to the whole application, so clearing it through a fresh instance
     * empties it for every WebView. It needs context to be set.
     */
    public static void limpaCacheDosRSS() {
        webView = new WebView(context);
        webView.clearCache(true);
    }

    /**
     * When online and the interval has expired, this clears the cache and asks for a new chain. If
     * a chain is already running, cacheAllHtml starts nothing, so only the clearing happens.
     */
    public static void atualizaRssSeEstiverDesatualizado() {

        Log.d("loadHtmlToCache", "CONECTADO_INTERNET: " + Configuracao.CONECTADO_INTERNET);
        if (Configuracao.CONECTADO_INTERNET == true) {

            if (tempoAtualizarRSSVenceu() == true) {
                limpaCacheDosRSS();
                cacheAllHtml();
            }

        }

    }

    /**
     * Loads rssListGeral[rssIndex] in a new WebView. When the page finishes, the callback advances
     * the index and calls this method again. Past the end it clears baixandoRSS and records the
     * update time; an empty list finishes at once.
     */
    public static void loadNextHtmlToCache() {
        if (rssIndex >= rssListGeral.size()) {
            baixandoRSS = false;
            atualizaDataDeAtualizacaoRSS();
        } else {
            Media media = rssListGeral.get(rssIndex); //itera os rss
            webView = new WebView(context);
            webView.setWebViewClient(new WebViewClient() {
                // A page can finish more than once (redirects, frames); only the first moves on.
                boolean terminou = false;

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // baixandoRSS turns true only once a page starts loading, and is cleared only
                    // when the chain passes the end.
                    baixandoRSS = true;
                    Log.d("loadHtmlToCache", "onPageStarted: " + url);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(final WebView view, final String url) {
                    Log.d("loadHtmlToCache", "onPageFinished: " + url);
                    super.onPageFinished(view, url);
                    if (terminou) return;
                    terminou = true;
                    // The page is cached; its web view is released once this callback returns.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            view.destroy();
                        }
                    });

                    // The next page is requested from inside this callback, which keeps the pages
                    // strictly one after another.
                    rssIndex++;
                    loadNextHtmlToCache();
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Cancelling refuses to load a page whose certificate fails validation.
                    handler.cancel();
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {


                @Override
                public void onProgressChanged(WebView view, int newProgress) {

                    Log.d("loadHtmlToCache", "Progresso: " + newProgress);
                }
            });

            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);

            // The application cache is stored in the public Downloads directory.
            webView.getSettings().setAppCachePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            // LOAD_DEFAULT serves a cached copy while it is valid and otherwise fetches from the
            // network.
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBlockNetworkImage(false);
            webView.getSettings().setBlockNetworkLoads(false);

            // This setting exists only from API 17 on, so the guard skips it on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            webView.getSettings().setSupportZoom(false);
            // The count is one-based; for example, index 0 of 3 pages shows "1 de 3".
            Util.showToast(context, "Baixando RSS " + (rssIndex + 1) + " de " + rssListGeral.size());
            // For webpage media the uri is the address loaded, not a file name.
            webView.loadUrl(media.getOptions().getUri());
        }
    }

}
