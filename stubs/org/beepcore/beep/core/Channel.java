/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.core;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One channel of a session: requests go out with sendMSG, and the channel's RequestHandler gets
 * the peer's requests.
 */
public class Channel {
    static final int STATE_STARTING = 0;
    public static final int STATE_ACTIVE = 2;
    static final int STATE_CLOSED = 4;

    private final Session session;
    private final int number;
    private final StartChannelListener listener;
    private final Map<Integer, ReplyListener> replyListeners = new ConcurrentHashMap<>();
    private final AtomicInteger nextMsgno = new AtomicInteger(1);
    private volatile RequestHandler requestHandler = null;
    private volatile Object appData = null;
    private volatile String startData = null;
    volatile int state = STATE_STARTING;
    /** The peer's answer to this channel's start or close request. */
    volatile CompletableFuture<String> reply = new CompletableFuture<>();

    Channel(Session session, int number, StartChannelListener listener) {
        this.session = session;
        this.number = number;
        this.listener = listener;
    }

    public Session getSession() {
        return session;
    }

    int getNumber() {
        return number;
    }

    /** The profile that answers the peer's request to close this channel. */
    StartChannelListener getListener() {
        return listener;
    }

    public Object getAppData() {
        return appData;
    }

    public void setAppData(Object appData) {
        this.appData = appData;
    }

    public int getState() {
        return state;
    }

    RequestHandler getRequestHandler() {
        return requestHandler;
    }

    public void setRequestHandler(RequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    /** The data that the start reply carries: set by the profile that accepts the channel. */
    public String getStartData() {
        return startData;
    }

    public void setStartData(String startData) {
        this.startData = startData;
    }

    public void sendMSG(ByteOutputDataStream stream, ReplyListener replyListener) throws BEEPException {
        sendMSG(stream, replyListener, 0);
    }

    /**
     * Refuses a channel that is not open. A send still writing when the timeout (0: none) is spent
     * gives up with BEEPTimeoutException and ends the session, whose frame is then cut off.
     */
    public void sendMSG(ByteOutputDataStream stream, ReplyListener replyListener, long timeout)
            throws BEEPException {
        if (state != STATE_ACTIVE) {
            throw new BEEPException(this + " is not open");
        }
        int msgno = nextMsgno.getAndIncrement();
        replyListeners.put(msgno, replyListener);
        session.send(Session.MSG, number, msgno, stream.getBytes(), timeout);
    }

    void receiveReply(int type, Message message) {
        if (type == Session.ANS) {
            replyListeners.get(message.msgno).receiveANS(message);
        } else if (type == Session.RPY) {
            replyListeners.remove(message.msgno).receiveRPY(message);
        } else {
            replyListeners.remove(message.msgno).receiveNUL(message);
        }
    }

    public void close() throws BEEPException {
        if (state == STATE_ACTIVE) {
            session.closeChannel(this);
        }
    }

    @Override
    public String toString() {
        return "channel " + number + " of " + session;
    }
}
