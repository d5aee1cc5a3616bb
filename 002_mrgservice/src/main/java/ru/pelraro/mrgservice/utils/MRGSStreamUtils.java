/*
 * Copies everything left in an input stream to an output stream in chunks of 8192 bytes; neither
 * stream is flushed or closed here.
 */
package ru.pelraro.mrgservice.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MRGSStreamUtils {

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
