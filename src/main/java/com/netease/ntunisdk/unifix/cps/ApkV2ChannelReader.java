package com.netease.ntunisdk.unifix.cps;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the CPS channel from the id-value pairs of an APK Signing Block. The channel is the
 * UTF-8 value of the pair with CHANNEL_ID; the signature pairs are left alone.
 */
public class ApkV2ChannelReader {
    static final int CHANNEL_ID = 0x50434655; // "UFCP"

    private final RandomAccessFile raf;
    private final long blockOffset;

    /**
     * blockOffset is where the signing block starts (its leading size field).
     */
    public ApkV2ChannelReader(RandomAccessFile raf, long blockOffset) {
        this.raf = raf;
        this.blockOffset = blockOffset;
    }

    /**
     * Returns null when the block holds no channel pair.
     */
    public String readChannel() throws IOException {
        raf.seek(blockOffset);
        long blockSize = ApkSigBlockReader.readBlockSize(raf);
        // Pairs run up to the trailing size field and magic (8 + 16 bytes).
        long pairsEnd = blockOffset + 8 + blockSize - 24;
        long pos = blockOffset + 8;
        byte[] head = new byte[12];
        while (pos + 12 <= pairsEnd) {
            raf.seek(pos);
            raf.readFully(head);
            long length = ApkSigBlockReader.readLong(head, 0);
            if (ApkSigBlockReader.readInt(head, 8) == CHANNEL_ID) {
                byte[] value = new byte[(int) (length - 4)];
                raf.readFully(value);
                return new String(value, StandardCharsets.UTF_8);
            }
            pos += 8 + length;
        }
        return null;
    }
}
