/*
 * Stand-in for the storage-speed probe (com.dev.storagespeed.Tester): times a real write of a
 * scratch file in the app's cache dir and keeps the speed in MB per second.
 */
package com.dev.storagespeed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Tester {
    private static final int MB = 1024 * 1024;
    private static final int SIZE_MB = 4;
    private static volatile int mbPerSec;

    private Tester() {
    }

    /** Measures on a background thread; mbPerSec() reads 0 until the first measure ends. */
    public static void preCheck(Context context) {
        final File file = new File(context.getCacheDir(), "storage_speed.tmp");
        Thread thread = new Thread(() -> {
            byte[] block = new byte[MB];
            long start = System.nanoTime();
            try (FileOutputStream out = new FileOutputStream(file)) {
                for (int i = 0; i < SIZE_MB; i++) {
                    out.write(block);
                }
                out.getFD().sync();
                long nanos = Math.max(1, System.nanoTime() - start);
                mbPerSec = (int) Math.min(Integer.MAX_VALUE, SIZE_MB * 1_000_000_000L / nanos);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                file.delete();
            }
        }, "storage-speed");
        thread.setDaemon(true);
        thread.start();
    }

    public static int mbPerSec() {
        return mbPerSec;
    }
}
