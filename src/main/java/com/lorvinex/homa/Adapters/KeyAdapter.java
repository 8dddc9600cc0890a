/*
 * Binds rows of a key cursor, keyed by MPFeederKeyId, to list items showing the key's state and
 * info with a delete button. The holder is inflated once with the base class's button and item
 * click listeners, and each bind stores the row's JobKeyGuid on the holder and tags the delete
 * button with that guid and the row's PkId.
 */
package com.lorvinex.homa.Adapters;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorvinex.homa.R;
import com.lorvinex.taclibrary.Adapters.TACAdapter;
import com.lorvinex.taclibrary.Adapters.ViewHolder;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

public class KeyAdapter extends TACAdapter {
    public KeyAdapter(Cursor aKeyCursor){super(aKeyCursor,"MPFeederKeyId");}

    @Override
    public KeyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_key_list, parent, false);
        KeyViewHolder lHolder = new KeyViewHolder(view);
        lHolder.SetStyles();
        lHolder.setOnButtonClickListener(new ButtonClickListener());
        lHolder.setOnItemClickListener(new ItemClickListener());
        return lHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Base bind first; mCursor is read below for the same row.
        super.onBindViewHolder(holder, position);
        try{
            final KeyViewHolder lHolder = (KeyViewHolder) holder;

            lHolder.mView.getContext();
            String lGuid = DatabaseHelper.GetString(mCursor,"JobKeyGuid");
            String lKeyStatus = DatabaseHelper.GetString(mCursor,"KeyStatus");
            String lKeyInfo = DatabaseHelper.GetString(mCursor,"KeyInfo");

            lHolder.Guid = lGuid;

            // KeyStatus "1" shows the open-key word and "2" the close-key word; empty or any other
            // value leaves the label as it was.
            if(!lKeyStatus.isEmpty()) {
                if (lKeyStatus.equals("1")) {
                    lHolder.lblKeyStatus.setText(lHolder.mView.getContext().getString(R.string.word_open_key));
                } else if (lKeyStatus.equals("2")) {
                    lHolder.lblKeyStatus.setText(lHolder.mView.getContext().getString(R.string.word_close_key));
                }
            }

            // Empty info leaves the label's earlier text in place instead of clearing it.
            if(!lKeyInfo.isEmpty()){
                lHolder.lblKeyInfo.setText(lKeyInfo);
            }

            // The delete action carries both the guid and the row key, so the listener can tell
            // which key row was pressed.
            lHolder.SetButtonAction(lHolder.btnDelete,"Delete",lGuid, lHolder.PkId);

        }catch (Exception ex){
            ex.getMessage();
        }
    }


    public class KeyViewHolder extends TACViewHolder{
        TextView lblKeyStatus,lblKeyInfo;
        Button btnDelete;
        public KeyViewHolder(View itemView){
            super(itemView);
            btnDelete = itemView.findViewById(R.id.btnDelete);
            lblKeyStatus = itemView.findViewById(R.id.lblKeyStatus);
            lblKeyInfo = itemView.findViewById(R.id.lblKeyInfo);
        }
        @Override
        public String toString() {
            return super.toString();
        }
    }

}
