/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.transport.tcp;

import java.net.Socket;
import java.util.concurrent.Executor;

import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.ProfileRegistry;
import org.beepcore.beep.core.Session;

/**
 * A session over a TCP connection.
 */
public class TCPNonBlockingSession extends Session {

    public TCPNonBlockingSession(Socket socket, ProfileRegistry registry, Executor executor, boolean initiator)
            throws BEEPException {
        super(socket, registry, executor, initiator);
    }

    /** An acceptor's selection key is cancelled before its socket closes. */
    public static boolean useKeyCancel() {
        return true;
    }
}
