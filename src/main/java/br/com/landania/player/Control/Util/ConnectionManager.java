/*
 * Reads the hardware address of network interfaces through java.net.NetworkInterface and writes it
 * as colon-separated hex.
 */
package br.com.landania.player.Control.Util;

import java.net.NetworkInterface;
import java.util.Collections;

public class ConnectionManager {

    /**
     * The device's MAC address as AA:BB:CC:DD:EE:FF: wlan0 first, else the first interface that
     * has one; "" when none is found.
     */
    public static String getEnderecoMac() {
        try {
            String mac = formataMac(NetworkInterface.getByName("wlan0"));
            // An absent wlan0, or one without a hardware address, falls through to the scan;
            // loopback has no hardware address and is skipped.
            if (mac.isEmpty()) {
                for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    mac = formataMac(intf);
                    if (!mac.isEmpty()) {
                        break;
                    }
                }
            }
            return mac;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String formataMac(NetworkInterface intf) throws Exception {
        if (intf == null || intf.getHardwareAddress() == null) {
            return "";
        }
        StringBuilder mac = new StringBuilder();
        for (byte b : intf.getHardwareAddress()) {
            // A colon goes before every byte but the first.
            if (mac.length() > 0) {
                mac.append(':');
            }
            // Two uppercase hex digits per byte; %02X prints a negative byte as its unsigned
            // value, so -1 becomes FF.
            mac.append(String.format("%02X", b));
        }
        return mac.toString();
    }
}
