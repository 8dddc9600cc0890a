/*
 * Shows and edits the spare parts of one job, using the temporary table TblJobParts_Temp as the
 * store. Each time the view is built, LoadData reads the job's undeleted rows into the in-memory
 * map mItems, then re-queries the producer's "ViewParts" cursor and feeds it to the RecyclerView
 * adapter. Adding or opening a part starts PartActivity; its result is written to both the map and
 * the table. Deleting a part flags the map entry and its row. The host reads the map, the change
 * flag and the radio/reason state through the public getters.
 */
package com.lorvinex.homa;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvinex.homa.Adapters.PartAdapter;
import com.lorvinex.homa.Classes.CAppEnums;
import com.lorvinex.homa.Classes.OutageControls;
import com.lorvinex.homa.DB.CdbParts;
import com.lorvinex.taclibrary.Adapters.ViewHolder;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.tacHelpers;

import java.util.TreeMap;

	public class RequestFragmentParts extends OutagePageFragment
	{
		/**
		 * Request code passed to startActivityForResult and checked again in onActivityResult to
		 * spot PartActivity's reply.
		 */
		protected final int Activity_Part = 112;

		private CdbParts mProducer = null;
		
		/**
		 * Set to true after any successful insert or delete and never reset here, so IsChange
		 * reports whether anything changed since this fragment was created.
		 */
		private boolean mIsChange = false;
		
		/**
		 * Cursor owned by this fragment and shared with the adapter; it is closed before each
		 * re-query and in onDestroy.
		 */
		private Cursor mCrParts = null;
		
		/**
		 * Part rows keyed by GenericPartId, so one entry per generic part, iterated in ascending
		 * id order; a later put for the same id replaces the earlier entry.
		 */
		private TreeMap<Long, ContentValues> mItems = new TreeMap<Long, ContentValues>();
		
		CAppEnums.PartScopes mPartScope = null;
		
		public RequestFragmentParts()
		{
		}

		public RequestFragmentParts(long aJobId, String aBundleName, CAppEnums.PartScopes aPartScope)
		{
			super(aJobId, aBundleName);
			
			mPartScope = aPartScope;
			// Stores the scope in the arguments so onCreate can rebuild it when the system
			// recreates the fragment through the no-argument constructor.
			getArguments().putInt("PartScope", aPartScope.getValue());
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			// Uses the job id and scope kept in the arguments, which a recreated fragment gets back.
			mPartScope = CAppEnums.PartScopes.from(getArguments().getInt("PartScope"));
			mProducer = new CdbParts(mJobId, mPartScope);
			
			mContext = getActivity();
		}
		
		//region 'Event handlers'
		@Override
		public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// mControls is set only here, so a null value means the view is being built for the
			// first time in this instance.
			boolean lIsFirstOpen = mControls == null;
			
			if(lIsFirstOpen || mView == null)
			{
				mView = inflater.inflate(R.layout.fragment_mprequest_parts, container, false);
			}
		    
			if(lIsFirstOpen)
			{
				// Controls are bound to the first inflated view only; if mView is inflated again
				// later, the controls still point to the old widgets.
				mControls = new PartsControls(mView, mDataEntries);
			}
			
			Button btnAddPart = (Button)mView.findViewById(R.id.btnAddPart);
			btnAddPart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty guid is what the Add button sends, as opposed to the row guid sent
					// when an existing part is clicked.
					ShowPartInfo("");
				}
			});
			
			CreateListeners();
		    AdjustControls();
		    LoadData();

		    // Saved control state is restored only on the first build, after LoadData, so later
		    // rebuilds keep what the widgets already show.
		    if(lIsFirstOpen)
				mControls.LoadDataFromBundle(mDataEntries);
			
			return mView;
		}
		
	    @Override
	    public void onResume() 
	    {
	        super.onResume();
	    }	

	    @Override
	    public void onDestroy()
	    {
	        super.onDestroy();
	        // The cursor is still attached to the adapter, so it is closed only once the fragment
	        // itself is destroyed.
	        if(mCrParts != null)
	        	mCrParts.close();
	    }
	    //endregion

		private void CreateListeners() 
		{		
		}

		private void AdjustControls() 
		{
			if(mPartScope == CAppEnums.PartScopes.Erja)
			{
				RadioGroup rgPartStatus = (RadioGroup) mView.findViewById(R.id.rgPartStatus);
				rgPartStatus.setVisibility(View.GONE);
			}
		}

		@SuppressWarnings({ "deprecation", "unchecked" })
		private void LoadData()
		{
			try
			{
				// Rows flagged as deleted are skipped, so parts removed through DeletePart do not
				// come back on the next load.
				String lSQL = "SELECT * FROM TblJobParts_Temp WHERE JobId = " + mJobId + " AND IsDelete = 0 ORDER BY GenericPartId";
				Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
				CreateItems(lCr);
				lCr.close();
				
				// The old cursor is closed before it is replaced, so each reload holds only one
				// open cursor.
				if(mCrParts != null)
					mCrParts.close();
	
				mCrParts = mProducer.ReQuery("ViewParts");
	
				RecyclerView lstParts = (RecyclerView)mView.findViewById(R.id.lstParts);
				PartAdapter lPartAdapter = (PartAdapter) lstParts.getAdapter();
				
				// The adapter and its click listeners are created once; on later loads only the
				// cursor is swapped and the list is told to redraw.
				if(lPartAdapter == null)
				{
					lPartAdapter = new PartAdapter(mCrParts);
					lPartAdapter.setOnItemClickListener(new OnPartItemClickListener());
					lPartAdapter.setOnButtonClickListener(new OnPartActionClickListener());
					lstParts.setAdapter(lPartAdapter);
				}
				else
				{
					lPartAdapter.changeCursor(mCrParts);
					lPartAdapter.notifyDataSetChanged();
				}			
			}
			catch(Exception ex)
			{
				DialogBox.ShowError(mContext, ex.getMessage());
			}
		}
		
		private void ShowPartInfo(String aPartGuid)
		{
			Intent lIntent = new Intent(getActivity(), PartActivity.class);
			lIntent.putExtra("Guid", aPartGuid);
			// Sends the scope as its int value, the same encoding stored in the arguments.
			lIntent.putExtra("PartScope", mPartScope.getValue());
			startActivityForResult(lIntent, Activity_Part);
		}
		
		private void CreateItems(Cursor aCrItems)
		{
			if(aCrItems == null)
				return;
				
			try 
			{
				// With an empty result the map is left as it was and no keys are removed.
				if(aCrItems.getCount() == 0)
					return;
				
				aCrItems.moveToFirst();
				while(!aCrItems.isAfterLast())
				{
					String lJobPartGuid = DatabaseHelper.GetString(aCrItems, "JobPartGuid");
	
					long lGenericPartId = DatabaseHelper.GetLong(aCrItems, "GenericPartId");
					
					float lMansubeh_New_Draft = DatabaseHelper.GetFloat(aCrItems, "Mansubeh_New_Draft");
					float lMansubeh_New_NoDraft = DatabaseHelper.GetFloat(aCrItems, "Mansubeh_New_NoDraft");
					float lMansubeh_Used_Draft = DatabaseHelper.GetFloat(aCrItems, "Mansubeh_Used_Draft");
					float lMansubeh_Used_NoDraft = DatabaseHelper.GetFloat(aCrItems, "Mansubeh_Used_NoDraft");
					
					float lMasrafi = DatabaseHelper.GetFloat(aCrItems, "Masrafi");
					float lBarkenar = DatabaseHelper.GetFloat(aCrItems, "Barkenar");
					float lZayeaat = DatabaseHelper.GetFloat(aCrItems, "Zayeaat");
					float lSerghat = DatabaseHelper.GetFloat(aCrItems, "Serghat");
					String lComments = DatabaseHelper.GetString(aCrItems, "Comments");
					
					long lFactoryId = DatabaseHelper.GetLong(aCrItems, "FactoryId");
					int lBuildYear = DatabaseHelper.GetInt(aCrItems, "BuildYear");

					String lIsDeleteKey = "IsDelete";
					boolean lIsDelete = DatabaseHelper.GetBoolean(aCrItems, lIsDeleteKey);
					
					ContentValues lData = null;
	
					// An id already in the map keeps its current values, so neither a repeated
					// load nor a second row with the same GenericPartId overwrites them. For
					// example, two rows both with GenericPartId 5 leave the values of the first
					// row in the map.
					if(mItems.containsKey(lGenericPartId))
					{
						lData = mItems.get(lGenericPartId);
					}
					else
					{
						lData = new ContentValues();
						lData.put("JobId", mJobId);
						lData.put("JobPartGuid", lJobPartGuid);
						lData.put("GenericPartId", lGenericPartId);
						lData.put("Mansubeh_New_Draft", lMansubeh_New_Draft);
						lData.put("Mansubeh_New_NoDraft", lMansubeh_New_NoDraft);
						lData.put("Mansubeh_Used_Draft", lMansubeh_Used_Draft);
						lData.put("Mansubeh_Used_NoDraft", lMansubeh_Used_NoDraft);
						lData.put("Masrafi", lMasrafi);
						lData.put("Barkenar", lBarkenar);
						lData.put("Zayeaat", lZayeaat);
						lData.put("Serghat", lSerghat);
						lData.put("FactoryId", lFactoryId);
						lData.put("BuildYear", lBuildYear);
						lData.put("Comments", lComments);					
						lData.put(lIsDeleteKey, lIsDelete);
					}
						
					mItems.put(lGenericPartId, lData);
					
					aCrItems.moveToNext();
				}
			} 
			catch (Exception ex) 
			{
				// Errors while reading the cursor are dropped, leaving the map with whatever rows
				// were read before the failure.
				ex.getMessage();
			}
		}
		
		private void DeletePart(String aGuid, long aGenericPartId)
		{
			try
			{
				// Nothing is flagged unless the id is a key in mItems, so a part never loaded into
				// the map cannot be deleted from here.
				if(mItems.containsKey(aGenericPartId))
				{
					// The map entry stays in place with IsDelete true, so callers of getPartItems
					// still see it and must check the flag.
					mItems.get(aGenericPartId).put("IsDelete", true);
					
					// Escape single quotes so the guid cannot break out of the SQL literal
					String lGuid = aGuid == null ? null : aGuid.replace("'", "''");
					String lSQL = "UPDATE TblJobParts_Temp SET IsDelete = 1 WHERE JobPartGuid = '" + lGuid + "'";
					DatabaseHelper.ExecNoneQuery(lSQL);
					
					mIsChange = true;
				}
			}
			catch(Exception ex)
			{
				DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
			}
		}
		
		//region 'Public Methods'
		public TreeMap<Long, ContentValues> getPartItems()
		{
			return mItems;
		}
		
		public boolean IsChange()
		{
			return mIsChange;
		}
		
		public boolean IsNotNeedParts()
		{
			// Returns false when the view or radio button cannot be found, and likewise in the two
			// getters below ("" for the reason).
			boolean lIsOK = false;
			try
			{
				RadioButton rbIsNotNeedParts = (RadioButton) mView.findViewById(R.id.rbIsNotNeedParts);
				lIsOK = rbIsNotNeedParts.isChecked();
			}
			catch(Exception ex)
			{
				ex.getMessage();
			}	
			
			return lIsOK;
		}
		
		public boolean IsEnterPartsLater()
		{
			boolean lIsOK = false;
			try
			{
				RadioButton rbIsEnterPartsLater = (RadioButton) mView.findViewById(R.id.rbIsEnterPartsLater);
				lIsOK = rbIsEnterPartsLater.isChecked();
			}
			catch(Exception ex)
			{
				ex.getMessage();
			}	
			
			return lIsOK;
		}
		
		public String NotNeedPartsReason()
		{
			String lReason = "";
			try
			{
				EditText txtNotNeedPartsReason = (EditText)mView.findViewById(R.id.txtNotNeedPartsReason);
				lReason = txtNotNeedPartsReason.getText().toString();
			}
			catch(Exception ex)
			{
				ex.getMessage();
			}	
			
			return lReason;
		}
		//endregion

		//region 'On Activity Result'
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
			super.onActivityResult(requestCode, resultCode, data);
			
			if(requestCode == Activity_Part)
			{
				if(resultCode == Activity.RESULT_OK)
				{
					// The guid is empty for a new part, and for an existing part it is that part's
					// guid.
					String lGuid = data.getStringExtra("JobPartGuid");
					
					long lGenericPartId = data.getLongExtra("GenericPartId", 0);
					
					// An opened part changed to another part: the old part is deleted and the new
					// one gets its own row, so the report drops the old part.
					for(ContentValues lItem : mItems.values())
						if(lGuid.equals(lItem.getAsString("JobPartGuid")) && lItem.getAsLong("GenericPartId") != lGenericPartId)
						{
							DeletePart(lGuid, lItem.getAsLong("GenericPartId"));
							lGuid = tacHelpers.GetRandomUUID();
							break;
						}
						
					float lMansoubeh_NewDraft = data.getFloatExtra("Mansubeh_New_Draft", 0);
					float lMansoubeh_NewNoDraft = data.getFloatExtra("Mansubeh_New_NoDraft", 0);
					float lMansoubeh_UsedDraft = data.getFloatExtra("Mansubeh_Used_Draft", 0);
					float lMansoubeh_UsedNoDraft = data.getFloatExtra("Mansubeh_Used_NoDraft", 0);
					float lMasrafi = data.getFloatExtra("Masrafi", 0);
					float lBarkenar = data.getFloatExtra("Barkenar", 0);
					float lZayeaat = data.getFloatExtra("Zayeaat", 0);
					float lSerghat = data.getFloatExtra("Serghat", 0);
					
					String lComments = data.getStringExtra("Comments");
					
					long lFactoryId = data.getLongExtra("FactoryId", 0);
					int lBuildYear = data.getIntExtra("BuildYear", 0);
					
					ContentValues lCV = new ContentValues();
					lCV.put("JobId", mJobId);
					lCV.put("JobPartGuid", lGuid);
					lCV.put("GenericPartId", lGenericPartId);
					lCV.put("Mansubeh_New_Draft", lMansoubeh_NewDraft);
					lCV.put("Mansubeh_New_NoDraft", lMansoubeh_NewNoDraft);
					lCV.put("Mansubeh_Used_Draft", lMansoubeh_UsedDraft);
					lCV.put("Mansubeh_Used_NoDraft", lMansoubeh_UsedNoDraft);
					lCV.put("Masrafi", lMasrafi);
					lCV.put("Barkenar", lBarkenar);
					lCV.put("Zayeaat", lZayeaat);
					lCV.put("Serghat", lSerghat);
					lCV.put("FactoryId", lFactoryId);
					lCV.put("BuildYear", lBuildYear);
					lCV.put("Comments", lComments);	
					lCV.put("IsDelete", false);
					
					// Replaces any entry that already has this GenericPartId, including one loaded
					// from the table.
					mItems.put(lGenericPartId, lCV);
					
					try
					{
						// The row is inserted whether the part is new or was edited; mIsChange is
						// set only if the insert succeeds.
						DatabaseHelper.mDatabase.insertOrThrow("TblJobParts_Temp", null, lCV);
						mIsChange = true;
					}
					catch(Exception ex)
					{
						DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
					}	
					
					// Reloading re-queries the list cursor so the adapter shows the saved row.
					LoadData();
				}
			}	
		}
		//endregion
		
		//region 'View Controls'
		private class PartsControls extends OutageControls
		{
			/**
			 * Widget references taken from the view passed in, used to save and restore the
			 * parts-status choice and the reason text.
			 */
			public EditText txtNotNeedPartsReason;
			public RadioButton rbIsNotNeedParts, rbIsEnterPartsLater;
			
			public PartsControls(View aView, Bundle aBundle)
			{
				super(aView, aBundle);
				
				try
				{
					rbIsEnterPartsLater = (RadioButton)aView.findViewById(R.id.rbIsEnterPartsLater);
					rbIsNotNeedParts = (RadioButton)aView.findViewById(R.id.rbIsNotNeedParts);
					txtNotNeedPartsReason = (EditText)aView.findViewById(R.id.txtNotNeedPartsReason);
				}
				catch(Exception ex)
				{
					DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
				}
			}
			
			@Override
			public Bundle SaveDataToBundle()
			{
				// The superclass bundle is returned, while the fields are written to mData, which
				// is expected to be that same bundle.
				Bundle lBl = super.SaveDataToBundle();
				try
				{
					mData.putBoolean("rbIsEnterPartsLater", rbIsEnterPartsLater.isChecked());
					mData.putBoolean("rbIsNotNeedParts", rbIsNotNeedParts.isChecked());
					
					// The reason is cleared unless the not-needed option is chosen, so a stale
					// reason is neither saved nor left on screen.
					if(! rbIsNotNeedParts.isChecked())
						txtNotNeedPartsReason.setText("");
					
					mData.putString("txtNotNeedPartsReason", txtNotNeedPartsReason.getText().toString());
				}
				catch(Exception ex)
				{
					DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
				}
				
				return lBl;
			}
			
			@Override
			public void LoadDataFromBundle(Bundle aBundle)
			{
				super.LoadDataFromBundle(aBundle);
				
				if(aBundle == null)
					return;
				
				try
				{
					// Only keys present are applied, so a partial bundle leaves the other widgets
					// untouched.
					if(mData.containsKey("rbIsEnterPartsLater"))
						rbIsEnterPartsLater.setChecked(mData.getBoolean("rbIsEnterPartsLater"));
					
					if(mData.containsKey("rbIsNotNeedParts"))
						rbIsNotNeedParts.setChecked(mData.getBoolean("rbIsNotNeedParts"));
										
					if(mData.containsKey("txtNotNeedPartsReason"))
						txtNotNeedPartsReason.setText(mData.getString("txtNotNeedPartsReason"));
				}
				catch(Exception ex)
				{
					DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
				}
			}
		}
		//endregion

		//region 'On Item Click Listeners and Events'
		private class OnPartItemClickListener implements ViewHolder.OnItemClickListener
		{
			@Override
			public void OnItemClick(long aJobId) {
			}

			@Override
			public void OnItemClick(long aPkId, String aGuid) 
			{
				try 
				{
					// The clicked row's guid is passed so PartActivity opens that existing part.
					ShowPartInfo(aGuid);
				}
				catch (Exception e) 
				{
					DialogBox.ShowError(mContext, e.getMessage(), getString(R.string.word_error));
				}
			}
		}

		private class OnPartActionClickListener implements ViewHolder.OnButtonClickListener
		{
			@Override
			public void OnButtonClick(String aAction, long aPkId) 
			{
			}
			
			@Override
			public void OnButtonClick(String aAction, final String aGuid, final long aPkId) 
			{
				try 
				{
					// Only the "Delete" action is handled; any other action string is ignored.
					if("Delete".equals(aAction))
					{
						DialogBox.GetConfirm(
								mContext, 
								getString(R.string.clause_sure_delete_part), 
								getString(R.string.ConfirmTitle), 
								new DialogBox.OnDialogActionListener()
								{
									@Override
									public void onAction(DialogBox.DialogResults result) 
									{
										// The row is deleted only after the user confirms, and the
										// list reloads so the row disappears. The adapter's row id
										// is passed as the map key, so it must equal the part's
										// GenericPartId for DeletePart to find the entry.
										if(result == DialogBox.DialogResults.Yes)
										{
											DeletePart(aGuid, aPkId);
											LoadData();
										}
									}
								});
					}
				}
				catch (Exception e) 
				{
					DialogBox.ShowError(mContext, e.getMessage(), getString(R.string.word_error));
				}
			}
		}
		//endregion

}
