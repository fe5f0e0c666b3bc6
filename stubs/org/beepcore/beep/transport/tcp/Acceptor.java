/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.transport.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.ProfileRegistry;
import org.beepcore.beep.transport.tcp.handlers.SelectorHandler;

/**
 * Listens on a port: the constructor binds it, init registers it with the selector, and each
 * accepted connection is handed to handleAccept on the executor.
 */
public class Acceptor implements SelectorHandler {
    private final ServerSocketChannel serverChannel;
    private final ProfileRegistry registry;
    private final TCPSelector selector;
    private volatile Executor executor;
    private volatile SelectionKey selectionKey = null;

    public Acceptor(InetAddress addr, int port, ProfileRegistry registry, Executor executor,
            TCPSelector selector) throws IOException {
        this.serverChannel = ServerSocketChannel.open();
        this.serverChannel.bind(new InetSocketAddress(addr, port));
        this.serverChannel.configureBlocking(false);
        this.registry = registry;
        this.executor = executor;
        this.selector = selector;
    }

    public void init() throws IOException {
        selectionKey = selector.register(serverChannel, this);
    }

    /** Called by the selector when a connection is waiting. */
    void accept() {
        try {
            SocketChannel channel = serverChannel.accept();
            if (channel == null) {
                return;
            }
            try {
                executor.execute(() -> {
                    try {
                        handleAccept(channel.socket());
                    } catch (BEEPException e) {
                        close(channel);
                    }
                });
            } catch (RejectedExecutionException e) {
                close(channel);
            }
        } catch (IOException e) {
            // the listening socket was closed while a connection waited
        }
    }

    private static void close(SocketChannel channel) {
        try {
            channel.close();
        } catch (IOException e) {
            // nothing more to do with it
        }
    }

    public TCPNonBlockingSession handleAccept(Socket socket) throws BEEPException {
        return new TCPNonBlockingSession(socket, registry, executor, false);
    }

    public ServerSocket getServerSocket() {
        return serverChannel.socket();
    }

    public SelectionKey getSelectionKey() {
        return selectionKey;
    }

    public Executor getExecutor() {
        return executor;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }
}
