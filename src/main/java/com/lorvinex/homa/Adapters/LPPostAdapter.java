/*
 * Fills search-result items for low-voltage posts from a cursor keyed by LPPostId, showing name,
 * local code, GIS code and address. Views are inflated once with the base class's button and item
 * click listeners, then each bind reads the current row from mCursor.
 */
package com.lorvinex.homa.Adapters;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvinex.homa.R;
import com.lorvinex.taclibrary.Adapters.TACAdapter;
import com.lorvinex.taclibrary.Adapters.ViewHolder;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

public class LPPostAdapter extends TACAdapter {
    public LPPostAdapter(Cursor aLPPostCursor){super(aLPPostCursor,"LPPostId");}

    @Override
    public LPPostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_lppost_search_list, parent, false);
        LPPostViewHolder lHolder = new LPPostViewHolder(view);
        lHolder.SetStyles();
        lHolder.setOnButtonClickListener(new ButtonClickListener());
        lHolder.setOnItemClickListener(new ItemClickListener());
        return lHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        try{
            final LPPostViewHolder lHolder = (LPPostViewHolder) holder;

            lHolder.mView.getContext();
            String lLPPostName = DatabaseHelper.GetString(mCursor,"LPPostName");
            String lLocalCode = DatabaseHelper.GetString(mCursor,"LocalCode");
            String lGISCode = DatabaseHelper.GetString(mCursor,"LPPostCode");
            String lAddress = DatabaseHelper.GetString(mCursor,"Address");

            // Both code labels are hidden when their value is empty and shown otherwise, so a
            // reused item never displays a code from an earlier row.
            lHolder.lblLocalCode.setVisibility(lLocalCode.isEmpty() ? View.GONE : View.VISIBLE);
            lHolder.lblGISCode.setVisibility(!lGISCode.isEmpty() ? View.VISIBLE : View.GONE);

            // Name, codes and address are only written when not empty. An empty name or address
            // leaves whatever text the view had, while empty codes are already hidden above.
            if(!lLPPostName.isEmpty()){
                lHolder.lblPostName.setText(lLPPostName);
            }

            if(!lGISCode.isEmpty()){
                lHolder.lblGISCode.setText(lGISCode);
            }

            if(!lLocalCode.isEmpty()){
                lHolder.lblLocalCode.setText(lLocalCode);
            }

            if(!lAddress.isEmpty()){
                lHolder.lblAddress.setText(lAddress);
            }

        }catch (Exception ex){
            ex.getMessage();
        }
    }


    /**
     * Holder for one post item; the four labels are looked up once when it is created.
     */
    public class LPPostViewHolder extends TACViewHolder{
        TextView lblPostName,lblLocalCode,lblGISCode,lblAddress;
        public LPPostViewHolder(View itemView){
            super(itemView);
            lblLocalCode = itemView.findViewById(R.id.lblLocalCode);
            lblPostName = itemView.findViewById(R.id.lblPostName);
            lblGISCode = itemView.findViewById(R.id.lblGISCode);
            lblAddress = itemView.findViewById(R.id.lblAddress);
        }
        @Override
        public String toString() {
            return super.toString();
        }
    }

}
