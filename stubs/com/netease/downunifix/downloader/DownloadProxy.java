/*
 * Stand-in for NetEase's download library (com.netease.downunifix.downloader.DownloadProxy):
 * downloads each "downfile" entry of a request ({"targeturl", "filepath", "md5", "size"}) over
 * HTTP, "threadnum" at a time, off the main thread. A file is written to "<filepath>_<index>" and
 * renamed to its path once its md5 matches. Finish codes: 0 done, 1 connection or file error,
 * 2 HTTP error status, 3 md5 mismatch (the part file is then removed).
 */
package com.netease.downunifix.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.downunifix.listener.DownloadListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class DownloadProxy {
    private static final String END = "__DOWNLOAD_END__";
    private static final DownloadProxy INSTANCE = new DownloadProxy();

    private DownloadProxy() {
    }

    public static DownloadProxy getInstance() {
        return INSTANCE;
    }

    public void downloadFunc(Context context, final JSONObject request, final DownloadListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        final String session = request.optString("downloadid");
        final JSONArray files = request.optJSONArray("downfile");
        final int count = files == null ? 0 : files.length();
        final int threads = Math.max(1, Math.min(count, request.optInt("threadnum", 1)));
        Thread batch = new Thread(() -> {
            ExecutorService pool = Executors.newFixedThreadPool(threads);
            for (int i = 0; i < count; i++) {
                final JSONObject file = files.optJSONObject(i);
                final int index = i;
                pool.execute(() -> download(file, index, session, main, listener));
            }
            pool.shutdown();
            try {
                pool.awaitTermination(1, TimeUnit.HOURS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Map<String, Object> end = event(END, END, session, 0, 0);
            end.put("code", 0);
            end.put("finished", true);
            post(main, listener, false, end);
        }, "download-" + session);
        batch.setDaemon(true);
        batch.start();
    }

    private static void download(JSONObject file, int index, String session, Handler main, DownloadListener listener) {
        String path = file.optString("filepath");
        String name = new File(path).getName();
        File part = new File(path + "_" + index);
        long size = file.optLong("size", 0);
        long bytes = 0;
        int code;
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(file.optString("targeturl")).openConnection();
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                code = 2;
                error = "HTTP " + status;
            } else {
                if (connection.getContentLengthLong() > 0) {
                    size = connection.getContentLengthLong();
                }
                part.getParentFile().mkdirs();
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                byte[] buffer = new byte[64 * 1024];
                long reported = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        md5.update(buffer, 0, n);
                        bytes += n;
                        // One event per percent at most keeps the main thread's queue short.
                        if (size > 0 && (bytes - reported) * 100 >= size) {
                            reported = bytes;
                            Map<String, Object> progress = event(name, part.getPath(), session, size, bytes);
                            progress.put("progress", String.valueOf((float) bytes / size));
                            post(main, listener, true, progress);
                        }
                    }
                }
                String expected = file.optString("md5");
                if (!expected.isEmpty() && !expected.equalsIgnoreCase(hex(md5.digest()))) {
                    code = 3;
                    error = "md5 mismatch";
                } else {
                    File target = new File(path);
                    target.delete();
                    code = part.renameTo(target) ? 0 : 1;
                }
            }
        } catch (Exception e) {
            code = 1;
            error = String.valueOf(e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (code != 0) {
            part.delete();
        }
        Map<String, Object> finish = event(name, path, session, size, bytes);
        finish.put("code", code);
        finish.put("finished", code == 0);
        if (error != null) {
            finish.put("error", error);
        }
        post(main, listener, false, finish);
    }

    private static Map<String, Object> event(String name, String path, String session, long size, long bytes) {
        Map<String, Object> event = new HashMap<>();
        event.put("filename", name);
        event.put("filepath", path);
        event.put("sessionid", session);
        event.put("size", size);
        event.put("bytes", bytes);
        return event;
    }

    private static void post(Handler main, DownloadListener listener, boolean progress, Map<String, Object> values) {
        final JSONObject event = new JSONObject(values);
        main.post(() -> {
            if (progress) {
                listener.onProgress(event);
            } else {
                listener.onFinish(event);
            }
        });
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
