package com.caltavia.androidmagicball.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper class to work with strings
 */
public final class StringUtils {

    /**
     * Reads all sequence of {@link InputStream} and returns it as {@link String}
     *
     * @param stream input stream
     * @return result string
     * @throws IOException if reading from the stream fails
     */
    public static String streamToString(InputStream stream) throws IOException {

        final ByteArrayOutputStream boas = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        int aux = 0;
        // read returns -1 at end of stream; each chunk is written only up to the count actually
        // read.
        while ((aux = stream.read(buffer)) > -1) {
            boas.write(buffer, 0, aux);
        }
        // Bytes are decoded with the platform default charset. The input stream is left open.
        String result = new String(boas.toByteArray());
        boas.close();
        return result;
    }
}
