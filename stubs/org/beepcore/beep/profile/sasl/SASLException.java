/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.profile.sasl;

import org.beepcore.beep.core.BEEPException;

/**
 * A failed SASL authentication, with the peer's reason.
 */
public class SASLException extends BEEPException {
    private static final long serialVersionUID = 1L;

    public SASLException(String message) {
        super(message);
    }
}
