package com.netease.ntunisdk.unifix.util;

import org.apache.commons.compress.compressors.CompressorException;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * bsdiff patching (diff_arithmetic 1): old APK + diff gives the new APK.
 */
public final class DiffPatcher {

    /**
     * The result is written to tempPath first and moved to newApkPath once complete. Returns 0 on
     * success, 1 when a file cannot be read or written, 2 when the diff is not a valid bsdiff
     * patch.
     */
    public static int patch(String oldApkPath, String diffPath, String newApkPath, String tempPath) {
        File temp = new File(tempPath);
        try {
            byte[] oldBytes = readFile(new File(oldApkPath));
            byte[] diffBytes = readFile(new File(diffPath));
            temp.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(temp);
            try {
                Patch.patch(oldBytes, diffBytes, out);
            } finally {
                out.close();
            }
            File newApk = new File(newApkPath);
            // rename fails across file systems (external temp, internal target): copy instead
            if (!temp.renameTo(newApk)) {
                copy(new FileInputStream(temp), new FileOutputStream(newApk));
            }
            return 0;
        } catch (InvalidHeaderException | CompressorException e) {
            LogUtil2.error("DiffPatcher", "patch invalid diff : " + e.getMessage());
            return 2;
        } catch (IOException e) {
            LogUtil2.error("DiffPatcher", "patch IOException : " + e.getMessage());
            return 1;
        } finally {
            temp.delete();
        }
    }

    private static byte[] readFile(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    throw new IOException("short read " + file);
                }
                read += n;
            }
        } finally {
            in.close();
        }
        return bytes;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
