/*
 * Base RecyclerView adapter over a Cursor whose rows are keyed by a primary-key column named at
 * construction. onBindViewHolder moves the cursor to the row, stores its key in the holder and
 * keeps a single focused row. The focused row's key lives in mFocusItemId and its holder in
 * mFocusView, so focus survives scrolling and holder recycling. A row click moves focus, then
 * calls the adapter's item listener with the key and the holder's own item listener with the key
 * and Guid. onCreateViewHolder returns null here, so subclasses create holders and call
 * super.onBindViewHolder before reading the cursor.
 */
package com.lorvinex.taclibrary.Adapters;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.R;

public class TACAdapter extends RecyclerView.Adapter<ViewHolder>
{
    private String mPkIdName = "";
    protected Cursor mCursor;
    /**
     * This is the holder currently showing the focused row. The next row click clears its focus.
     */
    private TACViewHolder mFocusView;
    /**
     * This is the key of the last clicked row; -1 means no row has been clicked yet.
     */
    private long mFocusItemId = -1;

    ViewHolder.OnItemClickListener mItemClickListener = null;
    ViewHolder.OnButtonClickListener mButtonClickListerner = null;

    public TACAdapter(Cursor aCursor, String aPkId)
    {
        mCursor = aCursor;
        mFocusView = null;
        mPkIdName = aPkId;
    }

    /**
     * Only the reference is replaced. No change notification is issued here, so the rows shown
     * update only when the adapter is notified.
     */
    public void changeCursor( Cursor aCursor )
    {
        mCursor = aCursor;
    }

    @Override
    public TACViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return null;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewholder, int position)
    {
        mCursor.moveToPosition(position);
        TACViewHolder lHolder = (TACViewHolder) viewholder;
        final View lView = lHolder.getView();
        final long lPkId = DatabaseHelper.GetLong(mCursor, mPkIdName);
        // A recycled holder takes over the focus state of the row it now shows
        if( lHolder.PkId != lPkId )
        {
            // Example: a holder that last showed key 7 now shows key 3, which is the focused key,
            // so it gets focus. When the key is unchanged the focus state is left alone.
            if( mFocusItemId == lPkId ) {
                lHolder.setFocus(true);
            }
            else if( lHolder.isFocused() ) {
                lHolder.setFocus(false);
            }
        }

        lHolder.PkId = lPkId;
        // The holder now showing the focused row is the one the next click unfocuses.
        if( mFocusItemId == lPkId ) mFocusView = lHolder;
        // The listener is replaced on every bind, so it captures this holder and the key read for
        // this row.
        lView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the previous holder first keeps only one card highlighted.
                if (mFocusView != null) mFocusView.setFocus(false);
                mFocusView = lHolder;
                mFocusView.setFocus(true);
                mFocusItemId = lHolder.PkId;

                // The adapter listener gets the key-only overload. When the holder's listener is
                // an ItemClickListener relay, that same adapter listener also gets the
                // key-and-Guid overload, so it sees both for one click.
                if (mItemClickListener != null )
                    mItemClickListener.OnItemClick(lPkId);
                if (lHolder.mOnItemClickListener != null )
                    lHolder.mOnItemClickListener.OnItemClick(lHolder.PkId, lHolder.Guid);
            }
        } );
    }

    @Override
    public int getItemCount()
    {
        // A null cursor shows an empty list instead of throwing.
        if (mCursor == null) return 0;
        return mCursor.getCount();
    }

    public void setOnItemClickListener( ViewHolder.OnItemClickListener aOnItemClickListerner)
    {
        mItemClickListener = aOnItemClickListerner;
    }
    public void setOnButtonClickListener(ViewHolder.OnButtonClickListener aButtonClickListener)
    {
        mButtonClickListerner = aButtonClickListener;
    }

    /**
     * This relay reads mItemClickListener at call time, so a listener set on the adapter after
     * holders were created still receives events.
     */
    public class ItemClickListener implements ViewHolder.OnItemClickListener
    {
        public void OnItemClick(long aPkId)
        {
            if( mItemClickListener != null ) {
                mItemClickListener.OnItemClick(aPkId);
            }
        }

        public void OnItemClick(long aPkId, String aGuid)
        {
            if( mItemClickListener != null ) {
                mItemClickListener.OnItemClick(aPkId, aGuid);
            }
        }
    }

    public class ButtonClickListener implements ViewHolder.OnButtonClickListener
    {
        public void OnButtonClick(String aAction, long aPkId)
        {
            if( mButtonClickListerner != null ) {
                mButtonClickListerner.OnButtonClick( aAction, aPkId );
            }
        }

        public void OnButtonClick(String aAction, String aGuid, long aPkId)
        {
            if( mButtonClickListerner != null ) {
                mButtonClickListerner.OnButtonClick( aAction, aGuid, aPkId );
            }
        }
    }

    /**
     * The item layout must contain R.id.card_view. Focus and selection share the card background,
     * so the last call wins: setSelected(false) after setFocus(true) paints the normal colour.
     */
    public class TACViewHolder extends ViewHolder
    {
        public CardView mCardView;

        public TACViewHolder(View itemView)
        {
            super(itemView);
            // Starting at -1 makes the first bind treat the row as new and set its focus state.
            PkId = -1;
            Guid = "";
            mCardView = (CardView) itemView.findViewById(R.id.card_view) ;
        }

        public String toString() {
            return super.toString();
        }

        public void setFocus(boolean aIsFocus) {
            super.setFocus(aIsFocus);
            if( aIsFocus )
                mCardView.setCardBackgroundColor( mFocusColor );
            else
                mCardView.setCardBackgroundColor( mNormalColor );
        }

        public void setSelected(boolean aIsSelect) {
            super.setSelected(aIsSelect);
            if( aIsSelect )
                mCardView.setCardBackgroundColor( mSelectColor );
            else
                mCardView.setCardBackgroundColor( mNormalColor );
        }
    }
}
