package com.valmeto.pcsf.datatransport;

/**
 * A channel of a session over which requests are sent and replies received.
 */
public interface DataTransportChannel {

    /**
     * Sets the handler that receives the requests arriving on this channel.
     */
    void setRequestHandler(DataTransportRequestHandler requestHandler);

    void close() throws DataTransportException;

    boolean isOpen();

    DataTransportSession getSession();

    ReplyBuffer sendRequest(DataTransportMessage message) throws DataTransportException;

    ReplyBuffer sendRequest(DataTransportMessage message, long requestTimeoutInMillis)
            throws DataTransportException;

    boolean isDefaultChannel();

    void setAppData(Object obj);

    Object getAppData();
}
