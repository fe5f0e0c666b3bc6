/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core;

/**
 * A wait that ran out of time.
 */
public class BEEPTimeoutException extends BEEPException {
    private static final long serialVersionUID = 1L;

    public BEEPTimeoutException(String message) {
        super(message);
    }
}
