/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.profile.sasl;

/**
 * The peer has no authenticator to check the credentials with.
 */
public class SASLAuthenticatorNotAvailableException extends SASLException {
    private static final long serialVersionUID = 1L;

    public SASLAuthenticatorNotAvailableException(String message) {
        super(message);
    }
}
