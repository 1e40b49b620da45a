package com.netease.ntunisdk.unifix.util;

import android.os.Handler;
import android.os.Message;

import com.netease.ntunisdk.unifix_hotfix_library.util.TextFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * File work in the unifix dir. The info files hold one JSON object each (see ConfigParser);
 * writing a key reads the object, sets the key and writes the object back.
 */
public final class FileUtils {

    private static final String OTHER_INFO = "unifixOther.info";
    private static final String APPLICATION_INFO = "unifixApplication.info";

    private FileUtils() {
    }

    private static synchronized void putInfo(String directory, String fileName, String key, Object value) {
        String path = directory + File.separator + fileName;
        writeFile(directory, fileName, ConfigParser.putString(ConfigParser.readFile(path), key, value));
    }

    /**
     * Sets key in unifixOther.info; value is a String or an Integer.
     */
    public static void writeInfo(String directory, String key, Object value) {
        putInfo(directory, OTHER_INFO, key, value);
    }

    /**
     * Sets key in unifixApplication.info.
     */
    public static void writeAppInfo(String directory, String key, Object value) {
        putInfo(directory, APPLICATION_INFO, key, value);
    }

    /**
     * Replaces directory/fileName with content.
     */
    public static boolean writeFile(String directory, String fileName, String content) {
        return TextFileUtil.writeText(new File(directory, fileName), content);
    }

    /**
     * A file that cannot be deleted now is deleted when the VM exits. A missing file counts as
     * deleted.
     */
    public static boolean deleteFile(File file) {
        if (!file.exists() || file.delete()) {
            return true;
        }
        file.deleteOnExit();
        return false;
    }

    public static boolean deleteDir(String path) {
        return deleteDir(new File(path));
    }

    /**
     * Deletes the directory with everything in it.
     */
    public static boolean deleteDir(File dir) {
        boolean ok = true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                ok &= deleteDir(child);
            }
        }
        return deleteFile(dir) && ok;
    }

    /**
     * Deletes everything directly in directory whose name is not in exceptions; the directory
     * itself stays.
     */
    public static boolean deleteDirExcept(String directory, List<String> exceptions) {
        File[] children = new File(directory).listFiles();
        if (children == null) {
            return false;
        }
        boolean ok = true;
        for (File child : children) {
            if (exceptions == null || !exceptions.contains(child.getName())) {
                ok &= deleteDir(child);
            }
        }
        return ok;
    }

    /**
     * Lower-case hex MD5 of the file, null when it cannot be read.
     */
    public static String getFileMd5(String path) {
        return md5(path, null, 0);
    }

    /**
     * Hashes the file and compares with md5 (case ignored). While reading, each whole percent
     * gained is sent to handler as a message with code what and the gain in arg1, so the gains
     * add up to 100.
     */
    public static boolean matchMd5(String md5, String path, Handler handler, int what) {
        String fileMd5 = md5(path, handler, what);
        LogUtil2.debug("FileUtils", "matchMd5 expected | file : " + md5 + " | " + fileMd5);
        return fileMd5 != null && fileMd5.equalsIgnoreCase(md5);
    }

    private static String md5(String path, Handler handler, int what) {
        File file = new File(path);
        long total = file.length();
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[64 * 1024];
            long done = 0;
            int sent = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
                done += n;
                int percent = (int) (done * 100 / total);
                if (handler != null && percent > sent) {
                    Message message = Message.obtain();
                    message.what = what;
                    message.arg1 = percent - sent;
                    handler.sendMessage(message);
                    sent = percent;
                }
            }
            return UniFixUtils.toHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            LogUtil2.error("FileUtils", "md5 " + path + " : " + e.getMessage());
            return null;
        }
    }
}
