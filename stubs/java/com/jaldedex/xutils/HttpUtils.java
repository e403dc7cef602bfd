// Stand-in for the small HTTP client that the login SDK ships (com.jaldedex.xutils); not served by
// any registry, so this is a stand-in with only the members the SDK calls.
package com.jaldedex.xutils;

import android.os.Handler;
import android.os.Looper;

import com.jaldedex.xutils.exception.HttpException;
import com.jaldedex.xutils.http.ResponseInfo;
import com.jaldedex.xutils.http.callback.RequestCallBack;
import com.jaldedex.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    private static final int TIMEOUT_MS = 15000;

    public HttpUtils() {
    }

    /**
     * Runs the request on a background thread and answers on the main looper: onSuccess with the
     * body for HTTP 2xx, otherwise onFailure.
     */
    public void send(final HttpRequest.HttpMethod method, final String url,
            final RequestCallBack<String> callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpException error = null;
                String msg;
                String body = null;
                int code = 0;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method.name());
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    try {
                        code = conn.getResponseCode();
                        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                        body = in == null ? "" : read(in);
                    } finally {
                        conn.disconnect();
                    }
                    msg = code >= 200 && code < 300 ? null : "HTTP " + code;
                    if (msg != null) {
                        error = new HttpException(msg);
                    }
                } catch (Exception e) {
                    msg = e.getMessage() != null ? e.getMessage() : e.toString();
                    error = new HttpException(e);
                }
                final HttpException fError = error;
                final String fMsg = msg;
                final ResponseInfo<String> info = new ResponseInfo<>(body);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fError == null) {
                            callBack.onSuccess(info);
                        } else {
                            callBack.onFailure(fError, fMsg);
                        }
                    }
                });
            }
        }, "xutils-http");
        thread.setDaemon(true);
        thread.start();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
