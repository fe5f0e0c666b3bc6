/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core;

/**
 * What a session has been tuned to: authenticated, encrypted.
 */
public class SessionTuningProperties {
    public static final SessionTuningProperties emptyTuningProperties = new SessionTuningProperties();

    private volatile boolean authenticated = false;
    private volatile boolean encrypted = false;

    public void setAuthenticated() {
        authenticated = true;
    }

    public void setEncrypted() {
        encrypted = true;
    }

    public boolean getEncrypted() {
        return encrypted;
    }
}
