/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.lib;

import java.util.LinkedList;

import org.beepcore.beep.core.BEEPInterruptedException;
import org.beepcore.beep.core.BEEPTimeoutException;
import org.beepcore.beep.core.Message;
import org.beepcore.beep.core.ReplyListener;
import org.beepcore.beep.core.Session;
import org.beepcore.beep.core.event.SessionEvent;
import org.beepcore.beep.core.event.SessionListener;
import org.beepcore.beep.core.event.SessionResetEvent;

/**
 * Collects the replies to one request for a reader that waits on them. A wait ends with
 * BEEPTimeoutException when its time runs out and with BEEPInterruptedException when the session
 * closes first. A timeout of 0 waits without limit.
 */
public class InterruptibleReply implements ReplyListener, SessionListener {
    private final Session session;
    private final LinkedList<Message> replies = new LinkedList<>();
    private boolean complete = false;
    private boolean interrupted = false;

    public InterruptibleReply(Session session) {
        this.session = session;
        session.addSessionListener(this);
    }

    public synchronized void receiveRPY(Message message) {
        replies.add(message);
        completed();
    }

    public synchronized void receiveANS(Message message) {
        replies.add(message);
        notifyAll();
    }

    public synchronized void receiveNUL(Message message) {
        completed();
    }

    private void completed() {
        complete = true;
        session.removeSessionListener(this);
        notifyAll();
    }

    public synchronized void sessionClosed(SessionEvent e) {
        interrupted = true;
        notifyAll();
    }

    public void greetingReceived(SessionEvent e) {
    }

    public void sessionReset(SessionResetEvent e) {
    }

    public synchronized Message getNextReply(long timeout) throws BEEPTimeoutException, BEEPInterruptedException {
        await(timeout);
        return replies.removeFirst();
    }

    public boolean hasNext() throws BEEPTimeoutException, BEEPInterruptedException {
        return hasNext(0);
    }

    public synchronized boolean hasNext(long timeout) throws BEEPTimeoutException, BEEPInterruptedException {
        await(timeout);
        return !replies.isEmpty();
    }

    public synchronized int size() {
        return replies.size();
    }

    private void await(long timeout) throws BEEPTimeoutException, BEEPInterruptedException {
        long deadline = System.currentTimeMillis() + timeout;
        while (replies.isEmpty() && !complete) {
            if (interrupted) {
                throw new BEEPInterruptedException("the session closed while waiting for a reply");
            }
            long left = deadline - System.currentTimeMillis();
            if (timeout != 0 && left <= 0) {
                throw new BEEPTimeoutException("no reply within " + timeout + " ms");
            }
            try {
                wait(timeout == 0 ? 0 : left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new BEEPInterruptedException("interrupted while waiting for a reply");
            }
        }
    }
}
