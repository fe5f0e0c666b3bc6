/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core;

/**
 * A received message: a request, or one reply to a request.
 */
public class Message {
    final Channel channel;
    final int msgno;
    private final InputDataStream data;

    Message(Channel channel, int msgno, byte[] payload) {
        this.channel = channel;
        this.msgno = msgno;
        this.data = new InputDataStream(payload);
    }

    public InputDataStream getDataStream() {
        return data;
    }

    public Channel getChannel() {
        return channel;
    }
}
