package com.valmeto.pcsf.datatransport;

/**
 * Receives the requests arriving on a channel.
 */
public interface DataTransportRequestHandler {

    void onReceiveRequest(DataTransportRequest request);
}
