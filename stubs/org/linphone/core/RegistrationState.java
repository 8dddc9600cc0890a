// Stand-in for the SIP SDK (org.linphone.core): registration states reported for an account.
package org.linphone.core;

public enum RegistrationState {
    Progress, Ok, Cleared, Failed
}
