// Stand-in for the SIP SDK (org.linphone.core): an audio device of a core (the app only holds the type).
package org.linphone.core;

public class AudioDevice {
}
