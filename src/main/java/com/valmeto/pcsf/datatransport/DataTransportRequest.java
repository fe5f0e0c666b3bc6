package com.valmeto.pcsf.datatransport;

/**
 * A request received on a channel, answered with one or more replies.
 */
public interface DataTransportRequest {

    DataTransportMessage getMessage() throws DataTransportException;

    DataTransportChannel getChannel();

    /**
     * Sends one reply; more may follow.
     */
    void sendReply(DataTransportMessage message) throws DataTransportException;

    /**
     * Sends the last reply and closes the request.
     */
    void sendReplyAndClose(DataTransportMessage message) throws DataTransportException;

    void close() throws DataTransportException;

    boolean isClosed();
}
