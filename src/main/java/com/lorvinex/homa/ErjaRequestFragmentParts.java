/*
 * Job page fragment that adds nothing to its base page.
 */
package com.lorvinex.homa;

public class ErjaRequestFragmentParts extends OutagePageFragment
{
	public ErjaRequestFragmentParts(long aJobId, String aBundleName)
	{
		super(aJobId, aBundleName);
	}


}
