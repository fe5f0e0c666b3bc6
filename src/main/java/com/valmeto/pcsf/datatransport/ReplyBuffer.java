package com.valmeto.pcsf.datatransport;

/**
 * The replies to one sent request.
 */
public interface ReplyBuffer {

    DataTransportMessage getNextReply() throws DataTransportException;

    /**
     * Waits at most responseTimeout milliseconds for the next reply to start.
     */
    DataTransportMessage getNextReply(long responseTimeout) throws DataTransportException;

    boolean hasNext() throws DataTransportException;

    boolean hasNext(long timeout) throws DataTransportException;

    /**
     * The number of replies already received and not yet read.
     */
    int size();
}
