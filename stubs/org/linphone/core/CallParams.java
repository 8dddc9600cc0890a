// Stand-in for the SIP SDK (org.linphone.core): parameters of a new call (media encryption).
package org.linphone.core;

public class CallParams {

    MediaEncryption mMediaEncryption = MediaEncryption.None;

    public void setMediaEncryption(MediaEncryption aEncryption) {
        mMediaEncryption = aEncryption;
    }
}
