// Stand-in for the SIP SDK (org.linphone.core): credentials a core answers its registrar's challenge with.
package org.linphone.core;

public class AuthInfo {

    final String mUsername;
    final String mDomain;

    AuthInfo(String aUsername, String aDomain) {
        mUsername = aUsername;
        mDomain = aDomain;
    }
}
