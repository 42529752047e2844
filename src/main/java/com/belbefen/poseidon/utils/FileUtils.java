/*
 * Copies file or stream contents into a destination, closing what it uses even when copying fails.
 */
package com.belbefen.poseidon.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileUtils {

    /**
     * Copies in one channel transfer from position 0 for the source's current size; closing each
     * channel also closes the stream it came from.
     */
    public static void CopyFile(FileInputStream src, FileOutputStream dst) throws IOException {
        FileChannel srcChannel = null, dstChannel = null;
        try {
            srcChannel = src.getChannel();
            dstChannel = dst.getChannel();
            srcChannel.transferTo(0, srcChannel.size(), dstChannel);
        } finally {
            // The nested finally still closes the destination channel if closing the source
            // throws.
            try {
                if (srcChannel != null)
                    srcChannel.close();
            } finally {
                if (dstChannel != null)
                    dstChannel.close();
            }
        }
    }

    public static void Copy(InputStream src, File target) throws IOException {
        try (OutputStream stream = new FileOutputStream(target)) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            // The loop ends when read returns -1 at end of stream, and also on a zero-length read.
            while ((bytesRead = src.read(buffer)) > 0) {
                stream.write(buffer, 0, bytesRead);
            }
        } finally {
            // The caller's input stream is closed here, after the output stream, so it cannot be
            // reused afterwards.
            src.close();
        }
    }

}
