// Stand-in for the SIP SDK (org.linphone.core): an account's identity, server and register flag.
package org.linphone.core;

/**
 * Three settings, no getters; the SDK's params offer getters and many more settings.
 */
public class AccountParams {

    Address mIdentityAddress = null;
    Address mServerAddress = null;
    boolean mIsRegisterEnabled = false;

    public void setIdentityAddress(Address aAddress) {
        mIdentityAddress = aAddress;
    }

    public void setServerAddress(Address aAddress) {
        mServerAddress = aAddress;
    }

    public void setRegisterEnabled(boolean aEnabled) {
        mIsRegisterEnabled = aEnabled;
    }

    @Override
    public AccountParams clone() {
        AccountParams lParams = new AccountParams();
        lParams.mIdentityAddress = mIdentityAddress;
        lParams.mServerAddress = mServerAddress;
        lParams.mIsRegisterEnabled = mIsRegisterEnabled;
        return lParams;
    }
}
