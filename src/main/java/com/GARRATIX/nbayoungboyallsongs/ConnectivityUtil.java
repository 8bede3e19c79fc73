/*
 * Walks the java.net interface list once, stopping at the first interface that qualifies; any
 * failure to list the interfaces reads as offline.
 */
package com.GARRATIX.nbayoungboyallsongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells from the device's network interfaces whether it has a connection, without a Context.
 */
public class ConnectivityUtil {

	/**
	 * True when an interface other than loopback is up and has an address.
	 */
	static boolean isConnected() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Any address counts, link-local ones included, so a true result means an
				// interface is configured, not that the internet is reachable.
				if (networkInterface.isUp() && !networkInterface.isLoopback() && networkInterface.getInetAddresses().hasMoreElements()) return true;
			}
		} catch (SocketException e) {
			// No interface could be listed: no connection.
		}
		return false;
	}
}
