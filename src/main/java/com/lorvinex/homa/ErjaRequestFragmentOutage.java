/*
 * Shows an outage referral form for one job: it fills spinners from local tables, reads the job's
 * status and referral data, and seeds or restores the field values. onCreateView inflates the
 * layout, builds ErjaControls on first open only, attaches spinner listeners, loads the lists, and
 * then restores saved entries. mDataEntries is the shared state: the listeners write selected ids
 * into it, and SetSpinnerSelectedId reads them back after a list reloads. Picking a network type
 * reloads the reasons, and picking a reason reloads the causes.
 */
package com.lorvinex.homa;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvinex.homa.Classes.CAppEnums;
import com.lorvinex.homa.Classes.OutageControls;
import com.lorvinex.homa.DB.CdbOutage;
import com.lorvinex.taclibrary.Classes.CEnums;
import com.lorvinex.taclibrary.Classes.CGpsService;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.tacDate;
import com.lorvinex.taclibrary.Tools.FlowLayout;


public class ErjaRequestFragmentOutage extends OutagePageFragment
{
	/**
	 * Made in onCreate and used for every table query, so no query can run before onCreate.
	 */
	private CdbOutage mProducer = null;
	/**
	 * Filled from the job row in LoadPrimaryInfo; it stays -1 if that row cannot be read.
	 */
	private int mAreaId = -1;
	/**
	 * Saved into the bundle as ReferToId; it stays -1 if the job row cannot be read.
	 */
	private int mReferToId = -1;
	/**
	 * Shown in lblReferTo; it stays empty if the job row cannot be read.
	 */
	private String mReferTo = "";

	/**
	 * Android re-creates fragments through a public no-argument constructor.
	 */
	public ErjaRequestFragmentOutage()
	{
	}

	/**
	 * Passes the job id and bundle name to the base page.
	 */
	ErjaRequestFragmentOutage(long aJobId, String aBundleName)
	{
		super(aJobId, aBundleName);

	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mProducer = new CdbOutage();
		// Used as the context for error dialogs and spinner adapters.
		mContext = getActivity();

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A null mControls means the form has not been built in this instance, while mView alone
		// may be gone after the view is destroyed.
		boolean lIsFirstOpen = (mControls == null);

		// Inflate the layout for this fragment
		if (lIsFirstOpen || mView == null)
			mView = inflater.inflate(R.layout.fragment_erja_request_outage, container, false);


		if (lIsFirstOpen)
			mControls = new ErjaControls(mView, mDataEntries);


		// Listeners are attached before the lists load, so selections raised by the loaded
		// spinners go through SpinnerListener.
		this.CreateListeners();
		this.LoadBaseInfo();
		this.LoadPrimaryInfo();

		// Restoring after LoadPrimaryInfo lets saved values replace the GPS and job-row defaults.
		if (lIsFirstOpen)
			mControls.LoadDataFromBundle(mDataEntries);

		return mView;
	}


	/**
	 * All three spinners share one listener class, which branches on the spinner's view id.
	 */
	private void CreateListeners()
	{
		try
		{
			Spinner spnNetworkType = (Spinner) mView.findViewById(R.id.spnNetworkType);
			spnNetworkType.setOnItemSelectedListener(new SpinnerListener());

			Spinner spnErjaReason = (Spinner) mView.findViewById(R.id.spnErjaReason);
			spnErjaReason.setOnItemSelectedListener(new SpinnerListener());

			Spinner spnErjaCause = (Spinner) mView.findViewById(R.id.spnErjaCause);
			spnErjaCause.setOnItemSelectedListener(new SpinnerListener());
		}
		catch (Exception ex)
		{
			// Errors are shown in a dialog and not rethrown, so the page still opens.
			DialogBox.ShowError(mContext, ex.getMessage());
		}

	}


	private void LoadBaseInfo()
	{
		try
		{
			Spinner spnNetworkType = (Spinner) mView.findViewById(R.id.spnNetworkType);
			Cursor lCr;

			// This list has no empty row, and LoadPrimaryInfo replaces it with a version that has
			// one.
			lCr = mProducer.GetTable("Tbl_NetworkType");
			DatabaseHelper.setSpinnerItems(spnNetworkType, lCr, "NetworkType", mContext);

		}
		catch (Exception ex)
		{
			DialogBox.ShowError(mContext, ex.getMessage());
		}

	}


