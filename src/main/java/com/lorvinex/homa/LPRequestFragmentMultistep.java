/*
 * Passes the job id and bundle name unchanged to OutagePageFragment.
 */
package com.lorvinex.homa;

public class LPRequestFragmentMultistep extends OutagePageFragment {
    public LPRequestFragmentMultistep(long aJobId, String aBundleName) {
        super(aJobId, aBundleName);
    }
}
