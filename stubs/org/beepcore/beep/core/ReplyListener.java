/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core;

/**
 * Receives the replies to one request.
 */
public interface ReplyListener {
    void receiveRPY(Message message);

    void receiveANS(Message message);

    void receiveNUL(Message message);
}
