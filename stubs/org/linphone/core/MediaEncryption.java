// Stand-in for the SIP SDK (org.linphone.core): media encryption kinds of a call.
package org.linphone.core;

public enum MediaEncryption {
    None
}
