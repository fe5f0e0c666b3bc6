package com.valmeto.pcsf.datatransport.impl;

/**
 * This singleton class is used for multi-threaded operations
 *
 */
public class DataTransportMonitor {
	
    /**
     * Single instance of this class
     */
	public static DataTransportMonitor frameworkMonitor = new DataTransportMonitor();
	
	/**
	 * Private constructor
	 */
	private DataTransportMonitor() {}
		
	/**
	 * Verifies the lock
	 */
	public void verifyLock() {
	    // The caller must hold this monitor's lock (synchronized on it). This is checked only when
	    // assertions are enabled.
	    assert Thread.holdsLock(this);
	}
}
