/*
 * Base RecyclerView holder carrying a row's key (PkId) and Guid, focus and selection flags, and
 * three background colours read from resources for subclasses to paint with. SetButtonAction and
 * SetItemClick attach click handlers to child views, each reporting a fixed action, key or Guid to
 * the holder's listener. The listener is read at click time, so it can be set before or after the
 * handlers are attached. Each nested interface has a short overload and a Guid-carrying overload,
 * and the overload of SetButtonAction or SetItemClick used decides which one fires. SetStyles
 * applies a font to text and checked-text views under the item view.
 */
package com.lorvinex.taclibrary.Adapters;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvinex.taclibrary.Helpers.FontHelper;
import com.lorvinex.taclibrary.Helpers.FormStyler;
import com.lorvinex.taclibrary.R;

public class ViewHolder extends RecyclerView.ViewHolder
{
    protected OnButtonClickListener mOnButtonClickListener = null;
    protected OnItemClickListener mOnItemClickListener = null;
    public View mView;
    /**
     * Here these are plain flags and do not repaint. TACAdapter.TACViewHolder overrides the
     * setters to colour its card.
     */
    boolean mIsFocused = false;
    boolean mIsSelected = false;
    int mNormalColor, mFocusColor, mSelectColor;
    public String Guid = "";
    /**
     * The key stays -1 until the adapter binds a row to this holder.
     */
    public long PkId = -1;

    public ViewHolder(View itemView) {
        super(itemView);
        mView = itemView;
        mNormalColor = itemView.getContext().getColor(R.color.colorListItemBackground);
        mFocusColor = itemView.getContext().getColor(R.color.colorListItemFocused);
        mSelectColor = itemView.getContext().getColor(R.color.colorListItemSelected);
    }

    public void SetStyles() {
        SetStyles( FontHelper.ListFont);
    }

    public void SetStyles( Typeface aFont ) {
        // The cast requires the item view to be a ViewGroup.
        FormStyler.SetAllStyles((ViewGroup)mView, "TextView", aFont, "");
        FormStyler.SetAllStyles((ViewGroup)mView, "CheckedTextView", aFont, "");
    }

    public View getView(){
        return mView;
    }
    public void setFocus(boolean aIsFocus) {
        mIsFocused = aIsFocus;
    }
    public boolean isFocused() {
        return mIsFocused;
    }
    public void setSelected(boolean aIsSelect) {
        mIsSelected = aIsSelect;
    }
    public boolean isSelected() {
        return mIsSelected;
    }

    /**
     * The action and key are fixed when the handler is attached, so a rebound holder must call
     * this again for the new row.
     */
    public void SetButtonAction( Button aButton, final String aAction, final long aPkId )
    {
        aButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( mOnButtonClickListener != null )
                            mOnButtonClickListener.OnButtonClick(aAction, aPkId);
                    }
                }
        );
    }

    public void SetButtonAction( Button aButton, final String aAction, final String aGuid )
    {
        // Uses -1 as the key when only a Guid identifies the row.
        SetButtonAction( aButton, aAction, aGuid, -1 );
    }
    public void SetButtonAction( Button aButton, final String aAction, final String aGuid, final long aPkId )
    {
        aButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( mOnButtonClickListener != null )
                            mOnButtonClickListener.OnButtonClick(aAction, aGuid, aPkId);
                    }
                }
        );
    }

    public void SetItemClick( View aView, final String aGuid )
    {
        SetItemClick( aView, aGuid, -1 );
    }
    public void SetItemClick( View aView, final String aGuid, final long aPkId)
    {
        // setOnClickListener replaces any earlier listener on aView. On the item view, this
        // handler and the focus handler TACAdapter sets during binding override each other, and
        // the later one wins.
        aView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( mOnItemClickListener != null )
                            mOnItemClickListener.OnItemClick(aPkId, aGuid);
                    }
                }
        );
    }
    /**
     * Reports only the key, through the key-only overload of OnItemClick.
     */
    public void SetItemClick( View aView, final long aPkId)
    {
        aView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( mOnItemClickListener != null )
                            mOnItemClickListener.OnItemClick(aPkId);
                    }
                }
        );
    }

    public void setOnItemClickListener( OnItemClickListener aOnItemClickListener)
    {
        mOnItemClickListener = aOnItemClickListener;
    }
    public void setOnButtonClickListener( OnButtonClickListener aOnButtonClickListerner)
    {
        mOnButtonClickListener = aOnButtonClickListerner;
    }

    public interface OnItemClickListener {
        void OnItemClick( long aPkId );
        void OnItemClick( long aPkId, String aGuid );
    }

    public interface OnButtonClickListener {
        void OnButtonClick( String aAction, long aPkId );
        void OnButtonClick( String aAction, String aGuid, long aPkId );
    }

}
