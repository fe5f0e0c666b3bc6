/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core;

/**
 * The body of an outgoing message.
 */
public class ByteOutputDataStream {
    private final byte[] data;

    public ByteOutputDataStream(byte[] data) {
        this.data = data;
    }

    byte[] getBytes() {
        return data;
    }
}