	/**
	 * Returns true when the job counts as new, meaning its status is below Working or could not be
	 * read.
	 */
	private boolean LoadPrimaryInfo()
	{
		boolean lIsNew = true;

		Spinner spnNetworkType;
		TextView lblReferTo;
		EditText txtDisconnectDate;
		EditText txtDisconnectTime;
		Cursor lCr_Job;
		Cursor lCr_JS;

		try
		{
			spnNetworkType = (Spinner) mView.findViewById(R.id.spnNetworkType);
			lblReferTo = (TextView) mView.findViewById(R.id.lblReferTo);
			txtDisconnectDate = (EditText) mView.findViewById(R.id.txtDisconnectDate);
			txtDisconnectTime = (EditText) mView.findViewById(R.id.txtDisconnectTime);
			// mJobId is appended as a number to the filter of both queries.
			lCr_Job = mProducer.GetTable("Tbl_MyJobs", "JobId = " + mJobId);
			lCr_JS = mProducer.GetTable("Tbl_MyJobStatus", "JobId = " + mJobId);
		}
		catch (Exception ex)
		{
			DialogBox.ShowError(mContext, ex.getMessage());
			// When a lookup fails, nothing is filled and the job counts as new.
			return lIsNew;
		}

		// Missing job values are tolerated; the page still loads with defaults
		try
		{
			int lJS;
			// A row in Tbl_MyJobStatus wins over the job row. For example, a status row holding
			// Working or higher marks the job as not new, whatever the job row says.
			if (lCr_JS.getCount() > 0)
				lJS = DatabaseHelper.GetInt(lCr_JS, "JobStatusId");
			else
				lJS = DatabaseHelper.GetInt(lCr_Job, "JobStatusId");

			if (lJS >= CAppEnums.JobStatus.Working.getValue())
				lIsNew = false;

			// If one of these reads throws, the later ones are skipped. For example, a failed
			// AreaId leaves ReferToId at -1 and ReferTo empty.
			mAreaId = DatabaseHelper.GetInt(lCr_Job, "AreaId");
			mReferToId = DatabaseHelper.GetInt(lCr_Job, "ReferToId");
			mReferTo = DatabaseHelper.GetString(lCr_Job, "ReferTo");
		}
		catch (Exception ex)
		{
		}

		try
		{
			lblReferTo.setText(mReferTo);

			// The query adds an empty row, so the spinner gets a blank choice.
			String lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_NetworkType", "NetworkType");
			Cursor lCr_NT = DatabaseHelper.ExecSQl(lSQL);
			DatabaseHelper.setSpinnerItems(spnNetworkType, lCr_NT, "NetworkType", mContext);

			// Only a new job without a saved draft takes its disconnect time from the last GPS fix
			// and its ids from the job row; a draft's own values are restored after this.
			if (lIsNew && mDataEntries.isEmpty())
			{
				CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();

				tacDate lGpsDT = lGPSInfo.GPSDateTime;
				// The stored value uses getMiladiDate, while the fields show getShamsiDate and
				// getTime.
				mDataEntries.putString("DisconnectDT", lGpsDT.getMiladiDate());

				String lDCDate = lGpsDT.getShamsiDate();
				String lDCTime = lGpsDT.getTime();

				txtDisconnectDate.setText(lDCDate);
				txtDisconnectTime.setText(lDCTime);

				int lNetworkTypeId = DatabaseHelper.GetInt(lCr_Job, "NetworkTypeId");
				int lErjaReasonId = DatabaseHelper.GetInt(lCr_Job, "ErjaReasonId");
				// Seeding these ids lets SetSpinnerSelectedId and the listener select them.
				mDataEntries.putLong("spnNetworkType", lNetworkTypeId);
				mDataEntries.putLong("spnErjaReason", lErjaReasonId);
				// Only the network type is selected here. The reason is selected by
				// SpinnerListener once it reloads the reasons for that type.
				SetSpinnerSelectedId(spnNetworkType, "spnNetworkType");
			}

		}
		catch (Exception ex)
		{
			DialogBox.ShowError(mContext, ex.getMessage());
		}

		return lIsNew;
	}


