/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core.event;

import java.util.EventObject;

import org.beepcore.beep.core.Session;

/**
 * An event of a session; the source is the Session.
 */
public class SessionEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public SessionEvent(Session session) {
        super(session);
    }
}
