/*
 * Supplies a Spinner's views from a cursor, showing the first "from" column right-to-left with the
 * current search word in bold. Bolding applies to both the closed view and the drop-down rows,
 * where a radio mark flags the spinner's selected position. Both view methods move the shared
 * cursor to the requested position before reading it. filter passes a search text to a
 * FilterCursorWrapper and keeps it for bolding; with any other cursor it does nothing. The second
 * constructor also links a search EditText to the spinner through a helper.
 */
package com.lorvinex.taclibrary.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.DataHelpers.FilterCursorWrapper;
import com.lorvinex.taclibrary.Helpers.Strings;
import com.lorvinex.taclibrary.Helpers.tacHelpers;
import com.lorvinex.taclibrary.R;

public class SpinnerAdapter extends SimpleCursorAdapter
{
    private Context mContext = null;
    private Spinner mSpinner = null;
    private Cursor mCursor = null;
    /**
     * Only from[0] is displayed. If from is empty this stays "" and every row reads that column
     * name.
     */
    private String mDisplayDataField = "";
    /**
     * This holds the last text given to filter. Every item view bolds it, so it must be set before
     * views are rebuilt.
     */
    String mSearchWord = "";

    public SpinnerAdapter(Spinner aSpinner, Context context, int layout, Cursor c, String[] from, int[] to, int flags)
    {
        super(context, layout, c, from, to, flags);
        mContext = context;
        mSpinner = aSpinner;
        mCursor = c;
        if( from.length > 0 ) {
            mDisplayDataField = from[0];
        }
    }

    public SpinnerAdapter(Spinner aSpinner, Context context, int layout, Cursor c, String[] from, int[] to, int flags, EditText aSearchBox )
    {
        super(context, layout, c, from, to, flags);
        mContext = context;
        mSpinner = aSpinner;
        mCursor = c;
        if( from.length > 0 ) {
            mDisplayDataField = from[0];
        }
        // A failure in the helper is swallowed, and the adapter then works without a search box.
        if( aSearchBox != null )
        {
            try {
                tacHelpers.AssignSpinnerSearchBox(aSpinner, aSearchBox);
            } catch ( Exception ex ) {
                ex.getMessage();
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new view is inflated on every call with no root; convertView is never reused.
        View spinner = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, null);
        spinner.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        mCursor.moveToPosition(position);
        String lItemText = DatabaseHelper.GetString(mCursor, mDisplayDataField);
        SpannableStringBuilder lSsb = Strings.GetBoldSearchWord(lItemText, mSearchWord);

        TextView text1 = spinner.findViewById(android.R.id.text1);
        text1.setText(lSsb);
        text1.setTextDirection(View.TEXT_DIRECTION_RTL);
        text1.setTextColor( mContext.getResources().getColor(R.color.color_black ) );
        return spinner;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        View spinnerItem = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_checked, null);

        spinnerItem.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        mCursor.moveToPosition(position);
        String lItemText = DatabaseHelper.GetString(mCursor, mDisplayDataField);
        SpannableStringBuilder lSsb = Strings.GetBoldSearchWord(lItemText, mSearchWord);

        CheckedTextView text1 = spinnerItem.findViewById(android.R.id.text1);
        text1.setText(lSsb);
        text1.setTextDirection(View.TEXT_DIRECTION_RTL);
        text1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        text1.setPadding(10,10,10,10);
        // The row is compared with the spinner's current selection, so only one row shows
        // radio_on. With selection 2, row 2 gets radio_on and every other row gets radio_off.
        int lSpinnerSelectedItemPosition = mSpinner.getSelectedItemPosition();
        if( position == lSpinnerSelectedItemPosition  ) {
            text1.setCheckMarkDrawable(R.drawable.radio_on);
        }
        else {
            text1.setCheckMarkDrawable(R.drawable.radio_off);
        }

        return spinnerItem;
    }

    /**
     * Returns the cursor given at construction, the same one that filter and both view methods
     * use.
     */
    @Override
    public Cursor getCursor()
    {
        return mCursor;
    }

    public void filter( String aSearachText )
    {
        // Filtering works only when the cursor is a FilterCursorWrapper. Any other cursor leaves
        // both the rows and mSearchWord unchanged.
        if( mCursor instanceof FilterCursorWrapper )
        {
            FilterCursorWrapper lFCR = (FilterCursorWrapper) mCursor;
            // The search word is stored before the notification so the rebuilt views bold the new
            // word.
            mSearchWord = aSearachText;
            lFCR.setFilter(aSearachText);
            // The notification makes the spinner re-read the count and views after the wrapper has
            // changed which rows it exposes.
            notifyDataSetChanged();
        }
    }

}
