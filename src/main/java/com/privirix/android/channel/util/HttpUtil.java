/*
 * Runs each request on a pooled background thread. The request opens the connection, applies
 * timeouts and headers, writes a JSON body, reads the reply and reports through the callback.
 * Callers get no return value or handle; every outcome arrives through onSuccess or onError.
 */
package com.privirix.android.channel.util;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

/**
 * HTTP off the UI thread. The callback runs on the worker thread.
 */
public final class HttpUtil {
    private static final int DEFAULT_TIMEOUT_MS = 10000;
    /**
     * Cached pool: a new thread is made when none is idle and idle ones are reused, so concurrent
     * requests do not wait on each other.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public enum Method {
        /**
         * The only method; its name is passed straight to setRequestMethod.
         */
        POST
    }

    public interface Callback {
        /**
         * The body of a 2xx answer.
         */
        void onSuccess(String msg);

        /**
         * code is the HTTP status, or -1 when no answer came; a timeout comes as a TimeoutException.
         */
        void onError(int code, String msg, Exception e);
    }

    private HttpUtil() {

    }

    /**
     * Sends body as JSON; a null timeout takes 10 s.
     */
    public static void sendHttpRequest(final String url, final Map<String, String> headers, final JSONObject body,
                                       final Method method, final Integer connectTimeoutMs, final Integer readTimeoutMs,
                                       final Callback callback) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method.name());
                    // The connect and read timeouts are set separately, each 10000 ms unless
                    // given.
                    conn.setConnectTimeout(connectTimeoutMs != null ? connectTimeoutMs : DEFAULT_TIMEOUT_MS);
                    conn.setReadTimeout(readTimeoutMs != null ? readTimeoutMs : DEFAULT_TIMEOUT_MS);
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            conn.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    // Set after the caller's headers, so it replaces any Content-Type the caller
                    // gave.
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Output is always enabled and a body is always written; a null body is sent
                    // as {}.
                    conn.setDoOutput(true);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write((body != null ? body.toString() : "{}").getBytes(StandardCharsets.UTF_8));
                    }
                    int code = conn.getResponseCode();
                    // Replies under 400 are read from the input stream and others from the error
                    // stream. The error stream can be null, in which case the text is empty.
                    String text = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
                    // Only 2xx counts as success: 200 goes to onSuccess, while 304 or 404 goes to
                    // onError with its status and body and no exception.
                    if (code / 100 == 2) {
                        callback.onSuccess(text);
                    } else {
                        callback.onError(code, text, null);
                    }
                } catch (SocketTimeoutException e) {
                    // This catch must come before the IOException one, since
                    // SocketTimeoutException is a subclass of it. The timeout is wrapped in a
                    // TimeoutException with the original as its cause.
                    TimeoutException timeout = new TimeoutException(e.getMessage());
                    timeout.initCause(e);
                    callback.onError(-1, e.getMessage(), timeout);
                } catch (IOException e) {
                    // Other I/O failures report -1 and the exception's text, class name included.
                    callback.onError(-1, e.toString(), e);
                } finally {
                    if (conn != null) {
                        // Disconnects whether the request succeeded or failed.
                        conn.disconnect();
                    }
                }
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 4096-byte chunks until the end of the stream and decodes the whole as
            // UTF-8. try-with-resources closes the stream.
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
