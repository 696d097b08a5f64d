/*
 * Walks NetworkInterface.getNetworkInterfaces and accepts the first interface that is up, is not
 * loopback and has at least one address, optionally filtered by a name prefix. It looks only at
 * interfaces, so it says nothing about whether the internet is reachable.
 */
package com.meldelia.szitti;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/** Tells from the device's network interfaces whether it is online, and whether over Wi-Fi. */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** An interface that is up, not loopback, and has an address. */
    public static boolean isAvailable() {
        return hasConnectedInterface(null);
    }

    /** Such an interface named wlan*. */
    public static boolean isOnWifi() {
        return hasConnectedInterface("wlan");
    }

    private static boolean hasConnectedInterface(String namePrefix) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The enumeration can be null when the device has no interfaces.
            if (interfaces == null) {
                return false;
            }
            for (NetworkInterface ni : Collections.list(interfaces)) {
                if (ni.isUp() && !ni.isLoopback() && ni.getInetAddresses().hasMoreElements()
                    && (namePrefix == null || ni.getName().startsWith(namePrefix))) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure while listing the interfaces is printed and reads as offline.
            e.printStackTrace();
        }
        return false;
    }
}
