/*
 * Reads and writes whole files as UTF-8 text, parses a file as a JSON object, and copies files or
 * streams into files. Failures are logged through LogUtil and come back as null or false instead
 * of exceptions, so callers must check the return value. The writers create missing parent
 * directories first, readJsonFile is built on readText, and copyFile hands its opened stream to
 * writeToFile.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain file helpers shared by the loader and the update flow. Text is UTF-8.
 */
public final class TextFileUtil {

    private TextFileUtil() {
    }

    /**
     * Plain concatenation with the platform separator, so joinPath("a", "b") gives "a/b" on
     * Android; a parent that already ends in a separator yields a doubled one.
     */
    public static String joinPath(String parent, String child) {
        return parent + File.separator + child;
    }

    /**
     * Each part is resolved under the previous result, so getFile("/data", "x", "y.txt") is
     * /data/x/y.txt; with no extra parts it is just new File(first).
     */
    public static File getFile(String first, String... more) {
        File file = new File(first);
        for (String part : more) {
            file = new File(file, part);
        }
        return file;
    }

    /**
     * Returns null when the file is missing or cannot be read.
     */
    public static String readText(File file) {
        // Rejects both a missing path and a directory before any stream is opened.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[(int) file.length()];
            int off = 0;
            int n;
            // read may return fewer bytes than asked, so the loop keeps going until the buffer is
            // full or the stream ends; if the file shrank after its length was taken, only the off
            // bytes actually read are decoded.
            while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) {
                off += n;
            }
            return new String(buf, 0, off, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.e("TextFileUtil", "readText " + file + " : " + e.getMessage());
            return null;
        }
    }

    /**
     * Replaces the file's content, creating missing parent directories.
     */
    public static boolean writeText(File file, String text) {
        // A null text writes an empty file instead of failing.
        byte[] data = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked; if the directory is still missing, opening the
            // stream throws and the method returns false.
            parent.mkdirs();
        }
        // FileOutputStream truncates an existing file, so old content is replaced rather than
        // appended to.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            LogUtil.e("TextFileUtil", "writeText " + file + " : " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns null when the file is missing or not a JSON object.
     */
    public static JSONObject readJsonFile(File file) {
        String text = readText(file);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            LogUtil.e("TextFileUtil", "readJsonFile " + file + " : " + e.getMessage());
            return null;
        }
    }

    /**
     * A missing or unreadable source fails at open and returns false; otherwise writeToFile owns
     * and closes the stream.
     */
    public static boolean copyFile(File src, File dest) {
        try (InputStream in = new FileInputStream(src)) {
            return writeToFile(dest, in);
        } catch (IOException e) {
            LogUtil.e("TextFileUtil", "copyFile " + src + " : " + e.getMessage());
            return false;
        }
    }

    /**
     * Copies the stream into the file and closes the stream.
     */
    public static boolean writeToFile(File file, InputStream in) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Listing the caller's stream as a try resource closes it even when the copy fails, which
        // is why callers must not reuse it.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = input.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            LogUtil.e("TextFileUtil", "writeToFile " + file + " : " + e.getMessage());
            return false;
        }
    }
}
