/*
 * Runs GET and POST requests over HTTPS, each queued as one handler on HttpThread, so requests go
 * out one at a time in call order. A request ends in one callback: onSuccess with the body on
 * status 200, or onFailed with the status and error body otherwise. onThrow gets the exception
 * message when connecting, writing or reading fails.
 */
package com.talviria.socket;

import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTPS requests run on HttpThread; the callback is called there.
 */
public class WarriorHttpTools {
    public static void doHttpGet(final String url, final Map<String, String> headers, final WarriorHttpCallback callback) {
        request("GET", url, null, headers, callback);
    }

    public static void doHttpPost(final String url, final String body, final Map<String, String> headers, final WarriorHttpCallback callback) {
        request("POST", url, body, headers, callback);
    }

    private static void request(final String method, final String url, final String body, final Map<String, String> headers, final WarriorHttpCallback callback) {
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                int status;
                String reply;
                try {
                    HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    // Connecting and reading each give up after 10000 ms, which surfaces as
                    // onThrow.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    // Only POST passes a body; a GET sends none and leaves output off.
                    if (body != null) {
                        connection.setDoOutput(true);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    status = connection.getResponseCode();
                    // Non-200 replies are read from the error stream, which can be null; read
                    // turns that into "".
                    reply = read(status == 200 ? connection.getInputStream() : connection.getErrorStream());
                } catch (Exception e) {
                    // String.valueOf passes a null message on as the text "null" rather than as
                    // null.
                    callback.onThrow(String.valueOf(e.getMessage()));
                    return;
                }
                // The callbacks run outside the try, so an exception thrown by a callback is not
                // reported as onThrow; it reaches WorkerThread's loop, which logs it.
                if (status == 200) {
                    callback.onSuccess(reply);
                } else {
                    callback.onFailed(status, reply);
                }
            }
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop; the collected bytes
            // are then decoded as UTF-8.
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
