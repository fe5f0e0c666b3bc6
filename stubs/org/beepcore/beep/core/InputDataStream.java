/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The body of a received message.
 */
public class InputDataStream {
    private final InputStream in;

    InputDataStream(byte[] data) {
        this.in = new ByteArrayInputStream(data);
    }

    public InputStream getInputStream() {
        return in;
    }
}
