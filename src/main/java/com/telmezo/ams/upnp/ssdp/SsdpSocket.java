/*
 * Sets up the UDP sockets for SSDP discovery. A multicast socket is bound to the SSDP port and
 * joined to the group, on the interface owning the given local IP when one is given. A separate
 * unicast socket is bound to an ephemeral port and has a 5-second receive timeout.
 * sendSearchPacket sends the same M-SEARCH from both sockets. Under SSDP, search responses are
 * unicast back to the sender's port, while the multicast socket hears group traffic such as NOTIFY
 * announcements. close leaves the group and closes both sockets.
 */
package com.telmezo.ams.upnp.ssdp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;

public class SsdpSocket {
	/**
	 * Null lets joinGroup use the system's default multicast interface.
	 */
	private NetworkInterface mMulticastInterface = null;
	private InetSocketAddress mMulticastGroup;
	private MulticastSocket mMultiSocket;
	private DatagramSocket mUnicastSocket;
	
	public SsdpSocket(String localIpAddress) throws IOException {
		// If no local interface owns the address, getByInetAddress returns null, so the default
		// interface is used.
		mMulticastInterface = localIpAddress == null ? null : NetworkInterface.getByInetAddress(InetAddress.getByName(localIpAddress));
		mMulticastGroup = new InetSocketAddress(InetAddress.getByName(SsdpUtil.MULTICAST_ADDRESS), SsdpUtil.MULTICAST_PORT);
		// Created unbound so SO_REUSEADDR can be set before bind, letting other listeners share
		// the SSDP port.
		mMultiSocket = new MulticastSocket(null);
		try {
			mMultiSocket.setReuseAddress(true);
			InetSocketAddress bindSocketAddress = new InetSocketAddress(SsdpUtil.MULTICAST_PORT);
			mMultiSocket.bind(bindSocketAddress);
			mMultiSocket.joinGroup(mMulticastGroup, mMulticastInterface);
		} catch (IOException e) {
			mMultiSocket.close();
			throw e;
		}
		mUnicastSocket = new DatagramSocket();
		mUnicastSocket.setReuseAddress(true);
		// A receive on this socket blocks at most 5000 ms and then throws SocketTimeoutException.
		mUnicastSocket.setSoTimeout(5000);
	}
	
	/**
	 * Any IOException is swallowed, so callers get no sign that a send failed.
	 */
	void sendSearchPacket(String serviceType) {
		String searchMsg = SsdpUtil.getSearchMsg(serviceType);
	    try {
	    	DatagramPacket searchMulticastPacket = new DatagramPacket(searchMsg.getBytes(), searchMsg.length(), mMulticastGroup);
			mMultiSocket.send(searchMulticastPacket);
			
			// Send the same search message from the unicast socket as well.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) { /* Does not matter */ }
			// Aimed at the same group address and port but sent from the ephemeral socket, so
			// replies to this copy arrive through receiveUnicastPacket.
			DatagramPacket searchUnicastPacket = new DatagramPacket(searchMsg.getBytes(), searchMsg.length(), InetAddress.getByName(SsdpUtil.MULTICAST_ADDRESS), SsdpUtil.MULTICAST_PORT);
			mUnicastSocket.setReuseAddress(true);
			mUnicastSocket.send(searchUnicastPacket);
	    } catch (SocketException e) {
	    } catch (IOException e) {
	    }
	}
	
	/**
	 * Blocks with no timeout; a datagram longer than 1024 bytes is truncated, and getLength gives
	 * the bytes actually received.
	 */
	DatagramPacket receiveMulticastPacket() throws IOException {
        byte[] buf = new byte[1024];
        DatagramPacket dp = new DatagramPacket(buf, buf.length);
        mMultiSocket.receive(dp);
        return dp;
	}

	/**
	 * Same as receiveMulticastPacket, but throws SocketTimeoutException after 5 seconds of
	 * silence.
	 */
	DatagramPacket receiveUnicastPacket() throws IOException {
        byte[] buf = new byte[1024];
        DatagramPacket dp = new DatagramPacket(buf, buf.length);
        mUnicastSocket.receive(dp);
        return dp;
	}

	/**
	 * Fields are nulled, so a second call does nothing; send or receive after close throws
	 * NullPointerException.
	 */
	void close() {
		if (mMultiSocket != null && !mMultiSocket.isClosed()) {
			try {
				// A failure to leave the group is ignored so that the socket is still closed.
				mMultiSocket.leaveGroup(mMulticastGroup, mMulticastInterface);
			} catch (IOException e) {
			}
			mMultiSocket.close();
			mMultiSocket = null;
		}
		if (mUnicastSocket != null && !mUnicastSocket.isClosed()) {
			mUnicastSocket.close();
			mUnicastSocket = null;
		}
	}
}
