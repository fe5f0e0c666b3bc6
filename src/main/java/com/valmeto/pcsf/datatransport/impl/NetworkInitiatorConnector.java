/*
 * Extends the BEEP TCP Connector so a thread can learn, or wait to learn, that the connect
 * handshake finished: handleConnect sets a flag and calls notify on this object under its monitor,
 * which establishedConnection also takes.
 */
package com.valmeto.pcsf.datatransport.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.Executor;

import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.ProfileRegistry;
import org.beepcore.beep.transport.tcp.Connector;
import org.beepcore.beep.transport.tcp.TCPSelector;

public class NetworkInitiatorConnector extends Connector {
	private boolean establishedConnection = false;
	public NetworkInitiatorConnector(InetAddress addr, int port,
			ProfileRegistry registry, long timeout, String serverName, Executor executor,
			TCPSelector selector) throws IOException {
		super(addr, port, registry, timeout, serverName, executor, selector);
	}
	
	synchronized 
	public boolean establishedConnection() {
		return this.establishedConnection;
	}
	
	public void handleConnect() throws BEEPException {
		synchronized (this) {
			super.handleConnect();
			// Set only after the base handleConnect returns, so a BEEPException leaves it false
			// and wakes nobody; notify wakes a single waiting thread.
			establishedConnection = true;
			this.notify();
		}
	}
}
