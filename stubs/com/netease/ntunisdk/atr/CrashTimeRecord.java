/*
 * Stand-in for UniSDK's crash-time recorder (com.netease.ntunisdk.atr.CrashTimeRecord): records how
 * long the process ran before each uncaught crash, in ms, most recent first (the last three kept),
 * one number a line in files/unifix_crash_times of the application.
 */
package com.netease.ntunisdk.atr;

import android.app.ActivityThread;
import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class CrashTimeRecord {
    private static final long START = SystemClock.uptimeMillis();
    private static final int KEPT = 3;
    private static CrashTimeRecord instance;
    private Context context;

    private CrashTimeRecord() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            record(SystemClock.uptimeMillis() - START);
            if (previous != null) {
                previous.uncaughtException(thread, error);
            } else {
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                error.printStackTrace();
            }
        });
    }

    /** A null context means the running application's. */
    public static synchronized CrashTimeRecord getInstance(Context context) {
        if (instance == null) {
            instance = new CrashTimeRecord();
        }
        instance.context = context != null ? context.getApplicationContext() : ActivityThread.currentApplication();
        return instance;
    }

    public synchronized int[] getTimes() {
        List<Integer> times = read();
        int[] result = new int[times.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = times.get(i);
        }
        return result;
    }

    private synchronized void record(long time) {
        List<Integer> times = read();
        times.add(0, (int) time);
        File file = file();
        if (file == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(file)) {
            for (int i = 0; i < Math.min(KEPT, times.size()); i++) {
                writer.write(times.get(i) + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private List<Integer> read() {
        List<Integer> times = new ArrayList<>();
        File file = file();
        if (file == null || !file.exists()) {
            return times;
        }
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                if (!line.trim().isEmpty()) {
                    times.add(Integer.parseInt(line.trim()));
                }
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        return times;
    }

    private File file() {
        return context == null ? null : new File(context.getFilesDir(), "unifix_crash_times");
    }
}
