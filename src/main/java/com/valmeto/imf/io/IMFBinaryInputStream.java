/*
 * Extends DataInputStream with readString, which reads the tagged, length-prefixed form: one 'S'
 * byte, a big-endian int byte count, then that many UTF-8 bytes.
 */
package com.valmeto.imf.io;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A data stream that also reads IMF binary strings.
 */
public class IMFBinaryInputStream extends DataInputStream {

    private static final int STRING_TAG = 'S';
    private static final int MAX_STRING_LENGTH = 1024 * 1000;

    public IMFBinaryInputStream(InputStream in) {
        super(in);
    }

    /**
     * Reads a string written by IMFBinaryOutputStream.writeString.
     */
    public String readString() throws IOException {
        try {
            if (read() != STRING_TAG) {
                throw new IOException("The data is not an IMF string");
            }
            int length = readInt();
            // A negative count, or one above 1,024,000 bytes, is refused before any array is
            // allocated.
            if (length < 0 || length > MAX_STRING_LENGTH) {
                throw new IOException("Bad IMF string length: " + length);
            }
            byte[] bytes = new byte[length];
            readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw e;
        } catch (java.io.IOException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
