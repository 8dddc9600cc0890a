/*
 * Feeds a ViewPager fragments registered by name, with the page count and titles copied from a
 * TabLayout at construction. AddPage maps a position to a name and that name to a fragment;
 * getItem looks up through both maps and returns null for positions never added. instantiateItem
 * rebinds the name to the fragment instance the pager actually shows, so getPageFragment returns
 * that live instance, including after restoration.
 */
package com.lorvinex.taclibrary.Adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;

public class TACPagerAdapter extends FragmentStatePagerAdapter  {
    private int mTabCount;
    private HashMap<Integer, CharSequence> mTabTitles = null;
    private HashMap<String, Fragment> mPages = null;
    private HashMap<Integer, String> mPageNames = null;
    private Context mContext;

    public TACPagerAdapter(Context aContext, FragmentManager aFragmentManager, TabLayout aTabs )
    {
        super(aFragmentManager);
        mContext = aContext;
        // The count is fixed here, so tabs added later are not counted.
        mTabCount = aTabs.getTabCount();
        mPageNames = new HashMap<>();
        mPages = new HashMap<>();
        mTabTitles = new HashMap<>();
        for (int i=0; i<mTabCount;i++ )
        {
            // Titles are captured now, so later changes to tab text are not reflected.
            mTabTitles.put(i, aTabs.getTabAt(i).getText());
        }
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment lFragment = null;
        if( mPageNames.containsKey(position) ) {
            lFragment = mPages.get( mPageNames.get(position) );
        }
        return lFragment;
    }

    /**
     * After the activity is recreated the pager shows the fragments the system restored, so the
     * page's name is pointed at the fragment shown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object lFragment = super.instantiateItem(container, position);
        if( mPageNames.containsKey(position) )
            mPages.put( mPageNames.get(position), (Fragment) lFragment );
        return lFragment;
    }

    /**
     * Return the number of views available.
     */
    @Override
    public int getCount() {
        return mTabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTabTitles.get(position);
    }

    public Fragment getPageFragment( String aPageName )
    {
        Fragment lFr = null;
        try {
            if( mPages.containsKey(aPageName) ) {
                lFr = mPages.get(aPageName);
            }
        } catch ( Exception ex ) {
            ex.getMessage();
        }
        return lFr;
    }

    /**
     * Replaces the fragment only for names already added through AddPage, and always returns null.
     */
    public Fragment setPageFragment( String aPageName, Fragment aFragment )
    {
        Fragment lFr = null;
        try {
            if( mPages.containsKey(aPageName) ) {
                mPages.put(aPageName, aFragment);
            }
        } catch ( Exception ex ) {
            ex.getMessage();
        }
        return lFr;
    }

    public void AddPage( Fragment aFragment, String aPageName, int aPagePosition )
    {
        // The first registration for a position wins, and later calls for that position are
        // ignored. The same name added at two positions keeps the second fragment under that name.
        if( !mPageNames.containsKey( aPagePosition ) )
        {
            mPageNames.put( aPagePosition, aPageName );
            mPages.put( mPageNames.get( aPagePosition ), aFragment );
        }
    }
}
