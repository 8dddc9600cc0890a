// Stand-in for the SIP SDK (org.linphone.core): a SIP user agent with no network; registers accounts, places and takes calls, tells listeners on the main looper.
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Core {

    /** How long the far end of an outgoing call rings before it answers. */
    public static final long RING_TIME_MS = 3000;

    /** The registrar's binding: the account that registered last takes the incoming calls. */
    private static Account sRegisteredAccount = null;

    private final List<CoreListenerStub> mListeners = new CopyOnWriteArrayList<>();
    private final List<Account> mAccounts = new ArrayList<>();
    private final List<AuthInfo> mAuthInfos = new ArrayList<>();
    private final List<Call> mCalls = new ArrayList<>();
    private Account mDefaultAccount = null;
    private boolean mIsStarted = false;

    Core() {
    }

    /** The network's side of an incoming call: rings the registered core with a call from aFromUsername; null when no core is registered. */
    public static Call simulateIncomingCall(String aFromUsername) {
        Account lAccount = sRegisteredAccount;
        if (lAccount == null) {
            return null;
        }
        Core lCore = lAccount.mCore;
        Address lFrom = Address.Parse("sip:" + aFromUsername + "@" + lAccount.getParams().mServerAddress.GetDomain());
        Call lCall = new Call(lCore, lFrom, Call.State.IncomingReceived);
        lCore.AddCall(lCall);
        lCore.NotifyCallState(lCall, Call.State.IncomingReceived, "Incoming call");
        return lCall;
    }

    public AccountParams createAccountParams() {
        return new AccountParams();
    }

    public Account createAccount(AccountParams aParams) {
        return new Account(this, aParams);
    }

    public synchronized void addAuthInfo(AuthInfo aAuthInfo) {
        mAuthInfos.add(aAuthInfo);
    }

    public int addAccount(Account aAccount) {
        synchronized (this) {
            mAccounts.add(aAccount);
        }
        UpdateRegistration(aAccount);
        return 0;
    }

    public synchronized void setDefaultAccount(Account aAccount) {
        mDefaultAccount = aAccount;
    }

    public synchronized Account getDefaultAccount() {
        return mDefaultAccount;
    }

    public void addListener(CoreListenerStub aListener) {
        mListeners.add(aListener);
    }

    public int start() {
        SetStarted(true);
        return 0;
    }

    /** Ends every call and unregisters every account. */
    public void stop() {
        for (Call lCall : getCalls()) {
            lCall.terminate();
        }
        SetStarted(false);
    }

    /** Each account registers while the core runs, and unregisters when it stops. */
    private void SetStarted(boolean aIsStarted) {
        List<Account> lAccounts;
        synchronized (this) {
            mIsStarted = aIsStarted;
            lAccounts = new ArrayList<>(mAccounts);
        }
        for (Account lAccount : lAccounts) {
            UpdateRegistration(lAccount);
        }
    }

    /**
     * aCall is ignored here, so the params are always fresh defaults, whereas the SDK starts them
     * from that call's current params when a call is given.
     */
    public CallParams createCallParams(Call aCall) {
        return new CallParams();
    }

    /** Calls aAddress through the default account; null when the core is not started. */
    public Call inviteAddressWithParams(Address aAddress, CallParams aParams) {
        final Call lCall;
        synchronized (this) {
            if (!mIsStarted) {
                return null;
            }
            lCall = new Call(this, aAddress, Call.State.OutgoingInit);
            mCalls.add(lCall);
        }
        NotifyCallState(lCall, Call.State.OutgoingInit, "Starting outgoing call");
        if (mDefaultAccount == null || !mDefaultAccount.mIsRegistered) {
            lCall.SetState(Call.State.Error, "Not registered");
            lCall.SetState(Call.State.Released, "Call released");
            return lCall;
        }
        lCall.SetState(Call.State.OutgoingProgress, "Outgoing call in progress");
        final Handler lHandler = new Handler(Looper.getMainLooper());
        // The far end always rings and then answers after RING_TIME_MS; it never declines, goes
        // busy or fails, as a real callee can.
        lHandler.post(new Runnable() {
            @Override
            public void run() {
                if (lCall.getState() == Call.State.OutgoingProgress) {
                    lCall.SetState(Call.State.OutgoingRinging, "Remote ringing");
                    lHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lCall.getState() == Call.State.OutgoingRinging) {
                                lCall.SetState(Call.State.Connected, "Connected");
                                lCall.SetState(Call.State.StreamsRunning, "Streams running");
                            }
                        }
                    }, RING_TIME_MS);
                }
            }
        });
        return lCall;
    }

    public synchronized int getCallsNb() {
        return mCalls.size();
    }

    /** The newest call not yet released. */
    public synchronized Call getCurrentCall() {
        return mCalls.isEmpty() ? null : mCalls.get(mCalls.size() - 1);
    }

    public synchronized Call[] getCalls() {
        return mCalls.toArray(new Call[0]);
    }

    synchronized void AddCall(Call aCall) {
        mCalls.add(aCall);
    }

    synchronized void RemoveCall(Call aCall) {
        mCalls.remove(aCall);
    }

    /** Registers aAccount when the core runs and its params ask for it, unregisters it otherwise. */
    void UpdateRegistration(Account aAccount) {
        AccountParams lParams = aAccount.getParams();
        boolean lIsWanted;
        synchronized (this) {
            lIsWanted = mIsStarted && mAccounts.contains(aAccount) && lParams.mIsRegisterEnabled;
        }
        if (lIsWanted && !aAccount.mIsRegistered) {
            NotifyRegistration(aAccount, RegistrationState.Progress, "Registration in progress");
            if (lParams.mServerAddress == null || lParams.mIdentityAddress == null) {
                NotifyRegistration(aAccount, RegistrationState.Failed, "No server address");
            } else if (FindAuthInfo(lParams.mIdentityAddress) == null) {
                NotifyRegistration(aAccount, RegistrationState.Failed, "Unauthorized");
            } else {
                aAccount.mIsRegistered = true;
                sRegisteredAccount = aAccount;
                NotifyRegistration(aAccount, RegistrationState.Ok, "Registration successful");
            }
        } else if (!lIsWanted && aAccount.mIsRegistered) {
            aAccount.mIsRegistered = false;
            if (sRegisteredAccount == aAccount) {
                sRegisteredAccount = null;
            }
            NotifyRegistration(aAccount, RegistrationState.Cleared, "Unregistration done");
        }
    }

    private synchronized AuthInfo FindAuthInfo(Address aIdentity) {
        for (AuthInfo lAuthInfo : mAuthInfos) {
            if (lAuthInfo.mUsername != null && lAuthInfo.mUsername.equals(aIdentity.getUsername())
                    && (lAuthInfo.mDomain == null || lAuthInfo.mDomain.equals(aIdentity.GetDomain()))) {
                return lAuthInfo;
            }
        }
        return null;
    }

    private void NotifyRegistration(final Account aAccount, final RegistrationState aState, final String aMessage) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (CoreListenerStub lListener : mListeners) {
                    lListener.onAccountRegistrationStateChanged(Core.this, aAccount, aState, aMessage);
                }
            }
        });
    }

    void NotifyCallState(final Call aCall, final Call.State aState, final String aMessage) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (CoreListenerStub lListener : mListeners) {
                    lListener.onCallStateChanged(Core.this, aCall, aState, aMessage);
                }
            }
        });
    }
}
