package com.valmeto.imf.io;

/**
 * An error while reading or writing IMF binary data.
 */
public class IOException extends java.io.IOException {

    private static final long serialVersionUID = 1L;

    public IOException(String message) {
        super(message);
    }

    public IOException(String message, Throwable cause) {
        super(message, cause);
    }
}
