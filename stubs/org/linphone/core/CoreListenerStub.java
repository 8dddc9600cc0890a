// Stand-in for the SIP SDK (org.linphone.core): listener of a core; every callback does nothing until overridden.
package org.linphone.core;

public class CoreListenerStub {

    public void onAccountRegistrationStateChanged(Core aCore, Account aAccount, RegistrationState aState, String aMessage) {
    }

    public void onCallStateChanged(Core aCore, Call aCall, Call.State aState, String aMessage) {
    }
}
