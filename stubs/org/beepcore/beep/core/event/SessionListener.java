/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core.event;

/**
 * Hears of a session's greeting, close and reset.
 */
public interface SessionListener {
    void greetingReceived(SessionEvent e);

    void sessionClosed(SessionEvent e);

    void sessionReset(SessionResetEvent e);
}
