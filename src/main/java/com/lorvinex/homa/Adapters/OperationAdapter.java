/*
 * Shows each row of an operation cursor as an item_operation_list item with the operation text and
 * a delete button. onCreateViewHolder builds and wires a holder once. onBindViewHolder runs after
 * the base class bind, reads JobOperationGuid and ErjaOperation from mCursor, stores the guid on
 * the holder and passes it with PkId to the delete button.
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

//****************************************************************************
//							     OperationAdapter
//****************************************************************************
public class OperationAdapter extends TACAdapter
{
	// Constructor
	//****************************************************************
	public OperationAdapter(Cursor aOperationCursor)
	{
		// ErjaOperationId is the column name the base adapter is given with the cursor.
		super(aOperationCursor,"ErjaOperationId");
	}
	//****************************************************************
	
	// OnCreateViewHolder
	@Override 
	public OperationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		View View = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_operation_list, parent, false);
		OperationViewHolder lHolder = new OperationViewHolder(View);
		lHolder.SetStyles();
		lHolder.setOnButtonClickListener(new ButtonClickListener());
		lHolder.setOnItemClickListener(new ItemClickListener());
		return lHolder;
	}
	//****************************************************************

	// onBindViewHolder  
	//****************************************************************
	@Override 
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		// The base bind runs before the fields are read, and PkId is only used after it.
		super.onBindViewHolder(holder,position);
		try
		{		
			// Variables
			OperationViewHolder lHolder = (OperationViewHolder) holder;
			
			// Get Fields
			String lGuid=DatabaseHelper.GetString(mCursor, "JobOperationGuid");
			String lOperation=DatabaseHelper.GetString(mCursor, "ErjaOperation");
			
			// Set Values		
			lHolder.Guid=lGuid;
			// An empty operation string leaves the label with whatever text it had before, from
			// the layout or an earlier bind.
			if (!lOperation.isEmpty())
				lHolder.lblOperation.setText(lOperation);
			
			// The button gets the Delete action with the row's guid and the holder's PkId.
			lHolder.SetButtonAction(lHolder.btnDelete,"Delete",lGuid,lHolder.PkId);
		}
		catch (Exception ex)
		{
			String ERROR = ex.getMessage();	
		}
	}
	//****************************************************************
	
	//****************************************************************
	//							OperationViewHolder
	//****************************************************************
	public class OperationViewHolder extends TACViewHolder
	{
		Button btnDelete;
		TextView lblOperation;
		
		// ****************************************************************
		public OperationViewHolder(View itemView) 
		{
			// The two views are found once per holder and reused for every bind.
			super(itemView);
			
			// Register Objects
			btnDelete = (Button) itemView.findViewById(R.id.btnDelete);
			lblOperation = (TextView)itemView.findViewById(R.id.lblOperation);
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
