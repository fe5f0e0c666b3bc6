package com.valmeto.pcsf.datatransport.compression;

/**
 * The size in bytes of the blocks compressed at a time.
 */
public final class CompressionBufferSize {

    private final int bytes;

    public CompressionBufferSize(int bytes) {
        this.bytes = bytes;
    }

    public int value() {
        return bytes;
    }

    /**
     * The number of bytes as text, for example "4096".
     */
    @Override
    public String toString() {
        return Integer.toString(bytes);
    }
}
