/*
 * Passes the job id and bundle name unchanged to OutagePageFragment.
 */
package com.lorvinex.homa;

public class LPRequestFragmentKeys extends OutagePageFragment {
    public LPRequestFragmentKeys(long aJobId, String aBundleName) {
        super(aJobId, aBundleName);
    }
}
