// Stand-in for the SIP SDK (org.linphone.core): one call of a core; its state moves on with accept/terminate and the far end.
package org.linphone.core;

public class Call {

    public enum State {
        IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning,
        Updating, Error, End, Released;

        public int toInt() {
            return ordinal();
        }
    }

    private final Core mCore;
    private final Address mRemoteAddress;
    private volatile State mState;
    private boolean mIsMicrophoneMuted = false;
    private boolean mIsSpeakerMuted = false;

    Call(Core aCore, Address aRemoteAddress, State aFirstState) {
        mCore = aCore;
        mRemoteAddress = aRemoteAddress;
        mState = aFirstState;
    }

    public State getState() {
        return mState;
    }

    public Address getRemoteAddress() {
        return mRemoteAddress;
    }

    /** Answers an incoming call; 0 when it was ringing here, -1 otherwise. */
    public int accept() {
        if (mState != State.IncomingReceived) {
            return -1;
        }
        SetState(State.Connected, "Connected");
        SetState(State.StreamsRunning, "Streams running");
        return 0;
    }

    /** Hangs up (or declines) the call; -1 when it has already ended. */
    public int terminate() {
        if (IsEnded()) {
            return -1;
        }
        SetState(State.End, "Call terminated");
        SetState(State.Released, "Call released");
        return 0;
    }

    public boolean getMicrophoneMuted() {
        return mIsMicrophoneMuted;
    }

    public void setMicrophoneMuted(boolean aMuted) {
        mIsMicrophoneMuted = aMuted;
    }

    public boolean getSpeakerMuted() {
        return mIsSpeakerMuted;
    }

    /** No audio here: the flag is kept, nothing is amplified. */
    public void setSpeakerMuted(boolean aMuted) {
        mIsSpeakerMuted = aMuted;
    }

    public void setMicrophoneVolumeGain(float aGain) {
    }

    boolean IsEnded() {
        return mState == State.End || mState == State.Released || mState == State.Error;
    }

    /** Moves to aState now; the core's listeners hear of it from the main looper. */
    void SetState(State aState, String aMessage) {
        mState = aState;
        if (aState == State.Released) {
            mCore.RemoveCall(this);
        }
        mCore.NotifyCallState(this, aState, aMessage);
    }
}
