/*
 * Stand-in for NetEase's APK fingerprint tool (com.ntes.tools.ZipPrint): "hash#sign" of an APK,
 * where hash is the md5 over its entries (name, CRC-32, size, in name order) and sign the md5 over
 * its signatures (the v1 signature block files and the v2+ APK Signing Block). The same content
 * signed by the same key gives the same pair.
 */
package com.ntes.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipPrint {
    private static final String SIG_BLOCK_MAGIC = "APK Sig Block 42";

    private ZipPrint() {
    }

    /** withSignFiles also counts the META-INF signature files into the hash. */
    public static String getApkHash(String apkPath, boolean withSignFiles) throws IOException {
        MessageDigest hash = md5();
        MessageDigest sign = md5();
        try (ZipFile zip = new ZipFile(apkPath)) {
            List<ZipEntry> entries = new ArrayList<>(Collections.list(zip.entries()));
            entries.sort(Comparator.comparing(ZipEntry::getName));
            for (ZipEntry entry : entries) {
                String name = entry.getName();
                boolean signFile = name.startsWith("META-INF/") && name.matches(".*\\.(SF|RSA|DSA|EC)|META-INF/MANIFEST\\.MF");
                if (signFile && name.matches(".*\\.(RSA|DSA|EC)")) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        sign.update(in.readAllBytes());
                    }
                }
                if (!signFile || withSignFiles) {
                    hash.update((name + '\0' + Long.toHexString(entry.getCrc()) + '\0' + entry.getSize() + '\n').getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        sign.update(readSigningBlock(apkPath));
        return hex(hash.digest()) + "#" + hex(sign.digest());
    }

    /** The APK Signing Block that sits right before the central directory, or nothing. */
    private static byte[] readSigningBlock(String apkPath) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apkPath, "r")) {
            long length = file.length();
            // The end-of-central-directory record is 22 bytes plus a comment of at most 65535.
            int tail = (int) Math.min(length, 22 + 0xffff);
            byte[] end = new byte[tail];
            file.seek(length - tail);
            file.readFully(end);
            ByteBuffer buffer = ByteBuffer.wrap(end).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = tail - 22; i >= 0; i--) {
                if (buffer.getInt(i) != 0x06054b50) {
                    continue;
                }
                long cdOffset = buffer.getInt(i + 16) & 0xffffffffL;
                if (cdOffset < 24) {
                    return new byte[0];
                }
                byte[] footer = new byte[24];
                file.seek(cdOffset - 24);
                file.readFully(footer);
                if (!SIG_BLOCK_MAGIC.equals(new String(footer, 8, 16, StandardCharsets.US_ASCII))) {
                    return new byte[0];
                }
                long size = ByteBuffer.wrap(footer).order(ByteOrder.LITTLE_ENDIAN).getLong(0);
                byte[] block = new byte[(int) (size + 8)];
                file.seek(cdOffset - size - 8);
                file.readFully(block);
                return block;
            }
        }
        return new byte[0];
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
