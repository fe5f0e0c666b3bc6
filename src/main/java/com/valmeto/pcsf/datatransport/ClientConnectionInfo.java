package com.valmeto.pcsf.datatransport;

/**
 * The network address of the peer of a session.
 */
public interface ClientConnectionInfo {

    boolean isClientIPv4();

    String getClientHostname();

    String getClientIPAddress();

    int getClientPort();
}
