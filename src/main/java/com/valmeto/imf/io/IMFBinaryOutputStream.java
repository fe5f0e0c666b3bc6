package com.valmeto.imf.io;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A data stream that also writes IMF binary strings.
 */
public class IMFBinaryOutputStream extends DataOutputStream {

    private static final int STRING_TAG = 'S';

    public IMFBinaryOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Writes the tag byte 'S', the int length in bytes, then the UTF-8 bytes.
     */
    public void writeString(String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        try {
            writeByte(STRING_TAG);
            writeInt(bytes.length);
            write(bytes);
        } catch (java.io.IOException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
