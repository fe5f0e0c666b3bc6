/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core;

/**
 * A wait that ended because the session closed or the thread was interrupted.
 */
public class BEEPInterruptedException extends BEEPException {
    private static final long serialVersionUID = 1L;

    public BEEPInterruptedException(String message) {
        super(message);
    }
}
