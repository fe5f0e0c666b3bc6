/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core.event;

import org.beepcore.beep.core.Session;

/**
 * A session replaced by a new one over the same connection.
 */
public class SessionResetEvent extends SessionEvent {
    private static final long serialVersionUID = 1L;

    public SessionResetEvent(Session session) {
        super(session);
    }
}
