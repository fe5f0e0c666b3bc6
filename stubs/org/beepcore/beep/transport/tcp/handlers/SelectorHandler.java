/*
 * Stand-in for the BEEP library (org.beepcore.beep): a small replacement written for this
 * project from the calls the data transport library makes. See README.md.
 */
package org.beepcore.beep.transport.tcp.handlers;

import java.util.concurrent.Executor;

/**
 * An acceptor or connector working with a TCPSelector; its executor runs its sessions' work.
 */
public interface SelectorHandler {
    void setExecutor(Executor executor);
}
