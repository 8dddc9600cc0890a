/*
 * Binds cursor rows of outage requests into RecyclerView cards, on top of TACAdapter, which
 * positions the cursor, keys rows by "RequestId" and tracks focus. Each holder gets the request id
 * and number, the outage text, and a Guid built from the configured columns. Clicks raised by a
 * holder go to the adapter's relay listeners, which pass them to whatever listeners were set on
 * the adapter.
 */
package com.lorvinex.taclibrary.Adapters;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.R;

public class OutageListAdapter extends TACAdapter {
    /**
     * These are column names separated by "|". Their values, joined in the same order, become each
     * row's Guid.
     */
    private String mGUIDFields = "";

    public OutageListAdapter(Cursor aMultiStepCursor)
    {
        super(aMultiStepCursor, "RequestId");
        mGUIDFields = "RequestNumber";
    }

    /**
     * Takes a custom column list for the Guid, for example "RequestNumber|RequestId".
     */
    public OutageListAdapter(Cursor aMultiStepCursor, String aGUIDFields)
    {
        super(aMultiStepCursor, "RequestId");
        mGUIDFields = aGUIDFields;
    }

    @Override
    public OutageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching gives the card the parent's layout params
        // and leaves attaching to the RecyclerView.
        View vw = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_outage_info, parent, false);
        OutageViewHolder lHolder = new OutageViewHolder(vw);
        lHolder.SetStyles();

        lHolder.setOnButtonClickListener(new ButtonClickListener());
        lHolder.setOnItemClickListener(new ItemClickListener());

        return lHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // This runs first because it moves mCursor to this position, and every read below comes
        // from the cursor's current row.
        super.onBindViewHolder( holder, position );

        try {
            OutageViewHolder lHolder = (OutageViewHolder) holder;
            lHolder.mView.getContext();
            long lRequestId = DatabaseHelper.GetLong(mCursor, "RequestId");
            long lRequestNo = DatabaseHelper.GetLong(mCursor, "RequestNumber");
            String lOutageInfo = DatabaseHelper.GetString(mCursor, "OutageInfo");
            // Guid is built from the configured fields, joined with "|"
            String[] lGUIDs = mGUIDFields.split("\\|");
            lHolder.Guid = "";
            // A separator is added only once Guid is non-empty. Columns "RequestNumber|RequestId"
            // with values 17 and 5 give "17|5". If the first value read is empty, the next follows
            // with no separator, so "" and 5 give "5".
            for (String lGuid : lGUIDs) {
                String lGuidValue = DatabaseHelper.GetString(mCursor, lGuid);
                if( !lHolder.Guid.isEmpty()) lHolder.Guid += "|";
                lHolder.Guid += lGuidValue;
            }
            lHolder.RequestId = lRequestId;
            lHolder.RequestNo = lRequestNo;
            lHolder.lblOutageInfo.setText(lOutageInfo);
        } catch ( Exception ex ) {
            ex.getMessage();
        }
    }

    public class OutageViewHolder extends TACViewHolder
    {
        TextView lblOutageInfo;
        long RequestId = 0;
        long RequestNo = 0;

        public OutageViewHolder(View itemView)
        {
            super(itemView);
            lblOutageInfo = (TextView) itemView.findViewById(R.id.lblOutageInfo) ;
        }

        public String toString() {
            return super.toString();
        }
    }

}
