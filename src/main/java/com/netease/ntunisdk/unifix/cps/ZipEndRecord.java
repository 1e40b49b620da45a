package com.netease.ntunisdk.unifix.cps;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The ZIP end-of-central-directory record that starts byteCountOfEocd bytes before the end of
 * the file (22 fixed bytes plus the comment).
 */
public class ZipEndRecord {
    static final int SIGNATURE = 0x06054b50;

    public final long centralDirOffset;

    public ZipEndRecord(RandomAccessFile raf, int byteCountOfEocd) throws IOException {
        long offset = raf.length() - byteCountOfEocd;
        byte[] record = new byte[22];
        raf.seek(offset);
        raf.readFully(record);
        if (ApkSigBlockReader.readInt(record, 0) != SIGNATURE) {
            throw new IOException("no zip end record at " + offset);
        }
        centralDirOffset = ApkSigBlockReader.readInt(record, 16) & 0xffffffffL;
    }
}
