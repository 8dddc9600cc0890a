// Stand-in for the SIP SDK (org.linphone.core): a parsed SIP address (user, host, port, transport).
package org.linphone.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Address {

    private static final Pattern SIP_URI = Pattern.compile("sips?:(?:([^@:;\\s]+)@)?([A-Za-z0-9.-]+)(?::(\\d{1,5}))?(;\\S*)?");

    private final String mUsername;
    private final String mDomain;
    private final int mPort;
    private TransportType mTransport = TransportType.Udp;

    private Address(String aUsername, String aDomain, int aPort) {
        mUsername = aUsername;
        mDomain = aDomain;
        mPort = aPort;
    }

    static Address Parse(String aAddress) {
        if (aAddress == null) {
            return null;
        }
        Matcher lMatcher = SIP_URI.matcher(aAddress.trim());
        if (!lMatcher.matches()) {
            return null;
        }
        int lPort = lMatcher.group(3) == null ? 5060 : Integer.parseInt(lMatcher.group(3));
        // The sips scheme and any ;params (a given transport too) are dropped, so toString always
        // gives sip: and udp, unlike the SDK.
        return new Address(lMatcher.group(1), lMatcher.group(2), lPort);
    }

    public String getUsername() {
        return mUsername;
    }

    public void setTransport(TransportType aTransport) {
        mTransport = aTransport;
    }

    String GetDomain() {
        return mDomain;
    }

    @Override
    public String toString() {
        return "sip:" + (mUsername == null ? "" : mUsername + "@") + mDomain + ":" + mPort
                + ";transport=" + mTransport.name().toLowerCase();
    }
}
