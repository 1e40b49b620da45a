package com.netease.ntunisdk.unifix.cps;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Little-endian reads for the APK Signing Block (v2), which sits right before the central
 * directory: size, id-value pairs, the same size again, then the magic "APK Sig Block 42".
 */
public class ApkSigBlockReader {
    static final String MAGIC = "APK Sig Block 42";

    /**
     * Reads the 8-byte block size at the current position. The size counts everything after the
     * leading size field, so the block starts size + 8 bytes before the central directory.
     */
    public static long readBlockSize(RandomAccessFile raf) throws IOException {
        byte[] buf = new byte[8];
        raf.readFully(buf);
        return readLong(buf, 0);
    }

    static int readInt(byte[] buf, int pos) {
        return (buf[pos] & 0xff) | ((buf[pos + 1] & 0xff) << 8)
                | ((buf[pos + 2] & 0xff) << 16) | ((buf[pos + 3] & 0xff) << 24);
    }

    static long readLong(byte[] buf, int pos) {
        return (readInt(buf, pos) & 0xffffffffL) | ((readInt(buf, pos + 4) & 0xffffffffL) << 32);
    }

    static void putInt(byte[] buf, int pos, int value) {
        for (int i = 0; i < 4; i++) {
            buf[pos + i] = (byte) (value >>> (8 * i));
        }
    }

    static void putLong(byte[] buf, int pos, long value) {
        putInt(buf, pos, (int) value);
        putInt(buf, pos + 4, (int) (value >>> 32));
    }
}
