// Stand-in of the player's users server and manager server, for running and testing the app here.
// It answers from the files of its data folder and from what it receives; it records every request
// under <dataDir>/recebido/. Usage: java standin.StandInServer <port> <dataDir>
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import fi.iki.elonen.NanoHTTPD;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class StandInServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String JSON = "application/json; charset=utf-8";

    private final int requestedPort;
    private final File dataDir;
    private final File recebido;
    private Http http;
    private Ws ws;

    public StandInServer(int port, File dataDir) {
        this.requestedPort = port;
        this.dataDir = dataDir;
        this.recebido = new File(dataDir, "recebido");
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: StandInServer <port> <dataDir>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("stand-in server on " + server.getAddress());
        new CountDownLatch(1).await();
    }

    /** Starts HTTP on 127.0.0.1:port and the websocket server on port+1 (any free port when port is 0). */
    public void start() throws IOException {
        recebido.mkdirs();
        http = new Http(requestedPort);
        http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        ws = new Ws(requestedPort == 0 ? 0 : requestedPort + 1);
        ws.setReuseAddr(true);
        ws.start();
        try {
            if (!ws.started.await(10, TimeUnit.SECONDS) || ws.failure != null) {
                http.stop();
                throw new IOException("websocket server did not start", ws.failure);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        if (http != null) http.stop();
        if (ws != null) {
            try {
                ws.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public int getPort() {
        return http.getListeningPort();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + getPort();
    }

    public String getWebsocketUrl() {
        return "ws://127.0.0.1:" + ws.getPort();
    }

    /** Closes every open websocket connection, so a test can check that the app reconnects. */
    public void dropWebsocketConnections() {
        for (WebSocket c : new ArrayList<>(ws.getConnections())) c.close(1001, "stand-in dropped the connection");
    }

    // ---------------------------------------------------------------- HTTP

    private class Http extends NanoHTTPD {
        Http(int port) {
            super("127.0.0.1", port);
        }

        @Override
        public Response serve(IHTTPSession s) {
            try {
                return handle(s);
            } catch (Exception e) {
                e.printStackTrace();
                return json(Response.Status.INTERNAL_ERROR, reply(false, "Erro: " + e));
            }
        }
    }

    private NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession s) throws Exception {
        String uri = s.getUri();
        String query = s.getQueryParameterString() == null ? "" : s.getQueryParameterString();
        String action = query.split("&", 2)[0].split("=", 2)[0];
        List<String> queryKeys = new ArrayList<>();
        for (String t : query.split("&")) queryKeys.add(t.split("=", 2)[0]);
        Map<String, String> files = new HashMap<>();
        if (s.getMethod() == NanoHTTPD.Method.POST || s.getMethod() == NanoHTTPD.Method.PUT) s.parseBody(files);
        Map<String, String> f = new TreeMap<>();
        for (Map.Entry<String, List<String>> e : s.getParameters().entrySet()) {
            String v = e.getValue().isEmpty() || e.getValue().get(0) == null ? "" : e.getValue().get(0);
            f.put(e.getKey(), v);
        }
        // A multipart part without a file name is a plain field, even when it has a Content-Type.
        for (String key : new ArrayList<>(files.keySet())) {
            if (f.getOrDefault(key, "").isEmpty()) f.put(key, read(new File(files.remove(key))));
        }

        StringBuilder line = new StringBuilder(s.getMethod() + " " + uri);
        if (!query.isEmpty()) line.append('?').append(query.replaceAll("(^|&)senha=[^&]*", "$1senha=***"));
        for (Map.Entry<String, String> e : f.entrySet()) {
            if (queryKeys.contains(e.getKey())) continue;
            String v = e.getKey().equals("senha") ? "***" : e.getValue().replace('\n', ' ');
            if (action.equals("visualizartela") && !e.getKey().equals("displayid") && !e.getKey().equals("layoutid"))
                v = "<" + e.getValue().length() + " chars>";
            line.append(' ').append(e.getKey()).append('=').append(v);
        }
        append(new File(recebido, "requests.log"), line.toString());

        if (uri.startsWith("/midias/")) return file(new File(dataDir, "midias"), uri.substring(8), null);
        if (uri.startsWith("/paginas/")) return file(new File(dataDir, "paginas"), uri.substring(9), "text/html; charset=utf-8");
        if (uri.equals("/apk/player.apk")) return file(new File(dataDir, "apk"), "player.apk", "application/vnd.android.package-archive");
        if (uri.equals("/entrar/ws.php") && action.equals("getManagerAddress")) {
            boolean known = load("usuarios.properties").containsKey(f.getOrDefault("login", ""));
            return ok(known ? reply(true, getAddress()) : reply(false, "Usuário não encontrado"));
        }
        if (!uri.equals("/mws.php")) return notFound();
        switch (action) {
            case "entrar": return ok(entrar(f));
            case "deslogar": {
                synchronized (this) {
                    Properties p = load("players.properties");
                    p.setProperty("removido." + f.getOrDefault("displayid", ""), "1");
                    save(p);
                }
                return ok(reply(true, "Player removido"));
            }
            case "agendamento": return ok(agendamento(f.getOrDefault("displayid", "")));
            case "listamidias": case "midiabaixada": case "logerro": return ok(reply(true, "OK"));
            case "filelogerro": case "relatorio": {
                File dir = new File(recebido, action);
                dir.mkdirs();
                String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
                for (Map.Entry<String, String> e : files.entrySet()) {
                    String name = new File(f.getOrDefault(e.getKey(), e.getKey())).getName();
                    if (name.isEmpty() || name.equals("..")) name = e.getKey();
                    Files.copy(new File(e.getValue()).toPath(), new File(dir, stamp + "-" + name).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                return ok(reply(true, files.isEmpty() ? "Nenhum arquivo recebido" : "Arquivo recebido"));
            }
            case "atualizacao": {
                File apk = new File(dataDir, "apk/player.apk");
                File versao = new File(dataDir, "apk/versao.txt");
                long available = versao.isFile() ? parseLong(read(versao).trim(), -1) : -1;
                if (apk.isFile() && available > parseLong(f.getOrDefault("clientcode", ""), 0))
                    return ok(reply(true, getAddress() + "/apk/player.apk"));
                return ok(reply(false, "Sem atualização"));
            }
            case "visualizartela": {
                JsonObject tela = new JsonObject();
                for (Map.Entry<String, String> e : f.entrySet()) {
                    if (queryKeys.contains(e.getKey())) continue;
                    String v = e.getValue().trim();
                    try {
                        if (v.startsWith("{") || v.startsWith("[")) tela.add(e.getKey(), JsonParser.parseString(v));
                        else tela.addProperty(e.getKey(), e.getValue());
                    } catch (RuntimeException bad) {
                        tela.addProperty(e.getKey(), e.getValue());
                    }
                }
                // Written aside and moved in, so that a reader never sees half a file.
                File part = new File(recebido, "tela.json.part");
                Files.write(part.toPath(), new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create().toJson(tela)
                        .getBytes(StandardCharsets.UTF_8));
                Files.move(part.toPath(), new File(recebido, "tela.json").toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                Map<String, Object> r = reply(true, "Tela recebida");
                r.put("screenshot", setting("screenshot", "false").equals("true"));
                return ok(r);
            }
            default: return notFound();
        }
    }

    private synchronized Map<String, Object> entrar(Map<String, String> f) throws IOException {
        String email = f.getOrDefault("email", "");
        String senha = load("usuarios.properties").getProperty(email);
        if (email.isEmpty() || senha == null || !senha.equals(f.getOrDefault("senha", "")))
            return reply(false, "Usuário ou senha inválidos");
        String androidId = f.getOrDefault("androidid", "");
        String key = "player." + (androidId.isEmpty() ? email + f.getOrDefault("playername", "") : androidId);
        Properties p = load("players.properties");
        String id = p.getProperty(key);
        if (id == null) {
            long max = 0;
            for (String k : p.stringPropertyNames())
                if (k.startsWith("player.")) max = Math.max(max, parseLong(p.getProperty(k), 0));
            id = String.valueOf(max + 1);
            p.setProperty(key, id);
        }
        p.remove("removido." + id);
        save(p);
        return reply(true, id);
    }

    private Map<String, Object> agendamento(String displayId) throws Exception {
        File[] xmls = new File(dataDir, "layouts").listFiles((d, n) -> n.endsWith(".xml"));
        if (xmls == null) xmls = new File[0];
        Arrays.sort(xmls);
        List<Map<String, String>> lista = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        for (File x : xmls) {
            String xml = read(x).trim().replace("{servidor}", getAddress());
            all.append(xml);
            lista.add(Map.of("xml", xml));
        }
        Properties players;
        synchronized (this) {
            players = load("players.properties");
        }
        boolean removido = players.containsKey("removido." + displayId)
                || players.stringPropertyNames().stream()
                        .noneMatch(k -> k.startsWith("player.") && players.getProperty(k).equals(displayId));
        Map<String, String> info = new LinkedHashMap<>();
        info.put("removido", removido ? "1" : "0");
        info.put("licensed", setting("licensed", "1"));
        info.put("INTERVALO_REINICIAR_PLAYER", setting("intervaloReiniciar", "7200"));

        Map<String, Object> r = reply(true, GSON.toJson(Map.of("agendamento", lista)));
        StringBuilder code = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(all.toString().getBytes(StandardCharsets.UTF_8)))
            code.append(String.format("%02x", b));
        r.put("code", code.toString());
        r.put("screenshot", setting("screenshot", "false").equals("true"));
        r.put("playerInfo", GSON.toJson(info));
        r.put("websocketUrl", setting("websocket", "false").equals("true") ? getWebsocketUrl() : "");
        return r;
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> reply(boolean ok, String mensagem) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("resultado", ok);
        r.put("code", "");
        r.put("mensagem", mensagem);
        r.put("screenshot", false);
        r.put("playerInfo", "{}");
        r.put("websocketUrl", "");
        return r;
    }

    private static NanoHTTPD.Response json(NanoHTTPD.Response.Status status, Map<String, Object> r) {
        return NanoHTTPD.newFixedLengthResponse(status, JSON, GSON.toJson(r));
    }

    private static NanoHTTPD.Response ok(Map<String, Object> r) {
        return json(NanoHTTPD.Response.Status.OK, r);
    }

    private static NanoHTTPD.Response notFound() {
        return json(NanoHTTPD.Response.Status.NOT_FOUND, reply(false, "Não encontrado"));
    }

    private static NanoHTTPD.Response file(File dir, String name, String mime) throws IOException {
        File file = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..") || !file.isFile())
            return notFound();
        if (mime == null) mime = NanoHTTPD.getMimeTypeForFile(name);
        InputStream in = new FileInputStream(file);
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mime, in, file.length());
    }

    private String setting(String key, String def) throws IOException {
        return load("settings.properties").getProperty(key, def).trim();
    }

    private Properties load(String name) throws IOException {
        Properties p = new Properties();
        File file = new File(dataDir, name);
        if (file.isFile()) {
            try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        return p;
    }

    private void save(Properties p) throws IOException {
        try (Writer w = Files.newBufferedWriter(new File(dataDir, "players.properties").toPath(), StandardCharsets.UTF_8)) {
            p.store(w, "display ids given by the stand-in server (player.<androidid>=id, removido.<id>=1)");
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static synchronized void append(File f, String line) {
        try {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- websocket

    private class Ws extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Ws(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
        }

        private void log(String line) {
            append(new File(recebido, "websocket.log"), line);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            log("open " + handshake.getResourceDescriptor());
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            log("close " + code + (reason == null || reason.isEmpty() ? "" : " " + reason));
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            log("message " + message.replace('\n', ' '));
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                failure = ex;
                started.countDown();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
