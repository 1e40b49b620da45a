package com.netease.ntunisdk.unifix.cps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * CPS channel of an APK. A v1-signed APK carries the channel as its zip comment; a v2-signed APK
 * carries it as an extra id-value pair in its APK Signing Block, which the v2 signature does not
 * cover.
 */
public class ApkChannelExtractor {

    /**
     * Returns the zip comment, or null when the APK has none.
     */
    public static String readComment(File apk) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(apk, "r");
        try {
            long endOffset = findEndRecord(raf);
            int length = (int) (raf.length() - endOffset - 22);
            if (length == 0) {
                return null;
            }
            byte[] comment = new byte[length];
            raf.seek(endOffset + 22);
            raf.readFully(comment);
            return new String(comment, StandardCharsets.UTF_8);
        } finally {
            raf.close();
        }
    }

    /**
     * The v1 channel is the zip comment itself; comment is the one already read from the APK,
     * and the APK is read when it is null.
     */
    public static String readV1Channel(File apk, String comment) throws IOException {
        return comment != null ? comment : readComment(apk);
    }

    /**
     * Writes the channel into the APK in place, replacing an earlier channel: into the signing
     * block when there is one (the central directory offset in the end record moves with it),
     * otherwise as the zip comment.
     */
    public static void writeChannel(File apk, String channel) throws IOException {
        byte[] value = channel.getBytes(StandardCharsets.UTF_8);
        RandomAccessFile raf = new RandomAccessFile(apk, "rw");
        try {
            long endOffset = findEndRecord(raf);
            ZipEndRecord endRecord = new ZipEndRecord(raf, (int) (raf.length() - endOffset));
            long centralDirOffset = endRecord.centralDirOffset;
            byte[] magic = new byte[16];
            if (centralDirOffset >= 32) {
                raf.seek(centralDirOffset - 16);
                raf.readFully(magic);
            }
            if (!ApkSigBlockReader.MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))) {
                raf.seek(endOffset + 20);
                raf.write(new byte[]{(byte) value.length, (byte) (value.length >>> 8)});
                raf.write(value);
                raf.setLength(raf.getFilePointer());
                return;
            }
            raf.seek(centralDirOffset - 24);
            long blockSize = ApkSigBlockReader.readBlockSize(raf);
            long blockOffset = centralDirOffset - blockSize - 8;
            byte[] block = new byte[(int) (blockSize + 8)];
            raf.seek(blockOffset);
            raf.readFully(block);

            ByteArrayOutputStream pairs = new ByteArrayOutputStream();
            int pos = 8;
            while (pos + 12 <= block.length - 24) {
                int length = (int) ApkSigBlockReader.readLong(block, pos);
                if (ApkSigBlockReader.readInt(block, pos + 8) != ApkV2ChannelReader.CHANNEL_ID) {
                    pairs.write(block, pos, 8 + length);
                }
                pos += 8 + length;
            }
            byte[] pairHead = new byte[12];
            ApkSigBlockReader.putLong(pairHead, 0, 4 + value.length);
            ApkSigBlockReader.putInt(pairHead, 8, ApkV2ChannelReader.CHANNEL_ID);
            pairs.write(pairHead);
            pairs.write(value);

            byte[] size = new byte[8];
            long newBlockSize = pairs.size() + 24;
            ApkSigBlockReader.putLong(size, 0, newBlockSize);
            // Central directory and end record follow the block; only the offset field changes.
            byte[] tail = new byte[(int) (raf.length() - centralDirOffset)];
            raf.seek(centralDirOffset);
            raf.readFully(tail);
            ApkSigBlockReader.putInt(tail, (int) (endOffset - centralDirOffset) + 16, (int) (blockOffset + 8 + newBlockSize));

            raf.seek(blockOffset);
            raf.write(size);
            raf.write(pairs.toByteArray());
            raf.write(size);
            raf.write(ApkSigBlockReader.MAGIC.getBytes(StandardCharsets.US_ASCII));
            raf.write(tail);
            raf.setLength(raf.getFilePointer());
        } finally {
            raf.close();
        }
    }

    /**
     * Offset of the end record: the last signature whose comment length reaches the file end.
     */
    private static long findEndRecord(RandomAccessFile raf) throws IOException {
        long fileLength = raf.length();
        int tailLength = (int) Math.min(fileLength, 22 + 0xffff);
        byte[] tail = new byte[tailLength];
        raf.seek(fileLength - tailLength);
        raf.readFully(tail);
        for (int pos = tailLength - 22; pos >= 0; pos--) {
            int commentLength = (tail[pos + 20] & 0xff) | ((tail[pos + 21] & 0xff) << 8);
            if (ApkSigBlockReader.readInt(tail, pos) == ZipEndRecord.SIGNATURE && pos + 22 + commentLength == tailLength) {
                return fileLength - tailLength + pos;
            }
        }
        throw new IOException("no zip end record");
    }
}
