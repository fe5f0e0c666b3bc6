/*
 * Takes a socket's remote host name, port and IP address text once, when the object is built, and
 * returns those stored values from its getters.
 */
package com.valmeto.pcsf.datatransport.impl;

import com.valmeto.pcsf.datatransport.ClientConnectionInfo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ClientConnectionInfoImpl implements ClientConnectionInfo {
	
	private boolean isIPv4 = true;
	private String  hostname = null;
	private int     clientPort = -1;
	private String  ipAddress = null;

	public ClientConnectionInfoImpl(Socket socket) {
		
		InetSocketAddress socketAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
		// A socket that is not connected has no remote address, so the fields keep their defaults:
		// IPv4 true, port -1, and null host name and address.
		if (socketAddress == null) {
			return;
		}
		
		// getHostName may do a reverse DNS lookup, so construction can block.
		hostname =     socketAddress.getHostName();
		clientPort =   socketAddress.getPort();
		InetAddress inetAddress = socketAddress.getAddress();
		// Only an IPv6 address clears the IPv4 flag.
		if (inetAddress instanceof Inet6Address) {
			isIPv4 = false;
			Inet6Address inet6Address = (Inet6Address) inetAddress;			
			ipAddress = inet6Address.getHostAddress();
		} else {
			isIPv4 = true;
			Inet4Address inet4Address = (Inet4Address) inetAddress;
			ipAddress = inet4Address.getHostAddress();
		}
		
	}
	
	@Override
	public boolean isClientIPv4() {
		return isIPv4;
	}

	@Override
	public String getClientHostname() {
		return hostname;
	}

	@Override
	public String getClientIPAddress() {
		return ipAddress;
	}

	@Override
	public int getClientPort() {
		return clientPort;
	}

}
