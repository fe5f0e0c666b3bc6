/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core;

/**
 * A received request (MSG). It is answered by one RPY, or by any number of ANS ended by a NUL.
 */
public class MessageMSG extends Message {

    MessageMSG(Channel channel, int msgno, byte[] payload) {
        super(channel, msgno, payload);
    }

    public void sendRPY(ByteOutputDataStream stream) throws BEEPException {
        channel.getSession().send(Session.RPY, channel.getNumber(), msgno, stream.getBytes());
    }

    public void sendANS(ByteOutputDataStream stream) throws BEEPException {
        channel.getSession().send(Session.ANS, channel.getNumber(), msgno, stream.getBytes());
    }

    public void sendNUL() throws BEEPException {
        channel.getSession().send(Session.NUL, channel.getNumber(), msgno, new byte[0]);
    }
}
