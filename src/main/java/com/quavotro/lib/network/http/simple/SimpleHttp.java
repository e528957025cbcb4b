package com.quavotro.lib.network.http.simple;

import android.content.Context;
import android.os.Environment;

import com.quavotro.installer.core.UpdateErrors;
import com.quavotro.installer.core.UpdateListener;
import com.quavotro.lib.utils.core.UtilFile;
import com.quavotro.lib.utils.core.UtilString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP(S) over HttpURLConnection: a GET or POST request whose answer is read as a string,
 * and a file download with progress and cancel. Download events and errors go to the listener.
 */
public class SimpleHttp implements UpdateErrors {

    private static final int TIMEOUT_MILLIS_DOWNLOAD = 15000;
    private static final String FILE_NAME_DOWNLOAD = "update.apk";

    private final Context context;
    private UpdateListener listener;
    private volatile boolean cancelled;
    private String pathToFile;

    public SimpleHttp(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /** Stops a running download; the listener then gets onSimpleHttpDownloadCancelled. */
    public void cancelUpdate() {
        cancelled = true;
    }

    /** Path of the last downloaded file, null before any download. */
    public String getPathToFile() {
        return pathToFile;
    }

    /**
     * Sends the request (a POST when params hold body parameters, else a GET) and returns the
     * answer's stream. An HTTP status other than 2xx throws, as a failed connection does.
     */
    public InputStream getInputStream(String url, String[] loginPassword, SimpleHttpParams params, int timeoutMillis) throws IOException {
        String query = params != null ? params.getQuery() : "";
        String body = params != null ? params.getBody() : "";
        if (!query.isEmpty())
            url += (url.contains("?") ? "&" : "?") + query;
        HttpURLConnection connection = open(url, loginPassword, timeoutMillis);
        if (!body.isEmpty()) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        return connection.getInputStream();
    }

    /** Reads the whole stream as UTF-8 and closes it. */
    public String readString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = inputStream) {
            UtilFile.copyData(in, out);
        }
        String response = out.toString("UTF-8");
        if (listener != null)
            listener.onSimpleHttpResponse(response);
        return response;
    }

    /**
     * Downloads url into the app's download folder (basic authorisation when login is given),
     * reporting started, progress in percent (when the size is known), then downloaded,
     * cancelled or an error.
     */
    public void downloadFile(String url, String login, String password) {
        if (listener != null)
            listener.onSimpleHttpStarted();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(dir != null ? dir : context.getFilesDir(), FILE_NAME_DOWNLOAD);
        pathToFile = file.getAbsolutePath();
        HttpURLConnection connection = null;
        try {
            connection = open(url, login != null ? new String[]{login, password} : null, TIMEOUT_MILLIS_DOWNLOAD);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                runError(ERROR_HTTP_STATUS, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            long length = connection.getContentLength();
            OutputStream out;
            try {
                out = new FileOutputStream(file);
            } catch (IOException e) {
                runError(ERROR_FILE, e.getMessage());
                return;
            }
            try (InputStream in = connection.getInputStream(); OutputStream o = out) {
                byte[] buffer = new byte[16384];
                long done = 0;
                int percent = -1;
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    o.write(buffer, 0, n);
                    done += n;
                    if (length > 0 && done * 100 / length != percent) {
                        percent = (int) (done * 100 / length);
                        if (listener != null)
                            listener.onSimpleHttpDownloadProgress(percent);
                    }
                }
            }
            if (cancelled) {
                file.delete();
                if (listener != null)
                    listener.onSimpleHttpDownloadCancelled();
            } else if (listener != null) {
                listener.onSimpleHttpDownloaded(pathToFile);
            }
        } catch (IOException e) {
            file.delete();
            runError(ERROR_CONNECTION, e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url, String[] loginPassword, int timeoutMillis) throws IOException {
        URL target = new URL(url);
        // The system property "com.quavotro.host.<host>" (e.g. "http://127.0.0.1:8080") points a host elsewhere.
        String base = System.getProperty("com.quavotro.host." + target.getHost());
        HttpURLConnection connection = (HttpURLConnection) (base != null ? new URL(base + target.getFile()) : target).openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        if (loginPassword != null && loginPassword.length == 2)
            connection.setRequestProperty("Authorization", "Basic " + UtilString.encodeBase64(loginPassword[0] + ":" + loginPassword[1]));
        return connection;
    }

    private void runError(int errorCode, String note) {
        if (listener != null)
            listener.onSimpleHttpError(errorCode, note);
    }
}
