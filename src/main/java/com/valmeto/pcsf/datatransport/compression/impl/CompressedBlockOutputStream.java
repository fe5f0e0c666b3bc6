/*
 * Buffers writes in inBuf and, when it fills or flush is called, deflates its contents as one
 * self-contained block. It then writes the big-endian header and the compressed bytes and flushes
 * the underlying stream. For example, with a bufferSize of 4096, a write of 10000 bytes sends
 * blocks when 4096 and 8192 bytes have been written and keeps 1808 bytes pending until the next
 * flush.
 */
package com.valmeto.pcsf.datatransport.compression.impl;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.Deflater;

/**
 * Collects written bytes and sends them as deflated blocks: an int compressed length, an int
 * uncompressed length (both big-endian), then the compressed bytes. A block is sent when the
 * buffer is full and on every flush.
 */
public class CompressedBlockOutputStream extends FilterOutputStream {

    private final byte[] inBuf;
    private byte[] outBuf;
    private int len = 0;
    private final Deflater deflater;

    public CompressedBlockOutputStream(OutputStream out, int bufferSize, int level, int strategy)
            throws IOException {
        super(out);
        this.inBuf = new byte[bufferSize];
        // Leaves room for input that does not shrink; compressAndSend doubles the array when
        // deflate fills it.
        this.outBuf = new byte[bufferSize + 64];
        this.deflater = new Deflater(level);
        this.deflater.setStrategy(strategy);
    }

    @Override
    public void write(int b) throws IOException {
        inBuf[len++] = (byte) b;
        if (len == inBuf.length) {
            compressAndSend();
        }
    }

    @Override
    public void write(byte[] b, int off, int n) throws IOException {
        while (n > 0) {
            int count = Math.min(n, inBuf.length - len);
            System.arraycopy(b, off, inBuf, len, count);
            len += count;
            off += count;
            n -= count;
            if (len == inBuf.length) {
                compressAndSend();
            }
        }
    }

    /**
     * Sends the pending bytes as a block, then flushes the underlying stream.
     */
    @Override
    public void flush() throws IOException {
        compressAndSend();
        out.flush();
    }

    @Override
    public void close() throws IOException {
        try {
            flush();
        } finally {
            deflater.end();
            out.close();
        }
    }

    private void compressAndSend() throws IOException {
        if (len == 0) {
            return;
        }
        deflater.setInput(inBuf, 0, len);
        deflater.finish();
        int compressed = 0;
        // Because finish() was called, looping until finished() drains every compressed byte of
        // this block into outBuf.
        while (!deflater.finished()) {
            if (compressed == outBuf.length) {
                outBuf = Arrays.copyOf(outBuf, outBuf.length * 2);
            }
            compressed += deflater.deflate(outBuf, compressed, outBuf.length - compressed);
        }
        writeInt(compressed);
        writeInt(len);
        out.write(outBuf, 0, compressed);
        out.flush();
        // Resetting makes the next block start a fresh stream, which matches the inflater reset on
        // the reading side.
        deflater.reset();
        len = 0;
    }

    private void writeInt(int v) throws IOException {
        out.write((v >>> 24) & 0xFF);
        out.write((v >>> 16) & 0xFF);
        out.write((v >>> 8) & 0xFF);
        out.write(v & 0xFF);
    }
}
