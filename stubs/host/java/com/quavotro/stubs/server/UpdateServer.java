// Stand-in for the vendor's update, licence and feedback server (https://updates.example/pobierz/,
// https://launcher.example/pobierz/), written from the requests UpdateTask sends and the JSON fields
// it reads. It holds no licences: every licence claim is refused. Runs on 127.0.0.1 for tests.
package com.quavotro.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers version checks ("aid", "avc", "did", "key"), feedback ("hlp", "did", "eml", "key") and
 * downloads of the published packages ("/apk/" + package name). Every request is kept.
 */
public final class UpdateServer implements AutoCloseable {

    // The server's codes, as UpdateTask and LicensePolicy read them.
    private static final int ERROR_DEVICE_NOT_LICENSED = 504;
    private static final int ERROR_KEY_REJECTED = 506;
    private static final int ERROR_UNKNOWN_APP = 503;
    private static final int ERROR_BAD_REQUEST = 500;
    private static final int ERROR_FORCED_UPDATE = 512;

    private static final class Release {
        final long versionCode;
        final int force;
        final byte[] apk;

        Release(long versionCode, int force, byte[] apk) {
            this.versionCode = versionCode;
            this.force = force;
            this.apk = apk;
        }
    }

    private final HttpServer server;
    private final Set<String> licensedPackages;
    private final Map<String, Release> releases = new HashMap<>();
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile int bytesPerSecond;

    /**
     * Starts on a free port of 127.0.0.1. Checks of the licensed packages need a licence, which
     * this server never has.
     */
    public UpdateServer(String... licensedPackages) throws IOException {
        this.licensedPackages = new HashSet<>(Arrays.asList(licensedPackages));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** e.g. "http://127.0.0.1:40123", without a trailing slash. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Publishes a package's version with its APK; force above 0 announces it to older versions as
     * a forced update (error 512) with that force status.
     */
    public synchronized void publish(String packageName, long versionCode, int force, byte[] apk) {
        releases.put(packageName, new Release(versionCode, force, apk));
    }

    /** Sends downloads at about this speed, as a slow network does; 0 sends at once. */
    public void setDownloadSpeed(int bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    /** The requests received so far: their parameters, "path", and for downloads the bytes "sent". */
    public List<Map<String, String>> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = Collections.synchronizedMap(new LinkedHashMap<>());
        params.put("path", exchange.getRequestURI().getPath());
        parse(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
        }
        requests.add(params);

        String path = params.get("path");
        if (path.startsWith("/apk/")) {
            Release release = release(path.substring("/apk/".length()));
            int sent = send(exchange, release != null ? 200 : 404, release != null ? release.apk : new byte[0],
                    "application/vnd.android.package-archive");
            params.put("sent", String.valueOf(sent));
            return;
        }
        String answer = params.containsKey("hlp") ? answerFeedback(params) : answerCheck(params);
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private String answerCheck(Map<String, String> params) {
        String packageName = params.get("aid");
        if (packageName == null || !params.containsKey("avc")) {
            return error(ERROR_BAD_REQUEST);
        }
        // A key is a licence claim; no key is known here.
        if (params.containsKey("key")) {
            return error(ERROR_KEY_REJECTED);
        }
        Release release = release(packageName);
        long versionApp = Long.parseLong(params.get("avc"));
        if (release != null && release.force > 0 && release.versionCode > versionApp) {
            return "{\"error\":" + ERROR_FORCED_UPDATE + ",\"svc\":" + release.versionCode + ",\"force\":" + release.force
                    + ",\"url\":\"" + getUrl() + "/apk/" + packageName + "\"}";
        }
        if (licensedPackages.contains(packageName)) {
            return error(ERROR_DEVICE_NOT_LICENSED);
        }
        if (release == null) {
            return error(ERROR_UNKNOWN_APP);
        }
        return "{\"version\":" + release.versionCode + ",\"url\":\"" + getUrl() + "/apk/" + packageName + "\"}";
    }

    private String answerFeedback(Map<String, String> params) {
        if (params.get("hlp").isEmpty()) {
            return error(ERROR_BAD_REQUEST);
        }
        int count = 0;
        for (Map<String, String> request : getRequests()) {
            if (request.containsKey("hlp")) {
                count++;
            }
        }
        return "{\"data\":\"Report " + count + " received\"}";
    }

    private synchronized Release release(String packageName) {
        return releases.get(packageName);
    }

    private static String error(int code) {
        return "{\"error\":" + code + "}";
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Returns how many bytes of the body reached the client. */
    private int send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        int sent = 0;
        try (OutputStream out = exchange.getResponseBody()) {
            int chunk = bytesPerSecond > 0 ? Math.max(1, bytesPerSecond / 10) : Math.max(1, body.length);
            while (sent < body.length) {
                int length = Math.min(chunk, body.length - sent);
                out.write(body, sent, length);
                out.flush();
                sent += length;
                if (bytesPerSecond > 0) {
                    Thread.sleep(100);
                }
            }
        } catch (IOException e) {
            // The client went away, e.g. a cancelled download.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sent;
    }
}
