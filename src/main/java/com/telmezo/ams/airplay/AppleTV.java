package com.telmezo.ams.airplay;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.upnp.Device;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;

public class AppleTV extends Device {
	private String name;
	private InetAddress inetAddress;
	private String id;
	private int port;
	
	public AppleTV(String name, InetAddress inetAddress, int port) {
		this.name = name;
		this.inetAddress = inetAddress;
		this.port = port;
		
		setAppleTV(true);
		
		try {
			InputStream stream = AmsApplication.getApplication().getResources().getAssets().open("description.xml");
			loadDescription(stream);
		} catch (Exception e) {
		}
		
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(inetAddress.getAddress());
			messageDigest.update(String.valueOf(port).getBytes("UTF-8"));
			id = String.format("%032X", new BigInteger(1, messageDigest.digest()));
		} catch (Exception e) {
		}
	}
	
	@Override
	public String getUDN() {
		return ("uuid:" + id);
	}
	
	@Override
	public String getFriendlyName() {
		return name;
	}
	
	public String getName() {
		return name;
	}
	
	public InetAddress getInetAddress() {
		return inetAddress;
	}
	
	public int getPort() {
		return port;
	}
	
	public String getId() {
		return id;
	}
	
	@Override
	public String toString() {
		return "Device{" + "id='" + getId() + "', name='" + name + "', inetAddress='" + inetAddress + "', port=" + port
				+ '}';
	}
	
	@Override
	public String getRemoteAddress() {
		return getIPAddress();
	}
	
	public String getIPAddress() {
		byte[] addr = inetAddress.getAddress();
		StringBuffer addrStr = new StringBuffer();

		for (int cnt = 0; cnt < addr.length; cnt ++) {
			addrStr.append((addr[cnt] < 0)? (addr[cnt] + 256) : addr[cnt]);
			if (cnt < 3) addrStr.append('.');
		}
				
		return addrStr.toString();
    }
}
