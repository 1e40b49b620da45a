package com.netease.ntunisdk.unifix.util;

import org.apache.commons.compress.compressors.CompressorException;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.Patch;

import com.netease.ntunisdk.unifix_hotfix_library.util.TextFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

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
            byte[] oldBytes = Files.readAllBytes(new File(oldApkPath).toPath());
            byte[] diffBytes = Files.readAllBytes(new File(diffPath).toPath());
            temp.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(temp);
            try {
                Patch.patch(oldBytes, diffBytes, out);
            } finally {
                out.close();
            }
            File newApk = new File(newApkPath);
            // rename fails across file systems (external temp, internal target): copy instead
            if (!temp.renameTo(newApk) && !TextFileUtil.copyFile(temp, newApk)) {
                return 1;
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
}
