/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.transport.tcp;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.concurrent.ExecutorService;

/**
 * The select loop that accepts connections for the acceptors registered with it.
 */
public class TCPSelector implements Runnable {
    private final Selector selector;
    private final ExecutorService executor;
    private final SelectorShutdownHandler shutdownHandler;
    private volatile boolean closed = false;

    public TCPSelector(ExecutorService executor, SelectorShutdownHandler shutdownHandler) throws IOException {
        this.selector = Selector.open();
        this.executor = executor;
        this.shutdownHandler = shutdownHandler;
    }

    public void run() {
        try {
            while (!closed) {
                selector.select();
                for (SelectionKey key : selector.selectedKeys()) {
                    if (key.isValid() && key.isAcceptable()) {
                        ((Acceptor) key.attachment()).accept();
                    }
                }
                selector.selectedKeys().clear();
            }
            selector.close();
        } catch (IOException e) {
            close();
        }
    }

    SelectionKey register(ServerSocketChannel channel, Acceptor acceptor) throws ClosedChannelException {
        SelectionKey key = channel.register(selector, SelectionKey.OP_ACCEPT, acceptor);
        selector.wakeup();
        return key;
    }

    /** Ends the loop, tells the shutdown handler and shuts the executor down. */
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        selector.wakeup();
        shutdownHandler.onShutdown();
        executor.shutdown();
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
