/*
 * Shows each row of a step cursor as an item_multistep_list item. onCreateViewHolder inflates the
 * layout, finds its views and attaches styles and fresh click listeners once per holder.
 * onBindViewHolder then fills those views from mCursor after the base class bind has run on the
 * same holder. Two flags from the row choose the connect-type text and whether a current value
 * appears, and the row's guid and step number go to the Delete and Keys buttons.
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

// ****************************************************************************
//							     MultiStepAdapter
// ****************************************************************************
public class MultiStepAdapter extends TACAdapter
{
	// Constructor
	// ****************************************************************
	public MultiStepAdapter(Cursor aMultiStepCursor)
	{
		// Passes the cursor and the StepNumber column name to the base adapter.
		super(aMultiStepCursor,"StepNumber");
	}
	// ****************************************************************
	
	// OnCreateViewHolder
	@Override 
	public MultiStepViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		View View = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_multistep_list, parent, false);
		MultiStepViewHolder lHolder = new MultiStepViewHolder(View);
		// Styles and listeners are set here rather than in bind, so each holder gets them once
		// however often it is recycled.
		lHolder.SetStyles();
		lHolder.setOnButtonClickListener(new ButtonClickListener());
		lHolder.setOnItemClickListener(new ItemClickListener());
		return lHolder;
	}
	@SuppressWarnings("unused")
	// ****************************************************************

	// onBindViewHolder 
	@Override    
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		// The base bind runs first, and PkId and the cursor fields below are read only after it.
		super.onBindViewHolder(holder,position);
		
		try
		{
			// Variables
			MultiStepViewHolder lHolder = (MultiStepViewHolder) holder;	
			
			// The step number shown and passed to the buttons is the holder's PkId, not a cursor
			// column.
			long lStepNumber = lHolder.PkId;
			
			
			lHolder.mView.getContext();
			
			//Get StepType			
			Boolean lIsManovr = DatabaseHelper.GetBoolean(mCursor, "IsManovr");
			Boolean lIsNotConnect = DatabaseHelper.GetBoolean(mCursor, "IsNotConnect");
			
			// Get Guid
			String lGuid=DatabaseHelper.GetString(mCursor, "MPMultiStepGuid");
			lHolder.Guid=lGuid;			
			
			
			// IsManovr is tested first, so a row with both flags set shows the manovr text; only
			// when it is false does IsNotConnect choose between the unsuccessful and successful
			// texts.
			if (lIsManovr)
				lHolder.lblConnectType.setText(R.string.word_manovr);			
			else if (lIsNotConnect)
			     lHolder.lblConnectType.setText(R.string.clause_unsuccessful_connect);
				else
					lHolder.lblConnectType.setText(R.string.clause_successfull_connect);
			
			// Get Step number
			lHolder.lblStepNumber.setText(String.valueOf(lStepNumber));
			
			// Get Connect Date
			String lConnectDate=DatabaseHelper.GetString(mCursor, "ConnectDatePersian");
			lHolder.lblConnectDate.setText(lConnectDate);
			
			// Get Connect Time
			String lConnectTime=DatabaseHelper.GetString(mCursor, "ConnectTime");
			lHolder.lblConnectTime.setText(lConnectTime);
			
			// Get Current Value
			if (!lIsNotConnect)
			{
				// For a connected step the value is followed by two spaces and a fixed suffix, so
				// 12.5 gives "12.5  " plus the suffix; a not-connected step gets an empty label,
				// so a recycled row keeps no older value.
				Float lCurrentValue=DatabaseHelper.GetFloat(mCursor, "CurrentValue");
				lHolder.lblCurrentValue.setText(lCurrentValue+"  \u0622\u0645\u067e\u0631");
			}
			else
				lHolder.lblCurrentValue.setText("");
			
			// Set Button Action
			lHolder.SetButtonAction(lHolder.btnDelete,"Delete",lGuid,lStepNumber);
			// Each button is tagged with its action name together with this row's guid and step
			// number.
			lHolder.SetButtonAction(lHolder.btnKeys,"Keys",lGuid,lStepNumber);					
		}
		catch (Exception ex)
		{
			String ERROR = ex.getMessage();	
		}
	}
	// ****************************************************************
	
	//****************************************************************
	//							MultiStepViewHolder
	//****************************************************************
	public class MultiStepViewHolder extends TACViewHolder
	{		
		//Objects
		Button btnDelete , btnKeys;
		TextView lblStepNumber, lblConnectType, lblConnectDate, lblConnectTime;
		TextView lblCurrentValue, lblInfo;		
		
		// ****************************************************************
		public MultiStepViewHolder(View itemView) 
		{
			// Views are looked up once here against item_multistep_list and kept in the fields for
			// every later bind.
			super(itemView);
			
			// Register Objects
			btnDelete = (Button) itemView.findViewById(R.id.btnDelete);
			btnKeys = (Button) itemView.findViewById(R.id.btnKeys);
			lblStepNumber = (TextView)itemView.findViewById(R.id.lblStepNumber);
			lblConnectType = (TextView)itemView.findViewById(R.id.lblConnectType);
			lblConnectDate = (TextView)itemView.findViewById(R.id.lblConnectDate);
			lblConnectTime = (TextView)itemView.findViewById(R.id.lblConnectTime);
			lblCurrentValue = (TextView)itemView.findViewById(R.id.lblCurrentValue);
			lblInfo = (TextView)itemView.findViewById(R.id.lblInfo);			
		}
		// ****************************************************************
		
		// ****************************************************************
		// ToString
		@Override
		public String toString() 
		{
			return super.toString();
		}
		// ****************************************************************
	}
	// ****************************************************************
}
