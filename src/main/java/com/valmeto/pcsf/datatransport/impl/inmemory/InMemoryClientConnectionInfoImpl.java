/*
 * Reports placeholder client connection details for sessions with no network peer: not IPv4, null
 * hostname and address, and port -1.
 */
package com.valmeto.pcsf.datatransport.impl.inmemory;

import com.valmeto.pcsf.datatransport.ClientConnectionInfo;

public class InMemoryClientConnectionInfoImpl implements ClientConnectionInfo {

	@Override
	public boolean isClientIPv4() {
		return false;
	}

	@Override
	public String getClientHostname() {
		return null;
	}

	@Override
	public String getClientIPAddress() {
		return null;
	}

	@Override
	public int getClientPort() {
		return -1;
	}

}
