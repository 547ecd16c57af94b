package com.telmezo.ams.service;

import com.telmezo.ams.AppHost;
import java.net.*;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareDebugTest {
    @Test
    public void probe() throws Exception {
        AppHost.configure();
        System.out.println("NEXT " + AppHost.next(AppHost.launch()));
        IMSServer s = SharingService.getInstance().getMediaController().getServer();
        System.out.println("SERVER udn=" + s.getUDN() + " port=" + s.getHTTPPort() + " loc=" + s.getLocation() + " iface=" + org.cybergarage.net.HostInterface.getInterface() + " sharing=" + SharingService.getInstance().isSharing());
        
        DatagramSocket sock = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        String msg = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: ssdp:all\r\n\r\n";
        byte[] b = msg.getBytes(StandardCharsets.US_ASCII);
        sock.send(new DatagramPacket(b, b.length, InetAddress.getByName("239.255.255.250"), 1900));
        sock.setSoTimeout(3000);
        try {
            for (int i = 0; i < 10; i++) {
                DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                sock.receive(p);
                System.out.println("RESP from " + p.getSocketAddress() + "\n" + new String(p.getData(), 0, p.getLength()));
            }
        } catch (SocketTimeoutException e) {
            System.out.println("TIMEOUT");
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + s.getHTTPPort() + "/description.xml").openConnection();
            System.out.println("DESC " + c.getResponseCode() + " " + new String(c.getInputStream().readAllBytes()).substring(0, 200));
        } catch (Exception e) { System.out.println("DESC ERR " + e); }
    }
}
