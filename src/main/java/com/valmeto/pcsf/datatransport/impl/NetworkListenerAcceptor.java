/*
 * Accepts incoming BEEP TCP connections and wraps each one in a DataTransportSessionImpl, keeping
 * open sessions in a list guarded by DataTransportMonitor.frameworkMonitor. Each wrapper gets an
 * AcceptedSessionTracker that removes it from the list when BEEP reports the session closed.
 * closeOpenSessions drains the list and closes what is left. Connections that arrive while the
 * framework shuts down are refused.
 */
package com.valmeto.pcsf.datatransport.impl;

import com.valmeto.pcsf.datatransport.DataTransportException;
import com.valmeto.pcsf.datatransport.DataTransportSession;
import com.valmeto.pcsf.datatransport.SessionHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.ProfileRegistry;
import org.beepcore.beep.transport.tcp.Acceptor;
import org.beepcore.beep.transport.tcp.TCPNonBlockingSession;
import org.beepcore.beep.transport.tcp.TCPSelector;

public class NetworkListenerAcceptor extends Acceptor {
	private SessionHandler sessionHandler;
	private ArrayList<DataTransportSession> openAcceptedSessions;
	private DataTransportFrameworkImpl framework;
	
	public NetworkListenerAcceptor(InetAddress addr, int port,
			ProfileRegistry registry, Executor executor,
			TCPSelector selector, SessionHandler sessionHandler, DataTransportFrameworkImpl framework) throws IOException {
		super(addr, port, registry, executor, selector);
		this.sessionHandler = sessionHandler;
		this.framework = framework;
		this.openAcceptedSessions = new ArrayList<DataTransportSession>();
	}
	
	public TCPNonBlockingSession handleAccept(Socket s) throws BEEPException {
		// No new sessions are created while the framework is shutting down.
		if (this.framework.isShuttingDown()) {
			throw new BEEPException(DtfMsg.UNABLE_TO_ESTABLISH_SESSION.getInfaMessage().getMessage());
		}
		
		TCPNonBlockingSession sess = super.handleAccept(s);

		AcceptedSessionTracker sessionTracker = new AcceptedSessionTracker();
		// The wrapper's constructor calls the handler's onStartSession before the session is
		// listed and before init starts it; each session gets its own serializer, and this
		// acceptor serves as its selector handler.
		DataTransportSessionImpl sessionImpl = new DataTransportSessionImpl(sess, 
				sessionHandler, sessionTracker, this, new NetworkSerializer(), getExecutor());
		synchronized(DataTransportMonitor.frameworkMonitor) {
			this.openAcceptedSessions.add(sessionImpl);
		}
		
		sess.init(0);
		
		return sess;
	}
	
	private class AcceptedSessionTracker 
	implements SessionShutdownHandler {
		
		public void onCloseSession(DataTransportSession session) {
			synchronized(DataTransportMonitor.frameworkMonitor) {	
				NetworkListenerAcceptor.this.openAcceptedSessions.remove(session);
			}
		}
	}
	
	public void closeOpenSessions() throws DataTransportException {
		// If there's an exception, we just keep going
		//
		while (true) {
			try {
				DataTransportSession sess = null;
				synchronized(DataTransportMonitor.frameworkMonitor) {
					if (openAcceptedSessions.isEmpty()) break;
					
					// Removed under the lock but closed outside it, so the monitor is not held
					// during the BEEP close; the tracker's later remove then finds nothing.
					sess = openAcceptedSessions.remove(0);
				}
				assert (sess != null);
				if (sess.isOpen()) sess.close();
			} catch (DataTransportException e) {	
				// A failed close is skipped; the session has already left the list, so the loop
				// moves on and ends only when the list is empty.
				continue;
			}
		}
	}
}
