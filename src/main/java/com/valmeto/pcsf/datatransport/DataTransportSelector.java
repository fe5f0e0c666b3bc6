package com.valmeto.pcsf.datatransport;

/**
 * The network event loop shared by the sessions and listeners of a framework.
 */
public interface DataTransportSelector {

    /**
     * Runs the selector loop on the calling thread.
     */
    void run();

    void close() throws DataTransportException;
}
