package com.valmeto.pcsf.datatransport.impl;

import com.valmeto.messages.InfaMessage;
import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportSelector;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.beepcore.beep.transport.tcp.SelectorShutdownHandler;
import org.beepcore.beep.transport.tcp.TCPSelector;

/**
 * This class is an implementation of a DataTransportSelector using a BEEP TCPSelector
 * 
 */
public class DataTransportSelectorImpl implements DataTransportSelector {
	
	/**
	 * Reference to the underlying BEEP TCPSelector
	 */
	private TCPSelector tcpSelector;
	
	/**
	 * Reference to the executor
	 */
	private ExecutorService executor;
        
        /**
         * The logger
         */
        private final Logger LOG4J_LOGGER = Logger.getLogger(this.getClass());

	
	/**
	 * Constructor
	 * 
	 * @param executor
	 * 			the executor to be used
	 * @param shutdownHandler
	 * 			the handler for shutdown
	 */
	protected DataTransportSelectorImpl(ExecutorService executor, SelectorShutdownHandler shutdownHandler)
	throws DataTransportException {
	    try {
            this.executor = executor;
            // The executor is stored first, and the selector is built on that same executor.
            this.tcpSelector = new TCPSelector( executor, shutdownHandler);
            // The selector loop is started on the executor here. run() would run the same loop on
            // the calling thread as well.
            executor.execute(tcpSelector);
        } catch (IOException e) {
            // Failure to open the selector is logged as fatal before it is rethrown.
            LOG4J_LOGGER.fatal(e.getMessage(), e);            
            throw new DataTransportException(e, DtfMsg.UNABLE_TO_OPEN_SELECTOR);
        }
        
	}

	/**
	 * Returns the underlying TCPSelector
	 */
	protected TCPSelector getTCPSelector() {
		return tcpSelector;
	}

	/**
	 * Start this selector's main loop
	 */
	public void run() {
		tcpSelector.run();
	}
	
	public void close() throws DataTransportException {
	    tcpSelector.close();
	    try {
                // Close waits at most 10 seconds. The timeout result is not checked, so close can
                // return before the executor has terminated.
                executor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt while waiting is reported as a selector-closing error.
                InfaMessage err = DtfMsg.getInfaMessage(
                        DtfMsg.ERROR_CLOSING_SELECTOR_msg, e.getMessage());
                throw new DataTransportException(e, err);
            }
	}

}
