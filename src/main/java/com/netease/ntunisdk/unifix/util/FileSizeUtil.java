package com.netease.ntunisdk.unifix.util;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP helpers for the update server, and the delayed progress message.
 */
public final class FileSizeUtil {

    private static final int TIMEOUT_MS = 15000;

    private FileSizeUtil() {
    }

    /**
     * Posts body as JSON and returns the response body, or "-1" when the request fails. The update
     * server's own status travels in the body's "code".
     */
    public static String post(String urlPath, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlPath).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // An error status still carries the server's JSON answer, so its body is returned too.
            int status = conn.getResponseCode();
            InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (stream == null) {
                LogUtil2.warn("FileSizeUtil", "post " + urlPath + " http status : " + status);
                return "-1";
            }
            try (InputStream in = stream) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buf.write(chunk, 0, n);
                }
                return new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            LogUtil2.error("FileSizeUtil", "post " + urlPath + " IOException : " + e.getMessage());
            return "-1";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Sends a report; only the outcome is logged.
     */
    public static void sendPost(String urlPath, String body) {
        String result = post(urlPath, body);
        LogUtil2.debug("FileSizeUtil", "sendPost " + urlPath + " result : " + result);
    }

    /**
     * Content length of the file at urlPath (HEAD request), 0 when unknown.
     */
    public static int getFileSize(String urlPath) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlPath).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("HEAD");
            int length = conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getContentLength() : -1;
            return Math.max(length, 0);
        } catch (IOException e) {
            LogUtil2.error("FileSizeUtil", "getFileSize " + urlPath + " IOException : " + e.getMessage());
            return 0;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Sends message what at once, carrying delayMs in arg1: the receiver ticks its simulated
     * progress every delayMs.
     */
    public static void sendMessageDelayed(Handler handler, int what, int delayMs) {
        if (handler == null) {
            return;
        }
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = delayMs;
        handler.sendMessage(message);
    }
}
