/*
 * Base page of an outage form, tied to one job. The job id and bundle name are kept in the
 * fragment's arguments so a recreated page can read them back in onCreate. For a new outage,
 * entries saved earlier under the bundle name are loaded into mDataEntries. Saving and loading are
 * handed to the OutageControls object a subclass places in mControls. On failure, SaveInfo and
 * LoadInfoFromBundle store the message in LastErrorMessage and show an error dialog.
 */
package com.lorvinex.homa;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lorvinex.homa.Classes.OutageControls;
import com.lorvinex.taclibrary.Adapters.TACPagerAdapter;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.tacHelpers;

public class OutagePageFragment extends Fragment {

    protected Context mContext = null;
    protected OutageControls mControls = null;
    protected long mJobId = -1;
    protected String mBundleName = "";
    protected View mView = null;
    protected Bundle mDataEntries;

    public boolean IsNewOutage = true;
    public String LastErrorMessage = "";

    // The framework recreates a fragment through this one; onCreate takes the job id and bundle
    // name back from the arguments.
    public OutagePageFragment() {
    }

    //fragment constructor
    public OutagePageFragment(long aJobId, String aBundleName) {
        this.mJobId = aJobId;
        // The job id is appended so each job's page has its own saved state; for example "Outage"
        // with job 42 gives "Outage42".
        mBundleName = aBundleName + mJobId;
        // Arguments are restored with the fragment, unlike the fields, so onCreate reads the
        // values from here.
        setArguments(new Bundle());
        getArguments().putLong("JobId", mJobId);
        getArguments().putString("BundleName", mBundleName);
    }

    /**
     * The pager adapter of the form this page is shown in, which a recreated page takes since it
     * has none of its own; null outside a form's pager (the step keys screen).
     */
    protected TACPagerAdapter FormPageAdapter() {
        ViewPager lPager = getActivity().findViewById(R.id.pgMain);
        return lPager == null ? null : (TACPagerAdapter) lPager.getAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mJobId = getArguments().getLong("JobId");
        mBundleName = getArguments().getString("BundleName");

        // IsNewOutage is true unless a caller clears it before onCreate, which skips loading saved
        // entries.
        if (IsNewOutage) {
            mDataEntries = tacHelpers.LoadBundle(mBundleName);
            // With nothing saved under the name, an empty bundle is used so later containsKey
            // lookups still work.
            if (mDataEntries==null) {
                mDataEntries = new Bundle();
            }
        }
    }

    protected void SetSpinnerSelectedId(Spinner aSpinner, String aIDName) {
        // Ids are stored as longs and cast to int for selection. A missing key leaves the
        // spinner's current selection unchanged.
        if (mDataEntries.containsKey(aIDName))
            DatabaseHelper.setSpinnerItemById(aSpinner, (int)mDataEntries.getLong(aIDName));
    }

    public String getBundleName() {
        return mBundleName;
    }

    public Bundle SaveInfo() {
        Bundle lBl = null;
        if (mControls != null) {
            // Cleared first so an earlier failure isn't reported after a successful save.
            LastErrorMessage = "";
            try {
                lBl = mControls.SaveDataToBundle();
            } catch (Exception ex) {
                LastErrorMessage = ex.getMessage();
                DialogBox.ShowError(mContext, LastErrorMessage, getString(R.string.word_error));
            }
        }

        return lBl;
    }

    public void LoadInfoFromBundle(Bundle aBundle) {
        // With no controls or a null bundle, nothing loads and LastErrorMessage keeps its previous
        // value.
        if ((mControls != null) && (aBundle != null)) {
            LastErrorMessage = "";
            try {
                mControls.LoadDataFromBundle(aBundle);
            } catch (Exception ex) {
                LastErrorMessage = ex.getMessage();
                DialogBox.ShowError(mContext, LastErrorMessage, getString(R.string.word_error));
            }
        }

    }


}
