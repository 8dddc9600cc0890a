// Stand-in for the SIP SDK (org.linphone.core): an account of a core; new params re-run its registration.
package org.linphone.core;

public class Account {

    final Core mCore;
    private AccountParams mParams;
    boolean mIsRegistered = false;

    Account(Core aCore, AccountParams aParams) {
        mCore = aCore;
        mParams = aParams;
    }

    public AccountParams getParams() {
        return mParams;
    }

    public void setParams(AccountParams aParams) {
        mParams = aParams;
        mCore.UpdateRegistration(this);
    }
}
