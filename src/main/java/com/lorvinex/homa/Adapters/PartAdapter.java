/*
 * Shows each row of a part cursor as an item_part_list item. onBindViewHolder runs after the base
 * class bind and reads the part name, four Mansubeh amounts, Masrafi, Barkenar, Zayeaat, Serghat
 * and PartPrice from mCursor. It then writes labelled amounts, a unit price and a total price into
 * the holder's views. The row's JobPartGuid is kept on the holder and passed with PkId to the
 * delete button.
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
//							     PartAdapter
//****************************************************************************
public class PartAdapter extends TACAdapter
{
	// Constructor
	//****************************************************************
	public PartAdapter(Cursor aPartCursor)
	{
		// GenericPartId is the column name the base adapter is given with the cursor.
		super(aPartCursor,"GenericPartId");
	}
	//****************************************************************
	
	// OnCreateViewHolder
	@Override 
	public PartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		View View = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_part_list, parent, false);
		PartViewHolder lHolder = new PartViewHolder(View);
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
		// The base bind runs before any field is read from mCursor.
		super.onBindViewHolder(holder,position);
		try
		{			
			// Variables
			PartViewHolder lHolder = (PartViewHolder) holder;
			
			lHolder.mView.getContext();
			
			// Get Fields
			String lGuid=DatabaseHelper.GetString(mCursor, "JobPartGuid");
			String lPartName=DatabaseHelper.GetString(mCursor, "PartName");
			float lMansubeh_Used_Draft=DatabaseHelper.GetFloat(mCursor, "Mansubeh_Used_Draft");
			float lMansubeh_Used_NoDraft=DatabaseHelper.GetFloat(mCursor, "Mansubeh_Used_NoDraft");
			float lMansubeh_New_Draft=DatabaseHelper.GetFloat(mCursor, "Mansubeh_New_Draft");
			float lMansubeh_New_NoDraft=DatabaseHelper.GetFloat(mCursor, "Mansubeh_New_NoDraft");			
			float lMasrafi=DatabaseHelper.GetFloat(mCursor, "Masrafi");
			float lBarkenar=DatabaseHelper.GetFloat(mCursor, "Barkenar");
			float lZayeaat=DatabaseHelper.GetFloat(mCursor, "Zayeaat");
			float lSerghat=DatabaseHelper.GetFloat(mCursor, "Serghat");
			float lMansoubeh;
			// PartPrice is read as a long while the amounts are floats, which matters for the
			// total below.
			long lPrice=DatabaseHelper.GetLong(mCursor, "PartPrice");
			
			// Set Values		
			lHolder.Guid=lGuid;
			
			lHolder.lblPartName.setText(lPartName);
			
			// The Mansubeh label shows the sum of the four Mansubeh columns; for example New_Draft
			// 1 and Used_NoDraft 2 with the rest 0 give 3.0.
			lMansoubeh=lMansubeh_New_Draft+lMansubeh_New_NoDraft+lMansubeh_Used_Draft+lMansubeh_Used_NoDraft;
			// A label shows only a positive amount. Zero or a negative value leaves it empty, so a
			// recycled row shows nothing of the part bound before. Masrafi follows Mansubeh in
			// the same label.
			lHolder.lblMansubeh.setText("");
			lHolder.lblBarkenar.setText("");
			lHolder.lblZayeaat.setText("");
			lHolder.lblSerghat.setText("");
			if (lMansoubeh >0)
				lHolder.lblMansubeh.setText("\u0645\u0646\u0635\u0648\u0628\u0647: "+ lMansoubeh );
			if (lMasrafi >0)
				lHolder.lblMansubeh.append((lMansoubeh >0 ? "  " : "") + "\u0645\u0635\u0631\u0641\u06cc: "+ lMasrafi );
			if (lBarkenar >0)
				lHolder.lblBarkenar.setText("\u0628\u0631\u06a9\u0646\u0627\u0631: "+ lBarkenar );
			if (lZayeaat >0)
				lHolder.lblZayeaat.setText("\u0636\u0627\u06cc\u0639\u0627\u062a: "+ lZayeaat );
			if (lSerghat >0)
				lHolder.lblSerghat.setText("\u0633\u0631\u0642\u062a\u06cc: "+ lSerghat );			
			
			// Unlike the amount labels, both price labels are rewritten on every bind that reaches
			// them, even when the price is zero.
			lHolder.lblPriceOne.setText("\u0642\u06cc\u0645\u062a \u0648\u0627\u062d\u062f: "+lPrice);			
			// The total is the unit price times Masrafi, not times the Mansubeh sum; the long is
			// widened to float, so 1500 times 2.0 prints as 3000.0 through %s.
			lHolder.lblPriceSum.setText(String.format("\u0642\u06cc\u0645\u062a \u06a9\u0644: %s",lPrice*lMasrafi));
			
			// The delete button gets the row's guid and the holder's PkId.
			lHolder.SetButtonAction(lHolder.btnDelete,"Delete",lGuid,lHolder.PkId);
		}
		catch (Exception ex)
		{
			String ERROR = ex.getMessage();	
		}
	}
	//****************************************************************
	
	//****************************************************************
	//							PartViewHolder
	//****************************************************************
	public class PartViewHolder extends TACViewHolder
	{
		//Objects
		// Buttons
		Button btnDelete;
		TextView lblPartName, lblPartCode, lblMansubeh, lblBarkenar, lblZayeaat, lblSerghat;
		TextView lblFactory, lblBuildYear, lblComment, lblPriceOne, lblPriceSum;
		
		//****************************************************************
		public PartViewHolder(View itemView) 
		{
			// All eleven labels are found here, though bind writes only seven of them;
			// lblPartCode, lblFactory, lblBuildYear and lblComment are not written by this
			// adapter's bind.
			super(itemView);
			
			// Register Objects
			btnDelete = (Button) itemView.findViewById(R.id.btnDelete);
			lblPartName = (TextView)itemView.findViewById(R.id.lblPartName);
			lblPartCode = (TextView)itemView.findViewById(R.id.lblPartCode);
			lblMansubeh = (TextView)itemView.findViewById(R.id.lblMansubeh);
			lblBarkenar = (TextView)itemView.findViewById(R.id.lblBarkenar);
			lblZayeaat = (TextView)itemView.findViewById(R.id.lblZayeaat);
			lblSerghat = (TextView)itemView.findViewById(R.id.lblSerghat);			
			lblFactory = (TextView)itemView.findViewById(R.id.lblFactory);
			lblBuildYear = (TextView)itemView.findViewById(R.id.lblBuildYear);
			lblComment = (TextView)itemView.findViewById(R.id.lblComment);
			lblPriceOne = (TextView)itemView.findViewById(R.id.lblPriceOne);			
			lblPriceSum = (TextView)itemView.findViewById(R.id.lblPriceSum);
		}
		//****************************************************************
		
		//****************************************************************
		// ToString
		@Override
		public String toString() 
		{
			return super.toString();
		}		
		//****************************************************************
	}
	//****************************************************************
}
