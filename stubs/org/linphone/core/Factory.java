// Stand-in for the SIP SDK (org.linphone.core): makes cores, auth infos and parsed SIP addresses.
package org.linphone.core;

public class Factory {

    private static Factory sInstance = null;

    public static synchronized Factory instance() {
        if (sInstance == null) {
            sInstance = new Factory();
        } return sInstance;
    }

    public Core createCore(String aConfigPath, String aFactoryConfigPath, Object aSystemContext) {
        return new Core();
    }

    public AuthInfo createAuthInfo(String aUsername, String aUserId, String aPassword, String aHa1, String aRealm, String aDomain) {
        return new AuthInfo(aUsername, aDomain);
    }

    /** Parses "sip:[user@]host[:port]"; returns null when the text is no such address. */
    public Address createAddress(String aAddress) {
        return Address.Parse(aAddress);
    }
}
