/*
 * Stand-in for NetEase's native bsdiff patcher (com.netease.unifix.PatchRaw), built on jbsdiff:
 * applies a bsdiff patch to the old file and writes the new one.
 */
package com.netease.unifix;

import io.sigpipe.jbsdiff.Patch;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public final class PatchRaw {
    private PatchRaw() {
    }

    /**
     * Returns 0 on success, 1 when a file cannot be read or written, 2 when the diff is not a
     * valid bsdiff patch of the old file. A temp path, when given, takes the output until it is
     * complete and is then renamed to the new path.
     */
    public static int patch(String oldPath, String diffPath, String newPath, String tempPath) {
        File out = new File(tempPath != null ? tempPath : newPath);
        byte[] old;
        byte[] diff;
        try {
            old = Files.readAllBytes(new File(oldPath).toPath());
            diff = Files.readAllBytes(new File(diffPath).toPath());
        } catch (IOException e) {
            return 1;
        }
        int result;
        try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(out))) {
            Patch.patch(old, diff, stream);
            result = 0;
        } catch (Exception e) {
            result = e instanceof FileNotFoundException ? 1 : 2;
        }
        if (result == 0 && tempPath != null && !out.renameTo(new File(newPath))) {
            result = 1;
        }
        if (result != 0) {
            out.delete();
        }
        return result;
    }
}