	/**
	 * Binds the form widgets and stores their values under keys named after the widget ids.
	 * SaveDataToBundle and LoadDataFromBundle use the same keys.
	 */
	private class ErjaControls extends OutageControls
	{
		public EditText txtDisconnectDate;
		public EditText txtDisconnectTime;
		public EditText txtSubscriptionCode;
		public EditText txtFileNo;
		public EditText txtSerialNoContor;
		public EditText txtSerialNoPolomb;
		public EditText txtAddress;
		public EditText txtComment;

		public Spinner spnNetworkType;
		public Spinner spnErjaReason;
		public Spinner spnErjaCause;

		public ErjaControls(View aView, Bundle aBundle)
		{
			super(aView, aBundle);
			try
			{
				txtDisconnectDate = (EditText) aView.findViewById(R.id.txtDisconnectDate);
				txtDisconnectTime = (EditText) aView.findViewById(R.id.txtDisconnectTime);
				txtSubscriptionCode = (EditText) aView.findViewById(R.id.txtSubscriptionCode);
				txtFileNo = (EditText) aView.findViewById(R.id.txtFileNo);
				txtSerialNoContor = (EditText) aView.findViewById(R.id.txtSerialNoContor);
				txtSerialNoPolomb = (EditText) aView.findViewById(R.id.txtSerialNoPolomb);
				txtAddress = (EditText) aView.findViewById(R.id.txtAddress);
				txtComment = (EditText) aView.findViewById(R.id.txtComment);

				spnNetworkType = (Spinner) aView.findViewById(R.id.spnNetworkType);
				spnErjaReason = (Spinner) aView.findViewById(R.id.spnErjaReason);
				spnErjaCause = (Spinner) aView.findViewById(R.id.spnErjaCause);

			}
			catch (Exception ex)
			{
				// A failed lookup is shown with the word_error title, and the remaining fields
				// stay null.
				DialogBox.ShowError(ErjaRequestFragmentOutage.this.mContext, ex.getMessage(), ErjaRequestFragmentOutage.this.getString(R.string.word_error));
			}
		}


		@Override
		public Bundle SaveDataToBundle()
		{
			Bundle lBl = super.SaveDataToBundle();
			try
			{
				CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();

				tacDate lGpsDT = lGPSInfo.GPSDateTime;
				// The entry time comes from the last GPS fix at the moment of saving.
				mData.putString("DataEntryDT", lGpsDT.getMiladiDate());

				mData.putString("txtDisconnectDate", txtDisconnectDate.getText().toString());
				mData.putString("txtDisconnectTime", txtDisconnectTime.getText().toString());
				mData.putString("txtComment", txtComment.getText().toString());

				mData.putString("txtSubscriptionCode", txtSubscriptionCode.getText().toString());
				mData.putString("txtFileNo", txtFileNo.getText().toString());
				mData.putString("txtSerialNoContor", txtSerialNoContor.getText().toString());
				mData.putString("txtSerialNoPolomb", txtSerialNoPolomb.getText().toString());
				mData.putString("txtAddress", txtAddress.getText().toString());

				long lNTId = spnNetworkType.getSelectedItemId();
				long lERId = spnErjaReason.getSelectedItemId();
				long lECId = spnErjaCause.getSelectedItemId();

				// With no selection the id is negative, and it is stored as 0.
				if (lNTId < 0)
					lNTId = 0;
				if (lERId < 0)
					lERId = 0;
				if (lECId < 0)
					lECId = 0;

				mData.putLong("spnNetworkType", lNTId);
				mData.putLong("spnErjaReason", lERId);
				mData.putLong("spnErjaCause", lECId);
				// This is the job row's id, or -1 if it was never read.
				mData.putLong("ReferToId", ErjaRequestFragmentOutage.this.mReferToId);

			}
			catch (Exception ex)
			{
				DialogBox.ShowError(ErjaRequestFragmentOutage.this.mContext, ex.getMessage(), ErjaRequestFragmentOutage.this.getString(R.string.word_error));
			}

			return lBl;
		}


