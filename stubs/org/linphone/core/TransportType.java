// Stand-in for the SIP SDK (org.linphone.core): SIP transports of an address.
package org.linphone.core;

public enum TransportType {
    Udp, Tcp
}
