/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core;

/**
 * A failure in the BEEP layer.
 */
public class BEEPException extends Exception {
    private static final long serialVersionUID = 1L;

    public BEEPException(String message) {
        super(message);
    }
}
