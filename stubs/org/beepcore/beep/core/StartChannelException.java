/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core;

/**
 * A refused channel start, with the reply code the peer gave.
 */
public class StartChannelException extends BEEPException {
    private static final long serialVersionUID = 1L;

    private final int code;

    public StartChannelException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
