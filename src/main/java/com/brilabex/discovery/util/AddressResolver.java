package com.brilabex.discovery.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Finds the address under which this host is reached on the local network, rather than the
 * loopback address that InetAddress.getLocalHost() often gives.
 */
public final class AddressResolver {

    private AddressResolver() {
    }

    public static InetAddress getLocalHostLANAddress() throws UnknownHostException {
        return getLocalHostLANAddress(false, false, null);
    }

    /**
     * A site-local address (10/8, 172.16/12, 192.168/16) is preferred; else the first other
     * non-loopback address; else InetAddress.getLocalHost(). Null flags count as false. A non-empty
     * hostAddressFilter is a regular expression that the textual address must match.
     */
    public static InetAddress getLocalHostLANAddress(Boolean ignoreInactiveInterfaces, Boolean ignoreVirtualInterfaces,
            String hostAddressFilter) throws UnknownHostException {
        boolean skipInactive = Boolean.TRUE.equals(ignoreInactiveInterfaces);
        boolean skipVirtual = Boolean.TRUE.equals(ignoreVirtualInterfaces);
        // A blank or whitespace-only filter disables filtering. A non-blank one is trimmed before
        // use.
        boolean filtered = hostAddressFilter != null && !hostAddressFilter.trim().isEmpty();
        InetAddress candidate = null;
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if ((skipInactive && !networkInterface.isUp()) || (skipVirtual && networkInterface.isVirtual())) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    if (filtered && !address.getHostAddress().matches(hostAddressFilter.trim())) {
                        continue;
                    }
                    // The first site-local address wins at once, before later interfaces are
                    // looked at.
                    if (address.isSiteLocalAddress()) {
                        return address;
                    }
                    // Only the first other non-loopback address is kept as the fallback.
                    if (candidate == null) {
                        candidate = address;
                    }
                }
            }
        } catch (SocketException e) {
            // The SocketException is wrapped so callers handle a single exception type, with the
            // original kept as cause.
            UnknownHostException unknownHostException = new UnknownHostException("Failed to determine LAN address: " + e.getMessage());
            unknownHostException.initCause(e);
            throw unknownHostException;
        }
        if (candidate != null) {
            return candidate;
        }
        // This last fallback ignores the flags and the filter, and may be a loopback address.
        InetAddress localHost = InetAddress.getLocalHost();
        if (localHost == null) {
            throw new UnknownHostException("InetAddress.getLocalHost() returned null");
        }
        return localHost;
    }
}