		@Override
		public void LoadDataFromBundle(Bundle aBundle)
		{
			super.LoadDataFromBundle(aBundle);
			// Values are read from mData, not aBundle, after the base load. A null bundle leaves
			// the widgets untouched.
			if (aBundle == null)
				return;

			try
			{
				// Each key is applied only if present, so a missing key keeps the current text,
				// such as the GPS defaults.
				if (mData.containsKey("txtDisconnectDate"))
					txtDisconnectDate.setText(mData.getString("txtDisconnectDate"));

				if (mData.containsKey("txtDisconnectTime"))
					txtDisconnectTime.setText(mData.getString("txtDisconnectTime"));
				if (mData.containsKey("txtSubscriptionCode"))
					txtSubscriptionCode.setText(mData.getString("txtSubscriptionCode"));
				if (mData.containsKey("txtFileNo"))
					txtFileNo.setText(mData.getString("txtFileNo"));
				if (mData.containsKey("txtSerialNoContor"))
					txtSerialNoContor.setText(mData.getString("txtSerialNoContor"));
				if (mData.containsKey("txtSerialNoPolomb"))
					txtSerialNoPolomb.setText(mData.getString("txtSerialNoPolomb"));
				if (mData.containsKey("txtAddress"))
					txtAddress.setText(mData.getString("txtAddress"));
				if (mData.containsKey("txtComment"))
					txtComment.setText(mData.getString("txtComment"));

				// Ids are saved as long and narrowed to int for setSpinnerItemById.
				if (mData.containsKey("spnNetworkType"))
					DatabaseHelper.setSpinnerItemById(spnNetworkType, (int) mData.getLong("spnNetworkType"));
				if (mData.containsKey("spnErjaReason"))
					DatabaseHelper.setSpinnerItemById(spnErjaReason, (int) mData.getLong("spnErjaReason"));
				if (mData.containsKey("spnErjaCause"))
					DatabaseHelper.setSpinnerItemById(spnErjaCause, (int) mData.getLong("spnErjaCause"));

			}
			catch (Exception ex)
			{
				DialogBox.ShowError(ErjaRequestFragmentOutage.this.mContext, ex.getMessage(), ErjaRequestFragmentOutage.this.getString(R.string.word_error));
			}


		}

	}


	/**
	 * Drives the cascade from network type to reason to cause, and records each choice in
	 * mDataEntries.
	 */
	private class SpinnerListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			Cursor lCr;
			int lParentSpinnerId = parent.getId();
			if (lParentSpinnerId == R.id.spnNetworkType)
			{
				// The chosen id is stored before the reason list reloads, so it survives a reload.
				mDataEntries.putLong("spnNetworkType", id);
				String lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_ErjaReason", "ErjaReason", "NetworkTypeId");
				// Keeps reasons whose NetworkTypeId is 0 or the chosen id. For example, id 2 keeps
				// the rows for type 0 and type 2.
				lSQL += " WHERE NetworkTypeId IN (0, '" + id + "')";
				lCr = DatabaseHelper.ExecSQl(lSQL);
				Spinner lSpinner = (Spinner) mView.findViewById(R.id.spnErjaReason);
				DatabaseHelper.setSpinnerItems(lSpinner, lCr, "ErjaReason", mContext);
				// Reselects the stored reason id in the fresh list, which in turn reloads the
				// causes.
				SetSpinnerSelectedId(lSpinner, "spnErjaReason");

				// The three-phase layout is visible only for the SUBS network type and hidden
				// otherwise.
				boolean lIsSubs = (id == CEnums.NetworkTypes.SUBS.getValue());
				FlowLayout lytThreePhaseType = (FlowLayout) mView.findViewById(R.id.lytThreePhaseType);
				lytThreePhaseType.setVisibility(lIsSubs ? View.VISIBLE : View.GONE);

			}
			else if (lParentSpinnerId == R.id.spnErjaReason)
			{
				mDataEntries.putLong("spnErjaReason", id);

				String lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_ErjaCause", "ErjaCause", "ErjaReasonId");
				// Uses the same filter on causes: rows for reason 0 or the chosen reason.
				lCr = DatabaseHelper.ExecSQl(lSQL + " WHERE ErjaReasonId IN (0, '" + id + "')");
				Spinner lSpinner = (Spinner) mView.findViewById(R.id.spnErjaCause);
				DatabaseHelper.setSpinnerItems(lSpinner, lCr, "ErjaCause", mContext);
				SetSpinnerSelectedId(lSpinner, "spnErjaCause");
			}

			else if (lParentSpinnerId == R.id.spnErjaCause)
			{
				// The cause is the last level, so it is only recorded.
				mDataEntries.putLong("spnErjaCause", id);
			}


		}


		/**
		 * Does nothing, so the ids stored earlier stay in mDataEntries.
		 */
		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{

		}

	}

}
