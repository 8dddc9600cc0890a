/*
 * Declares an outage page fragment that only forwards its job id and bundle name.
 */
package com.lorvinex.homa;

public class LightRequestFragmentParts extends OutagePageFragment {

    //region constructor
    public LightRequestFragmentParts(long aJobId, String aBundleName) {
        super(aJobId, aBundleName);
    }

//endregion
}
