/*
 * Copies file data in one of two ways: channel to channel in a single transfer, or stream to file
 * through a 1 KB buffer. Each closes what it uses even when an IO step fails.
 */
package com.zennorex.active.shield.engine.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileUtils {
	
	public static void CopyFile(FileInputStream fromFile, FileOutputStream toFile) 
			throws IOException {
		
		FileChannel fromChannel = null;
		FileChannel toChannel = null;
		
        try {
            fromChannel = fromFile.getChannel();
            toChannel = toFile.getChannel();
            // Transfers from position 0 for the source's full size, whatever the stream's current
            // read position.
            fromChannel.transferTo(0, fromChannel.size(), toChannel);
        } finally {
            // The nested finally makes the destination channel close even if closing the source
            // throws.
            try {
                if (fromChannel != null) {
                    fromChannel.close();
                }
            } finally {
                if (toChannel != null) {
                    toChannel.close();
                }
            }
        }
    }

	public static void Copy(InputStream data, File outFile)
			throws IOException {

		OutputStream outStream = null;

		try {
			outStream = new FileOutputStream(outFile);

			final byte buffer[] = new byte[1024];
			int nRead;

			while ((nRead = data.read(buffer)) > 0) {
				outStream.write(buffer, 0, nRead);
			}
		} finally {
			// Also closes the caller's input stream, so that stream cannot be reused after Copy
			// returns.
			data.close();

			if (outStream != null) {
				outStream.close();
			}
		}
	}
}
