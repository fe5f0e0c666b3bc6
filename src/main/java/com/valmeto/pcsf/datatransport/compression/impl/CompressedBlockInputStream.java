/*
 * Reverses CompressedBlockOutputStream. Each block header gives a compressed and an uncompressed
 * length, the compressed bytes are inflated into outBuf, and read serves from outBuf until it is
 * used up, after which fill pulls the next block. Both buffers only grow and are reused across
 * blocks.
 */
package com.valmeto.pcsf.datatransport.compression.impl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads the blocks written by CompressedBlockOutputStream and serves the inflated bytes. The
 * stream ends cleanly only where a block header would start.
 */
public class CompressedBlockInputStream extends InputStream {

    private final DataInputStream in;
    private final Inflater inflater = new Inflater();
    private byte[] inBuf = new byte[0];
    private byte[] outBuf = new byte[0];
    private int outLen = 0;
    private int outPos = 0;

    public CompressedBlockInputStream(InputStream in) throws IOException {
        this.in = new DataInputStream(in);
    }

    @Override
    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        // Masking turns the signed byte into 0 to 255, so -1 stays reserved for end of stream.
        return outBuf[outPos++] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        // A single call never crosses a block boundary; it returns at most what is left of the
        // current block.
        int count = Math.min(len, outLen - outPos);
        System.arraycopy(outBuf, outPos, b, off, count);
        outPos += count;
        return count;
    }

    @Override
    public void close() throws IOException {
        inflater.end();
        in.close();
    }

    /**
     * Reads blocks until bytes are available; false at the end of the stream.
     */
    private boolean fill() throws IOException {
        // Looping means a block that inflates to zero bytes is skipped rather than reported as end
        // of stream.
        while (outPos >= outLen) {
            if (!readBlock()) {
                return false;
            }
        }
        return true;
    }

    private boolean readBlock() throws IOException {
        // Only this first header byte may meet end of stream cleanly; after it, a truncated block
        // makes the reads that follow throw EOFException.
        int first = in.read();
        if (first == -1) {
            return false;
        }
        // Rebuilds the big-endian int from the byte already read and three more; for example, the
        // bytes 00 00 00 0A give a compressed length of 10.
        int compressed = (first << 24) | (in.readUnsignedByte() << 16)
                | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
        int uncompressed = in.readInt();
        if (inBuf.length < compressed) {
            inBuf = new byte[compressed];
        }
        if (outBuf.length < uncompressed) {
            outBuf = new byte[uncompressed];
        }
        in.readFully(inBuf, 0, compressed);

        // Each block is a separate deflate stream, so the inflater is reset before every block.
        inflater.reset();
        inflater.setInput(inBuf, 0, compressed);
        int n = 0;
        try {
            while (n < uncompressed) {
                int count = inflater.inflate(outBuf, n, uncompressed - n);
                // No output while the inflater is finished, short of input or waiting for a
                // dictionary means the data ends before the stated length; without this check the
                // loop would never end.
                if (count == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("Compressed block is shorter than its stated length");
                }
                n += count;
            }
        } catch (DataFormatException e) {
            throw new IOException(e.getMessage(), e);
        }
        outLen = uncompressed;
        outPos = 0;
        return true;
    }
}
