/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.transport.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executor;

import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.ProfileRegistry;
import org.beepcore.beep.transport.tcp.handlers.SelectorHandler;

/**
 * Opens a connection: init starts the connect on the executor and handleConnect makes the
 * session once it is connected. A failed connect closes the connector and wakes the threads
 * waiting on it. The stand-in connects with a blocking socket, so it needs no selector.
 */
public class Connector implements SelectorHandler {
    private final InetAddress addr;
    private final int port;
    private final ProfileRegistry registry;
    private final long timeout;
    private volatile Executor executor;
    private final Socket socket = new Socket();
    private volatile TCPNonBlockingSession session = null;
    private boolean closed = false;
    private Exception exceptionInHandling = null;

    public Connector(InetAddress addr, int port, ProfileRegistry registry, long timeout, String serverName,
            Executor executor, TCPSelector selector) throws IOException {
        this.addr = addr;
        this.port = port;
        this.registry = registry;
        this.timeout = timeout;
        this.executor = executor;
    }

    public void init() throws IOException {
        executor.execute(() -> {
            try {
                socket.connect(new InetSocketAddress(addr, port), (int) Math.min(timeout, Integer.MAX_VALUE));
                handleConnect();
            } catch (IOException | BEEPException | RuntimeException e) {
                synchronized (this) {
                    exceptionInHandling = e;
                    close();
                    notifyAll();
                }
            }
        });
    }

    public void handleConnect() throws BEEPException {
        session = new TCPNonBlockingSession(socket, registry, executor, true);
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized Exception getExceptionInHandling() {
        return exceptionInHandling;
    }

    public synchronized void close() {
        closed = true;
        if (session != null) {
            session.terminate("connector closed");
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public TCPNonBlockingSession getSession() {
        return session;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }
}
