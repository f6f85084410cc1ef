package com.britevel.sam.imoosho.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's update server, which cannot be reached here. It serves a folder of APK
 * files on 127.0.0.1: GET /appUpdate/app/getNewApp answers {"success", "data": {"version",
 * "status", "url", "md5"}} for the newest APK by the version in its file name (such as
 * imoosho_V1.1.apk), with the md5 of its bytes and a url under /apk/ from which it serves it;
 * success is false when the folder holds none, and status is 1 when started to force the update.
 *
 * Run: java -cp target/test-classes com.britevel.sam.imoosho.stubs.UpdateServerStandIn FOLDER [PORT] [--force]
 */
public class UpdateServerStandIn {
    private static final Pattern VERSION = Pattern.compile("[Vv](\\d+(?:\\.\\d+)*)\\.apk$");
    private final File folder;
    private final boolean force;
    private HttpServer server;

    public UpdateServerStandIn(File folder, boolean force) {
        this.folder = folder;
        this.force = force;
    }

    /** Starts on the port (0 for any free one) and returns the address of the version check. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/appUpdate/app/getNewApp", exchange -> reply(exchange, "application/json",
                newestApp().getBytes(StandardCharsets.UTF_8)));
        server.createContext("/apk/", exchange -> {
            File apk = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (apk.isFile()) {
                reply(exchange, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        return base() + "/appUpdate/app/getNewApp";
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private String newestApp() throws IOException {
        File newest = null;
        String newestVersion = null;
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher matcher = VERSION.matcher(file.getName());
            if (matcher.find() && (newest == null || compare(matcher.group(1), newestVersion) > 0)) {
                newest = file;
                newestVersion = matcher.group(1);
            }
        }
        if (newest == null) {
            return "{\"success\":false,\"data\":{}}";
        }
        return String.format("{\"success\":true,\"data\":{\"version\":\"V%s\",\"status\":%d,\"url\":\"%s/apk/%s\",\"md5\":\"%s\"}}",
                newestVersion, force ? 1 : 0, base(), newest.getName(), md5(Files.readAllBytes(newest.toPath())));
    }

    private static int compare(String a, String b) {
        String[] left = a.split("\\."), right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? Integer.parseInt(left[i]) : 0;
            int r = i < right.length ? Integer.parseInt(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 && !args[1].startsWith("--") ? Integer.parseInt(args[1]) : 8080;
        boolean force = args[args.length - 1].equals("--force");
        System.out.println("Update server stand-in: " + new UpdateServerStandIn(new File(args[0]), force).start(port));
    }
}
