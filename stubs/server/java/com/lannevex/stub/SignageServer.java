/*
 * Stand-in for the signage server and its log servers, which can't be had here: a plain server on
 * this machine, written for this project. It answers every address the player calls (the JVM's
 * jdk.net.hosts.file points the names at 127.0.0.1) from an operator's folder, re-read on each
 * request:
 *   playlist.txt   one item a line: file, indexes (1,3), duration in seconds, and optionally
 *                  start and end as yyyy-MM-ddTHH:mm:ss; lines starting with # are skipped
 *   subtitles.txt  one subtitle a line
 *   stream.txt     the YouTube stream id to show, none (an empty body) when empty or missing
 *   *.apk          the main APK offered; secondary/*.apk the secondary one
 * The playlist version is the newest modification time, in seconds, of the folder, the playlist
 * and its files. Everything a screen posts is printed and kept.
 */
package com.lannevex.stub;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignageServer {
    public static final String PLAYLIST_URI = "https://api.signage.example/api/v1/playlist";
    private static final String MEDIA_URL = "https://api.signage.example/media/";
    private static final String APK_URL = "https://dapi.adscreen.example/apk-files/";
    private static final Pattern SCREEN_PATH = Pattern.compile(
            "/api/v1/(?:checkYoutubeStream|subtitle|screen|playlist)/([^/]+)(/.*)?");
    private static final Map<String, String> CONTENT_TYPES = Map.of("jpg", "image/jpeg", "jpeg", "image/jpeg",
            "png", "image/png", "mp4", "video/mp4", "webm", "video/webm", "m4v", "video/x-m4v", "flv", "video/x-flv");

    private final File folder;
    private final String passphrase;
    private final Map<String, String> screenIdsByDevice = new ConcurrentHashMap<>();
    private final Map<String, String> secretsByScreenId = new ConcurrentHashMap<>();
    private final List<String[]> posted = new CopyOnWriteArrayList<>();
    private HttpsServer https;

    public SignageServer(File folder, String passphrase) {
        this.folder = folder;
        this.passphrase = passphrase;
    }

    /**
     * HTTPS on port 443 for the API and log hosts.
     */
    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    public void stop() {
        https.stop(0);
    }

    /**
     * The bodies posted to the address ending in the given name (eventlog, downloadLog,
     * newtypelog, apkversion), oldest first.
     */
    public List<String> posted(String name) {
        List<String> bodies = new ArrayList<>();
        for (String[] post : posted) {
            if (post[0].equals(name)) {
                bodies.add(post[1]);
            }
        }
        return bodies;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/api/v1/registry")) {
                send(exchange, 200, register(body));
            } else if (path.startsWith("/media/")) {
                sendFile(exchange, new File(folder, path.substring("/media/".length())));
            } else if (path.startsWith("/apk-files/")) {
                sendFile(exchange, new File(folder, path.substring("/apk-files/".length())));
            } else if (!isAuthorised(exchange, path)) {
                send(exchange, 401, "");
            } else if (exchange.getRequestMethod().equals("POST")) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                posted.add(new String[]{name, body});
                System.out.println("[server] " + name + " posted: " + body);
                send(exchange, 200, "");
            } else {
                answer(exchange, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e));
        }
    }

    private void answer(HttpExchange exchange, String path) throws Exception {
        if (path.startsWith("/api/v1/checkYoutubeStream/")) {
            String stream = read("stream.txt").trim();
            send(exchange, 200, stream);
        } else if (path.startsWith("/api/v1/subtitle/")) {
            List<String> lines = new ArrayList<>();
            for (String line : read("subtitles.txt").split("\n")) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
            send(exchange, 200, new GsonBuilder().create().toJson(lines));
        } else if (path.equals("/api/v1/apk") || path.equals("/api/v1/apk/secondary")) {
            File apk = findApk(path.endsWith("/secondary") ? new File(folder, "secondary") : folder);
            send(exchange, apk == null ? 404 : 200, apk == null ? "" : apkJson(apk));
        } else if (path.matches("/api/v1/playlist/[^/]+/latest")) {
            send(exchange, 200, String.valueOf(version()));
        } else if (path.matches("/api/v1/playlist/[^/]+/version/[^/]+/latest")) {
            send(exchange, 200, playlistJson());
        } else {
            send(exchange, 404, "");
        }
    }

    /**
     * Issues a screen id (one per device) and a new secret; the secret is null when the
     * passphrase is not the one the server was started with.
     */
    private String register(String body) {
        JsonObject device = JsonParser.parseString(body).getAsJsonObject();
        Map<String, Object> reply = new LinkedHashMap<>();
        if (!device.has("passphrase") || !passphrase.equals(device.get("passphrase").getAsString())) {
            reply.put("screenId", null);
            reply.put("secret", null);
            System.out.println("[server] registration refused: wrong passphrase");
        } else {
            String deviceId = String.valueOf(device.has("macAddress") ? device.get("macAddress") : device.get("androidId"));
            String screenId = screenIdsByDevice.computeIfAbsent(deviceId, d -> String.valueOf(screenIdsByDevice.size() + 1));
            String secret = UUID.randomUUID().toString();
            secretsByScreenId.put(screenId, secret);
            reply.put("screenId", screenId);
            reply.put("secret", secret);
            System.out.println("[server] registered screen " + screenId + ": " + body);
        }
        reply.put("playListUri", PLAYLIST_URI);
        return new GsonBuilder().serializeNulls().create().toJson(reply);
    }

    /**
     * HTTP Basic with a registered screen id and its secret; a path that names a screen must
     * name that one.
     */
    private boolean isAuthorised(HttpExchange exchange, String path) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String[] user = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        Matcher screenPath = SCREEN_PATH.matcher(path);
        return user.length == 2 && user[1].equals(secretsByScreenId.get(user[0]))
                && (!screenPath.matches() || screenPath.group(1).equals(user[0]));
    }

    private long version() throws IOException {
        long newest = folder.lastModified();
        File playlist = new File(folder, "playlist.txt");
        newest = Math.max(newest, playlist.lastModified());
        for (String[] item : playlistLines()) {
            newest = Math.max(newest, new File(folder, item[0]).lastModified());
        }
        return newest / 1000;
    }

    private List<String[]> playlistLines() throws IOException {
        List<String[]> items = new ArrayList<>();
        for (String line : read("playlist.txt").split("\n")) {
            String[] item = line.trim().split("\\s+");
            if (item.length >= 3 && !item[0].startsWith("#") && new File(folder, item[0]).isFile()) {
                items.add(item);
            }
        }
        return items;
    }

    private String playlistJson() throws Exception {
        List<Map<String, Object>> items = new ArrayList<>();
        long id = 0;
        for (String[] line : playlistLines()) {
            Map<String, Object> item = new LinkedHashMap<>();
            List<Integer> indexes = new ArrayList<>();
            for (String index : line[1].split(",")) {
                indexes.add(Integer.valueOf(index));
            }
            String extension = line[0].substring(line[0].lastIndexOf('.') + 1).toLowerCase();
            item.put("playlistItemID", ++id);
            item.put("name", line[0]);
            item.put("downloadUrl", MEDIA_URL + line[0]);
            item.put("checksum", md5(new File(folder, line[0])));
            item.put("contentType", CONTENT_TYPES.getOrDefault(extension, "application/octet-stream"));
            item.put("startDate", line.length > 3 ? line[3] : "2000-01-01T00:00:00");
            item.put("endDate", line.length > 4 ? line[4] : "2099-12-31T23:59:59");
            item.put("duration", Integer.valueOf(line[2]));
            item.put("mediaIndex", indexes);
            items.add(item);
        }
        Map<String, Object> playlist = new LinkedHashMap<>();
        playlist.put("version", version());
        playlist.put("playlistItems", items);
        return new GsonBuilder().create().toJson(playlist);
    }

    private File findApk(File directory) {
        File[] apks = directory.listFiles((dir, name) -> name.endsWith(".apk"));
        return apks == null || apks.length == 0 ? null : apks[0];
    }

    private String apkJson(File apk) throws Exception {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("apkVersion", apk.getName().substring(0, apk.getName().length() - ".apk".length()));
        info.put("apkFileChecksum", md5(apk));
        info.put("apkDownloadUrl", APK_URL + folder.toPath().relativize(apk.toPath()));
        return new GsonBuilder().create().toJson(info);
    }

    private String read(String name) throws IOException {
        File file = new File(folder, name);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "");
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
