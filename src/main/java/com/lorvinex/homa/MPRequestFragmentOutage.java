/*
 * Builds and drives one outage-request form page: lookup tables from the local database fill its
 * spinners, the job's records supply defaults, and each user choice is written into the
 * mDataEntries bundle under the widget's name. Spinner choices cascade through SpinnerListener,
 * from group to group set to reasons, and from MP post to feeder to LP post, while RadioListener
 * switches the visible sections. Both listeners end up in SetCurrentValue, which derives the shown
 * current from the radio choices. MPControls saves every widget to a bundle and restores it.
 * mProducer must exist (onCreate) before onCreateView, and mAbility must be built by
 * LoadPrimaryInfo before any group selection is checked.
 */
package com.lorvinex.homa;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvinex.homa.Classes.CAbility;
import com.lorvinex.homa.Classes.CAppEnums;
import com.lorvinex.homa.Classes.OutageControls;
import com.lorvinex.homa.DB.CdbOutage;
import com.lorvinex.taclibrary.Adapters.SpinnerAdapter;
import com.lorvinex.taclibrary.Classes.CGpsService;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.DataHelpers.FilterCursorWrapper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.Strings;
import com.lorvinex.taclibrary.Helpers.tacDate;
import com.lorvinex.taclibrary.Helpers.tacHelpers;
import com.lorvinex.taclibrary.Tools.ClearableEditText;

import java.util.HashSet;

public class MPRequestFragmentOutage extends OutagePageFragment
{
	/**
	 * Log tag used by CheckOutageAccess and GetAbilities.
	 */
	private static String TAG="MPRequestFragmentOutage";
	/**
	 * Every GetTable lookup in this class goes through this instance, so it is created in onCreate
	 * before onCreateView runs.
	 */
	private CdbOutage mProducer=null;
	/**
	 * Built in LoadPrimaryInfo from the control-center and IsTamir flags; the radio enabling and
	 * the group check in SpinnerListener consult it.
	 */
	private CAbility mAbility = null;
	/**
	 * -1 means not yet read from the job row; the MP post, feeder and LP post queries put this
	 * value in their AreaId filters.
	 */
	private int mAreaId = -1;
	/**
	 * The ids below hold the defaults LoadPrimaryInfo derives for a new job before it pushes them
	 * into mDataEntries.
	 */
	private int mMPPostId=-1;
	private int mMPFeederId=-1;
	private int mLPPostId=-1;
	private int mDGId=-1;
	private int mDGSId=-1;
	private boolean mIsTamir = false;
	/**
	 * Shown in txtDisconnectDate and txtDisconnectTime; they come from the job row, or from the
	 * arrival row when the job is IsTamir.
	 */
	private String mDisconnectDate="";
	private String mDisconnectTime="";

	/**
	 * True only while onCreateView is building and loading the page.
	 */
	private boolean mIsLoading = false;
	/**
	 * Last positive current accepted by SetCurrentValue, or 0; LoadDataFromBundle can also set it
	 * from a saved txtCurrentValue.
	 */
	private float mCurrentValue = 0;
	/**
	 * Parsed value of txtReadLoadValue (0 when not numeric); SetCurrentValue clears it unless the
	 * read-load mode is active.
	 */
	private float mReadLoadValue = 0;
	/**
	 * Taken from OutageTypeId in the job's TblEkipArrive row.
	 */
	CAppEnums.OutageTypes mOutageType = CAppEnums.OutageTypes.None;
	/**
	 * Read from the job row with a default of false; when true, CheckOutageAccess grants access
	 * without querying abilities.
	 */
	private boolean mIsSentFromControlCenter = false;

	/**
	 * Android recreates fragments through a public no-argument constructor, so this one must stay.
	 */
	public MPRequestFragmentOutage()
	{
	}

	/**
	 * Passes the job id and the bundle name to the base page; mJobId then keys every job query
	 * below.
	 */
	MPRequestFragmentOutage(long aJobId, String aBundleName)
	{
		super(aJobId, aBundleName);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// mContext is used by every error dialog and spinner adapter in this class.
		mProducer = new CdbOutage();
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// mControls is null only before the first build of this instance, so widget lookup and
		// bundle restore happen once; the layout is inflated again whenever mView is missing.
		boolean lIsFirstOpen = mControls == null;
		if (lIsFirstOpen || mView == null)
		{
			mView = inflater.inflate(R.layout.fragment_mprequest_outage, container, false);
		}

		mIsLoading = true;

		if (lIsFirstOpen)
		{
			mControls = new MPControls(mView, mDataEntries);
		}

		// Listeners are attached before the spinners are filled, so the selections made during
		// loading reach SpinnerListener and fill the dependent spinners.
		CreateListeners();

		// LoadBaseInfo must run first: LoadPrimaryInfo selects an entry in spnDisconnectGroup,
		// which only has items after LoadBaseInfo fills it.
		LoadBaseInfo();
		LoadPrimaryInfo();

		if (lIsFirstOpen)
		{
			// Only on the first open are saved values pushed into the widgets; a reused view keeps
			// its current widget state.
			mControls.LoadDataFromBundle(mDataEntries);
		}

		GotoTop();

		// Clears the base page's new-outage flag once the form has been built.
		IsNewOutage = false;
		mIsLoading = false;
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	/**
	 * Each spinner and radio gets its own listener instance; the listeners dispatch on the view
	 * id. rbIsAmperageMethod and rbIsThreeTenMethod have no branch of their own in RadioListener,
	 * so for them it only reruns SetCurrentValue. Any failure here is shown in an error dialog.
	 */
	private void CreateListeners()
	{
		try
		{
			EditText txtReadLoadValue = mView.findViewById(R.id.txtReadLoadValue);
			txtReadLoadValue.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					// Mirrors the typed read load into txtCurrentValue as raw text and keeps it in
					// mReadLoadValue for SetCurrentValue. mCurrentValue is not updated here.
					TextView txtCurrentValue = mView.findViewById(R.id.txtCurrentValue);
					txtCurrentValue.setText(s.toString());
					// Text that GetNumericValue cannot turn into a number, including empty text,
					// sets mReadLoadValue to 0.
					String lValue = Strings.GetNumericValue(s.toString());
					mReadLoadValue = Strings.isNumeric(lValue) ? Float.parseFloat(lValue) : 0;
				}
			});

			Spinner spinner = mView.findViewById(R.id.spnDisconnectGroup);
			spinner.setOnItemSelectedListener(new SpinnerListener());

			Spinner spnDisconnectGroupSet = mView.findViewById(R.id.spnDisconnectGroupSet);
			spnDisconnectGroupSet.setOnItemSelectedListener(new SpinnerListener());

			Spinner spnDisconnectReason = mView.findViewById(R.id.spnDisconnectReason);
			spnDisconnectReason.setOnItemSelectedListener(new SpinnerListener());

			Spinner spnDisconnectReasonReason = mView.findViewById(R.id.spnDisconnectReasonReason);
			spnDisconnectReasonReason.setOnItemSelectedListener(new SpinnerListener());

			Spinner spnMPPost = mView.findViewById(R.id.spnMPPost);
			spnMPPost.setOnItemSelectedListener(new SpinnerListener());

			Spinner spnMPFeeder = mView.findViewById(R.id.spnMPFeeder);
			spnMPFeeder.setOnItemSelectedListener(new SpinnerListener());

			Spinner spnLPPost = mView.findViewById(R.id.spnLPPost);
			spnLPPost.setOnItemSelectedListener(new SpinnerListener());

			Spinner spnMPCloserType = mView.findViewById(R.id.spnMPCloserType);
			spnMPCloserType.setOnItemSelectedListener(new SpinnerListener());

			Spinner spnOCEFRelayAction= mView.findViewById(R.id.spnOCEFRelayAction);
			spnOCEFRelayAction.setOnItemSelectedListener(new SpinnerListener());

			Spinner spnRecloserActionId = mView.findViewById(R.id.spnRecloserActionId);
			spnRecloserActionId.setOnItemSelectedListener(new SpinnerListener());

			RadioButton rbIsMPFeederDisconnected = mView.findViewById(R.id.rbIsMPFeederDisconnected);
			rbIsMPFeederDisconnected.setOnCheckedChangeListener(new RadioListener());

			RadioButton rbIsTotalLPPostDisconnected = mView.findViewById(R.id.rbIsTotalLPPostDisconnected);
			rbIsTotalLPPostDisconnected.setOnCheckedChangeListener(new RadioListener());

			RadioButton rbIsNotDisconnectFeeder = mView.findViewById(R.id.rbIsNotDisconnectFeeder);
			rbIsNotDisconnectFeeder.setOnCheckedChangeListener(new RadioListener());

			RadioButton rbReadLoad = mView.findViewById(R.id.rbReadLoad);
			rbReadLoad.setOnCheckedChangeListener(new RadioListener());

			RadioButton rbPostPeakBar = mView.findViewById(R.id.rbPostPeakBar);
			rbPostPeakBar.setOnCheckedChangeListener(new RadioListener());

			RadioButton rbIsAmperageMethod = mView.findViewById(R.id.rbIsAmperageMethod);
			rbIsAmperageMethod.setOnCheckedChangeListener(new RadioListener());

			RadioButton rbIsThreeTenMethod = mView.findViewById(R.id.rbIsThreeTenMethod);
			rbIsThreeTenMethod.setOnCheckedChangeListener(new RadioListener());
		}
		catch (Exception ex)
		{
			DialogBox.ShowError(mContext, ex.getMessage());
		}
	}

	/**
	 * Fills the five lookup spinners from their tables. spnDisconnectGroup is limited to id 0 and
	 * the four listed group ids. spnWeather has no listener, so its choice is read only by
	 * SaveDataToBundle.
	 */
	private void LoadBaseInfo()
	{
		try
		{
			Cursor lCr;
			Spinner spnDisconnectGroup = mView.findViewById(R.id.spnDisconnectGroup);
			Spinner spnMPCloserType = mView.findViewById(R.id.spnMPCloserType);
			Spinner spnOCEFRelayAction = mView.findViewById(R.id.spnOCEFRelayAction);
			Spinner spnWeather = mView.findViewById(R.id.spnWeather);
			Spinner spnRecloserActionId = mView.findViewById((R.id.spnRecloserActionId));

			lCr = mProducer.GetTable("Tbl_DisconnectGroup", "DisconnectGroupId In (0, '1002','1003','1004','1005')");
			DatabaseHelper.setSpinnerItems(spnDisconnectGroup, lCr, "DisconnectGroup", mContext);

			lCr = mProducer.GetTable("Tbl_MPCloserType");
			DatabaseHelper.setSpinnerItems(spnMPCloserType, lCr, "MPCloserType", mContext);

			lCr = mProducer.GetTable("Tbl_OCEFRelayAction");
			DatabaseHelper.setSpinnerItems(spnOCEFRelayAction, lCr, "OCEFRelayAction", mContext);

			lCr = mProducer.GetTable("Tbl_RecloserAction");
			DatabaseHelper.setSpinnerItems(spnRecloserActionId, lCr, "RecloserAction", mContext);

			lCr = mProducer.GetTable("Tbl_Weather");
			DatabaseHelper.setSpinnerItems(spnWeather, lCr, "Weather", mContext);
		}
		catch (Exception ex)
		{
			DialogBox.ShowError(mContext, ex.getMessage());
		}
	}

	/**
	 * Reads the job, its status and its arrival row to set area, dates, flags and abilities, and
	 * for a new job without saved entries stores default ids in mDataEntries. It then fills
	 * spnMPPost and disables radios the user lacks abilities for. It returns whether the job
	 * counts as new, which stays true if the status lookup throws.
	 */
	private boolean LoadPrimaryInfo()
	{
		boolean lIsNew=true;
		try
		{
			Spinner spnDisconnectGroup = mView.findViewById(R.id.spnDisconnectGroup);
			Spinner spnMPPost = mView.findViewById(R.id.spnMPPost);
			EditText txtDisconnectDate = mView.findViewById(R.id.txtDisconnectDate);
			EditText txtDisconnectTime = mView.findViewById(R.id.txtDisconnectTime);

			int lJS;
			// A row in Tbl_MyJobStatus takes precedence over the status stored on the job row in
			// Tbl_MyJobs.
			Cursor lCr = mProducer.GetTable("Tbl_MyJobs", "JobId = " + mJobId);
			Cursor lCr_JS = mProducer.GetTable("Tbl_MyJobStatus", "JobId = " + mJobId);
			try
			{
				if (lCr_JS.getCount() > 0)
				{
					lJS = DatabaseHelper.GetInt(lCr_JS, "JobStatusId");
				}
				else
				{
					lJS = DatabaseHelper.GetInt(lCr, "JobStatusId");
				}
				// A job counts as new while its status is below Working. Only then, without a saved
				// draft, are feeder, LP post and group defaults taken from the database and pushed
				// into mDataEntries.
				lIsNew = lJS < CAppEnums.JobStatus.Working.getValue();

				// Area, date and time are read for every job, new or not.
				mAreaId = DatabaseHelper.GetInt(lCr, "AreaId");
				mDisconnectDate = DatabaseHelper.GetString(lCr, "DisconnectDatePersian");
				mDisconnectTime = DatabaseHelper.GetString(lCr, "DisconnectTime");

				if (lIsNew)
				{
					mMPFeederId = DatabaseHelper.GetInt(lCr, "MPFeederId");
					mLPPostId = DatabaseHelper.GetInt(lCr, "LPPostId");
				}
			}
			catch (Exception ex)
			{
				ex.getMessage();
			}
			// A missing IsSendFromControlCenter value defaults to false.
			mIsSentFromControlCenter = DatabaseHelper.GetBoolean(lCr, "IsSendFromControlCenter", false);
			mIsTamir = (DatabaseHelper.GetBoolean(lCr, "IsTamir"));
			// The three radio enables at the end of this method depend on this object.
			mAbility = new CAbility(mIsSentFromControlCenter, mIsTamir);

			// Gives the outage type and, for IsTamir jobs, replaces the disconnect date and time
			// with the arrival date and time.
			Cursor lCr_EA = DatabaseHelper.ExecSQl("SELECT * FROM TblEkipArrive WHERE JobId = " + mJobId);
			try
			{
				mOutageType = CAppEnums.OutageTypes.from(DatabaseHelper.GetInt(lCr_EA, "OutageTypeId"));
				if (mIsTamir)
				{
					mDisconnectDate = DatabaseHelper.GetString(lCr_EA, "ArriveDatePersian");
					mDisconnectTime = DatabaseHelper.GetString(lCr_EA, "ArriveTime");
				}
			}
			catch(Exception ex)
			{
				ex.getMessage();
			}
			finally
			{
				lCr_EA.close();
			}

			// A saved draft keeps its own ids, which LoadDataFromBundle restores.
			if (lIsNew && mDataEntries.isEmpty())
			{
				// These ids are only stored here; SpinnerListener selects them with
				// SetSpinnerSelectedId once each dependent spinner is filled.
				mDataEntries.putLong("spnMPFeeder", mMPFeederId);
				mDataEntries.putLong("spnLPPost", mLPPostId);

				String lSQL;
				lSQL = "SELECT * FROM TblEkipArrive WHERE JobId = " + mJobId;
				Cursor lCr_Arrive = DatabaseHelper.ExecSQl(lSQL);
				try
				{
					// With no arrival row, mDGSId stays -1 and -1 is what gets stored for the
					// group set.
					mDGSId = DatabaseHelper.GetInt(lCr_Arrive, "DisconnectGroupSetId");
				}
				catch (Exception ex)
				{
				}

				mDataEntries.putLong("spnDisconnectGroupSet", mDGSId);

				lSQL = "SELECT * FROM Tbl_MPFeeder WHERE MPFeederId = " + mMPFeederId;
				// The MP post is not on the job row; it is looked up from the default feeder's
				// row.
				mMPPostId = DatabaseHelper.GetInt(DatabaseHelper.ExecSQl(lSQL), "MPPostId");
				mDataEntries.putLong("spnMPPost", mMPPostId);


				lSQL = "SELECT * FROM Tbl_DisconnectGroupSet WHERE DisconnectGroupSetId = " + mDGSId;
				Cursor lCr_DGS = DatabaseHelper.ExecSQl(lSQL);
				// A group id is stored only when the group set row exists; otherwise no
				// spnDisconnectGroup key is added.
				if (lCr_DGS.getCount() > 0)
				{
					mDGId = DatabaseHelper.GetInt(lCr_DGS, "DisconnectGroupId");
					mDataEntries.putLong("spnDisconnectGroup", mDGId);
				}

				SetSpinnerSelectedId(spnDisconnectGroup, "spnDisconnectGroup");
			}

			// The MP post list carries an empty row, and the area filter accepts 0, the job's area
			// and CStatus.AreaId.
			String lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_MPPost", "MPPost", "AreaId", "Name");
			lSQL += " WHERE AreaId IN (0,'" + mAreaId + "','" + CStatus.AreaId + "')";
			lCr = DatabaseHelper.ExecSQl(lSQL);
			DatabaseHelper.setSpinnerItems(spnMPPost, lCr, "MPPostName", mContext);

			// For a job already in work, the MP post is restored by LoadDataFromBundle instead.
			if (lIsNew)
			{
				SetSpinnerSelectedId(spnMPPost, "spnMPPost");
			}

			txtDisconnectDate.setText(mDisconnectDate);
			txtDisconnectTime.setText(mDisconnectTime);

			// Each of the three disconnection radios is disabled when its matching ability is
			// missing.
			if (!mAbility.HasAbility(CAppEnums.Abilities.MPTotalFeeder))
			{
				((RadioButton) mView.findViewById(R.id.rbIsMPFeederDisconnected)).setEnabled(false);
			}
			if (!mAbility.HasAbility(CAppEnums.Abilities.MPPartialFeeder))
			{
				((RadioButton) mView.findViewById(R.id.rbIsNotDisconnectFeeder)).setEnabled(false);
			}
			if (!mAbility.HasAbility(CAppEnums.Abilities.LPPostMP))
			{
				((RadioButton) mView.findViewById(R.id.rbIsTotalLPPostDisconnected)).setEnabled(false);
			}
		}
		catch (Exception ex)
		{
			DialogBox.ShowError(mContext, ex.getMessage());
		}
		return lIsNew;
	}

	/**
	 * Derives the current from the checked radios. With the MP feeder or not-disconnect radio, the
	 * field is editable and mCurrentValue is kept. With total LP post, the field is locked and the
	 * value is the LP post's PostPeakCurrent or the typed read load. With no radio checked,
	 * mCurrentValue is kept. Only a positive result is stored and shown. For example, with read
	 * load 12.5 typed, mCurrentValue becomes 12.5 and the field shows "12.5"; a result of 0 shows
	 * an empty field and stores 0.
	 */
	private void SetCurrentValue()
	{
		float lCurrentValue = mCurrentValue;
		float lInitCurrentValue = mCurrentValue;

		try
		{
			boolean lIsReadLoad = false;
			RadioButton rbIsTotalLPPostDisconnected=mView.findViewById(R.id.rbIsTotalLPPostDisconnected);
			RadioButton rbIsNotDisconnectFeeder=mView.findViewById(R.id.rbIsNotDisconnectFeeder);
			RadioButton rbIsMPFeederDisconnected=mView.findViewById(R.id.rbIsMPFeederDisconnected);
			RadioButton rbReadLoad=mView.findViewById(R.id.rbReadLoad);
			RadioButton rbPostPeakBar=mView.findViewById(R.id.rbPostPeakBar);
			TextView txtCurrentValue=mView.findViewById(R.id.txtCurrentValue);

			if (rbIsMPFeederDisconnected.isChecked())
			{
				lCurrentValue = lInitCurrentValue;
				txtCurrentValue.setEnabled(true);
			}
			else if(rbIsTotalLPPostDisconnected.isChecked())
			{
				txtCurrentValue.setEnabled(false);
				if (rbPostPeakBar.isChecked())
				{
					Spinner spnLPPost = mView.findViewById(R.id.spnLPPost);
					SpinnerAdapter lSA = (SpinnerAdapter) spnLPPost.getAdapter();
					if (lSA != null)
					{
						Cursor lCr = lSA.getCursor();
						// PostPeakCurrent is read from the LP post adapter's cursor; the LP post
						// query in SpinnerListener includes this column.
						lCurrentValue = DatabaseHelper.GetFloat(lCr, "PostPeakCurrent");
					}
				}
				else if (rbReadLoad.isChecked())
				{
					lIsReadLoad = true;

					// mReadLoadValue follows what is typed in txtReadLoadValue.
					lCurrentValue = mReadLoadValue;

					EditText txtReadLoadValue=mView.findViewById(R.id.txtReadLoadValue);
					if (mReadLoadValue > 0)
					{
						// Writing txtReadLoadValue fires its TextWatcher, which reparses the same
						// text ("12.5" gives 12.5 again) and copies it into txtCurrentValue.
						txtReadLoadValue.setText(String.valueOf(mReadLoadValue));
					}
					else
					{
						txtReadLoadValue.setText("");
					}
				}
			}
			else if(rbIsNotDisconnectFeeder.isChecked())
			{
				txtCurrentValue.setEnabled(true);
				lCurrentValue=lInitCurrentValue;
			}

			// Leaving read-load mode discards the typed load, so switching back starts from 0
			// until something is typed.
			if (!lIsReadLoad)
			{
				mReadLoadValue = 0;
			}

			if (lCurrentValue > 0)
			{
				mCurrentValue = lCurrentValue;
				txtCurrentValue.setText(String.valueOf(lCurrentValue));
			}
			else
			{
				mCurrentValue = 0;
				txtCurrentValue.setText("");
			}
		}
		catch (Exception ex)
		{
			DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
		}
	}

	/**
	 * Scrolls MainScroll to its top, so a freshly built page opens at the first field.
	 */
	protected void GotoTop()
	{
		ScrollView scrollFrame=mView.findViewById(R.id.MainScroll);
		scrollFrame.fullScroll(ScrollView.FOCUS_UP);
	}

	/**
	 * Each branch stores the selected row id in mDataEntries under the spinner's name. Parent
	 * spinners refill their children and then reselect the child's stored id, so a stored id flows
	 * down the cascade: MP post, then feeder, then LP post, and group, then group set, then the
	 * two reason spinners.
	 */
	private class SpinnerListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			int lParentSpinnerId = parent.getId();

			if (lParentSpinnerId == R.id.spnDisconnectGroup)
			{
				RadioButton rbIsMPFeederDisconnected = mView.findViewById(R.id.rbIsMPFeederDisconnected);
				boolean lIsAbilityOK;

				// The row id becomes a DisconnectGroups value, then an OutageTypes value, which is
				// checked together with the IsTamir flag and the MP feeder radio.
				CAppEnums.DisconnectGroups lDG = CAppEnums.DisconnectGroups.from((int) id);
				CAppEnums.OutageTypes lOT = CAppEnums.OutageTypes.from(lDG);
				lIsAbilityOK = mAbility.HasAbility(lOT, mIsTamir, rbIsMPFeederDisconnected.isChecked(), false);

				if (lIsAbilityOK)
				{
					mDataEntries.putLong("spnDisconnectGroup", id);

					RadioButton rbIsTotalLPPostDisconnected = mView.findViewById(R.id.rbIsTotalLPPostDisconnected);
					Spinner spnLPPost = mView.findViewById(R.id.spnLPPost);

					// Only the two special MP-side groups allow the total-LP-post radio, and then
					// only with the LPPostMP ability. Any other group unchecks it and locks the LP
					// post spinner at position 0.
					if (id == CAppEnums.SpecialGroups.Group_MPSideLPPH.getValue() || id == CAppEnums.SpecialGroups.Group_MPSideLPPZ.getValue())
					{
						boolean lIsAbilityPostOK = mAbility.HasAbility(CAppEnums.Abilities.LPPostMP, mIsTamir);

						rbIsTotalLPPostDisconnected.setEnabled(lIsAbilityPostOK);
					}
					else
					{
						rbIsTotalLPPostDisconnected.setChecked(false);
						rbIsTotalLPPostDisconnected.setEnabled(false);

						spnLPPost.setEnabled(false);
						spnLPPost.setSelection(0);
					}

					// Group sets are limited to this group (or 0) and to an IsWanted value that
					// matches the job: 1 for IsTamir, otherwise 0.
					Cursor lCr = mProducer.GetTable("Tbl_DisconnectGroupSet", "DisconnectGroupId IN (0, '" + id + "') AND IsWanted = '" + (mIsTamir ? 1 : 0) + "'");
					Spinner lSpinner = mView.findViewById(R.id.spnDisconnectGroupSet);
					DatabaseHelper.setSpinnerItems(lSpinner, lCr, "DisconnectGroupSet", mContext);

					SetSpinnerSelectedId(lSpinner, "spnDisconnectGroupSet");
				}
				else
				{
					// Without the ability, the group spinner is moved to id -1, and the refused id
					// is not stored.
					DatabaseHelper.setSpinnerItemById((Spinner) mView.findViewById(lParentSpinnerId), -1L);
					DialogBox.ShowError(mContext, getString(R.string.NoAbilityMessage));
				}
			}
			else if (lParentSpinnerId == R.id.spnDisconnectGroupSet)
			{
				mDataEntries.putLong("spnDisconnectGroupSet", id);

				Cursor lCr = mProducer.GetTable("Tbl_DisconnectReason", "DisconnectGroupSetId IN (0, '" + id + "')");
				Spinner lSpinner = mView.findViewById(R.id.spnDisconnectReason);
				DatabaseHelper.setSpinnerItems(lSpinner, lCr, "DisconnectReason", mContext);

				SetSpinnerSelectedId(lSpinner, "spnDisconnectReason");

				lCr = mProducer.GetTable("Tbl_DisconnectReasonReason", "DisconnectGroupSetId IN (0, '" + id + "')");
				lSpinner = mView.findViewById(R.id.spnDisconnectReasonReason);
				DatabaseHelper.setSpinnerItems(lSpinner, lCr, "DisconnectReasonReason", mContext);

				SetSpinnerSelectedId(lSpinner, "spnDisconnectReasonReason");
			}
			else if (lParentSpinnerId == R.id.spnDisconnectReason)
			{
				mDataEntries.putLong("spnDisconnectReason", id);

				// A reason change reruns SetCurrentValue.
				SetCurrentValue();
			}
			else if (lParentSpinnerId == R.id.spnDisconnectReasonReason)
			{
				mDataEntries.putLong("spnDisconnectReasonReason", id);
			}
			else if (lParentSpinnerId == R.id.spnMPPost)
			{
				mDataEntries.putLong("spnMPPost", id);

				String lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_MPFeeder", "MPFeeder", "MPPostId", "Name", "AreaId");
				lSQL += " WHERE MPPostId IN (0,'" + id + "') AND AreaId IN (0,'" + mAreaId + "','" + CStatus.AreaId + "')";
				// The empty row gets AreaId 0 instead of NULL, so the AreaId IN (0, ...) filter
				// keeps it; NULL never matches IN.
				lSQL = lSQL.replace("NULL AS AreaId","0 AS AreaId");

				Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
				Spinner lSpinner = mView.findViewById(R.id.spnMPFeeder);
				DatabaseHelper.setSpinnerItems(lSpinner, lCr, "MPFeederName", mContext);

				SetSpinnerSelectedId(lSpinner, "spnMPFeeder");
			}
			else if (lParentSpinnerId == R.id.spnMPFeeder)
			{
				mDataEntries.putLong("spnMPFeeder", id);

				// PostPeakCurrent is selected here so SetCurrentValue can read it from this
				// spinner's cursor.
				String lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_LPPost", "LPPost", "MPFeederId", "Name", "PostPeakCurrent,AreaId");
				lSQL += " WHERE MPFeederId IN (0,'" + id + "') AND AreaId IN (0,'" + mAreaId + "','" + CStatus.AreaId + "')";
				lSQL = lSQL.replace("NULL AS AreaId","0 AS AreaId");

				Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
				Spinner lSpinner = mView.findViewById(R.id.spnLPPost);

				ClearableEditText txtSearchLPPost = mView.findViewById(R.id.txtSearchLPPost);
				// The list is filtered by the current trimmed text of txtSearchLPPost, matched on
				// the LPPostName column; the search box is also handed to setSpinnerItems.
				FilterCursorWrapper lFCR = new FilterCursorWrapper(lCr, txtSearchLPPost.getText().toString().trim(), lCr.getColumnIndex("LPPostName"));
				DatabaseHelper.setSpinnerItems(lSpinner, lFCR, "LPPostName", mContext, txtSearchLPPost);

				SetSpinnerSelectedId(lSpinner, "spnLPPost");
			}
			else if (lParentSpinnerId == R.id.spnLPPost)
			{
				mDataEntries.putLong("spnLPPost", id);

				Spinner spinner = mView.findViewById(R.id.spnLPPost);
				// A new LP post can change the post-peak current, so the value is recomputed.
				SetCurrentValue();
			}
			else if (lParentSpinnerId == R.id.spnMPCloserType)
			{
				mDataEntries.putLong("spnMPCloserType", id);
			}
			else if (lParentSpinnerId == R.id.spnOCEFRelayAction)
			{
				mDataEntries.putLong("spnOCEFRelayAction", id);
			}
			else if (lParentSpinnerId == R.id.spnRecloserActionId)
			{
				mDataEntries.putLong("spnRecloserActionId", id);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}

	/**
	 * Stores the radio state, shows or hides the matching layouts, and always finishes with
	 * SetCurrentValue, for every radio including those without a branch.
	 */
	private class RadioListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			int lRadioButtonId = buttonView.getId();
			TextView view = mView.findViewById(R.id.txtCurrentValue);
			LinearLayout lytComputeMethod = mView.findViewById(R.id.lytComputeMethod);
			LinearLayout lytMPLoadValue = mView.findViewById(R.id.lytMPLoadValue);
			Spinner spnLPPost = mView.findViewById(R.id.spnLPPost);

			if (lRadioButtonId == R.id.rbIsTotalLPPostDisconnected)
			{
				// This key must match the one used in SaveDataToBundle and LoadDataFromBundle,
				// letter for letter.
				mDataEntries.putBoolean("rbIsTotalLPPostDisconned", isChecked);

				// The LP post spinner is selectable only while this radio is checked; unchecking
				// hides the compute method and resets it to position 0.
				spnLPPost.setEnabled(isChecked);
				if (isChecked)
				{
					lytComputeMethod.setVisibility(View.VISIBLE);
				}
				else
				{
					lytComputeMethod.setVisibility(View.GONE);
					spnLPPost.setSelection(0);
				}
			}
			else if (lRadioButtonId == R.id.rbIsMPFeederDisconnected)
			{
				mDataEntries.putBoolean("rbIsMPFeederDisconnected", isChecked);

				// Only the checked event changes layouts; unchecking just records the state.
				if (isChecked)
				{
					lytComputeMethod.setVisibility(View.GONE);

					spnLPPost.setEnabled(false);
					spnLPPost.setSelection(0);
				}
			}
			else if (lRadioButtonId == R.id.rbIsNotDisconnectFeeder)
			{
				mDataEntries.putBoolean("rbIsNotDisconnectFeeder", isChecked);

				LinearLayout lytIsNotDisconnectFeeder = mView.findViewById(R.id.lytIsNotDisconnectFeeder);
				if (isChecked)
				{
					lytComputeMethod.setVisibility(View.GONE);
					lytIsNotDisconnectFeeder.setVisibility(View.VISIBLE);

					spnLPPost.setEnabled(false);
					spnLPPost.setSelection(0);
				}
				else
				{
					lytIsNotDisconnectFeeder.setVisibility(View.GONE);
				}
			}
			else if (lRadioButtonId == R.id.rbReadLoad)
			{
				// Only the checked events of rbReadLoad and rbPostPeakBar change lytMPLoadValue;
				// unchecked events leave it as it is.
				if (isChecked)
				{
					lytMPLoadValue.setVisibility(View.VISIBLE);
				}
			}
			else if (lRadioButtonId == R.id.rbPostPeakBar)
			{
				if (isChecked)
				{
					lytMPLoadValue.setVisibility(View.GONE);
				}
			}
			SetCurrentValue();
		}
	}

	/**
	 * Holds the page's widgets and writes them to, and reads them from, the base class's mData
	 * bundle, using the same keys as mDataEntries.
	 */
	private class MPControls extends OutageControls
	{
		public EditText txtDisconnectDate;
		public EditText txtDisconnectTime;
		public EditText txtCurrentValue;
		public EditText txtPreCurrentValue;
		public EditText txtReadLoadValue;
		public EditText txtActionDuration;
		public EditText txtEventLocation;
		public EditText txtComment;
		public EditText txtCurrentValueConnect;

		public RadioButton rbIsMPFeederDisconnected;
		public RadioButton rbIsTotalLPPostDisconnected;
		public RadioButton rbIsNotDisconnectFeeder;
		public RadioButton rbPostPeakBar;
		public RadioButton rbReadLoad;
		public RadioButton rbDelayAction;
		public RadioButton rbNoDelayAction;
		public RadioButton rbIsAmperageMethod;
		public RadioButton rbIsThreeTenMethod;

		public Spinner spnDisconnectGroupSet;
		public Spinner spnDisconnectGroup;
		public Spinner spnDisconnectReason;
		public Spinner spnDisconnectReasonReason;
		public Spinner spnMPPost;
		public Spinner spnMPFeeder;
		public Spinner spnLPPost;
		public Spinner spnMPCloserType;
		public Spinner spnRecloserActionId;
		public Spinner spnOCEFRelayAction;
		public Spinner spnWeather;

		/**
		 * Finds every widget in the given view after the base constructor has run; a failed lookup
		 * is shown in an error dialog.
		 */
		public MPControls(View aView, Bundle aBundle)
		{
			super(aView, aBundle);

			try
			{
				this.txtDisconnectDate = aView.findViewById(R.id.txtDisconnectDate);
				this.txtDisconnectTime = aView.findViewById(R.id.txtDisconnectTime);
				this.txtCurrentValue = aView.findViewById(R.id.txtCurrentValue);
				this.txtPreCurrentValue = aView.findViewById(R.id.txtPreCurrentValue);
				this.txtReadLoadValue = aView.findViewById(R.id.txtReadLoadValue);
				this.txtActionDuration = aView.findViewById(R.id.txtActionDuration);
				this.txtEventLocation = aView.findViewById(R.id.txtEventLocation);
				this.txtComment = aView.findViewById(R.id.txtComment);

				this.txtCurrentValueConnect = aView.findViewById(R.id.txtCurrentValueConnect);

				this.rbIsMPFeederDisconnected = aView.findViewById(R.id.rbIsMPFeederDisconnected);
				this.rbIsTotalLPPostDisconnected = aView.findViewById(R.id.rbIsTotalLPPostDisconnected);
				this.rbIsNotDisconnectFeeder = aView.findViewById(R.id.rbIsNotDisconnectFeeder);
				this.rbPostPeakBar = aView.findViewById(R.id.rbPostPeakBar);
				this.rbReadLoad = aView.findViewById(R.id.rbReadLoad);
				this.rbDelayAction = aView.findViewById(R.id.rbDelayAction);
				this.rbNoDelayAction = aView.findViewById(R.id.rbNoDelayAction);
				this.rbIsAmperageMethod = aView.findViewById(R.id.rbIsAmperageMethod);
				this.rbIsThreeTenMethod = aView.findViewById(R.id.rbIsThreeTenMethod);

				this.spnDisconnectGroupSet = aView.findViewById(R.id.spnDisconnectGroupSet);
				this.spnDisconnectGroup = aView.findViewById(R.id.spnDisconnectGroup);
				this.spnDisconnectReason = aView.findViewById(R.id.spnDisconnectReason);
				this.spnDisconnectReasonReason = aView.findViewById(R.id.spnDisconnectReasonReason);
				this.spnMPPost = aView.findViewById(R.id.spnMPPost);
				this.spnMPFeeder = aView.findViewById(R.id.spnMPFeeder);
				this.spnLPPost = aView.findViewById(R.id.spnLPPost);
				this.spnMPCloserType = aView.findViewById(R.id.spnMPCloserType);
				this.spnRecloserActionId = aView.findViewById(R.id.spnRecloserActionId);
				this.spnOCEFRelayAction = aView.findViewById(R.id.spnOCEFRelayAction);
				this.spnWeather = aView.findViewById(R.id.spnWeather);

			}
			catch (Exception ex)
			{
				DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
			}
		}

		/**
		 * Called after the base save; it writes every field into mData and returns the bundle the
		 * base call produced. Numeric fields pass through GetNumericValue, free text is stored as
		 * typed, and spinner ids are clamped at 0.
		 */
		@Override
		public Bundle SaveDataToBundle()
		{
			Bundle lBl = super.SaveDataToBundle();
			try
			{
				// The entry time comes from the last GPS fix. If this throws, the catch below
				// shows the error and none of the following values are written.
				CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();
				tacDate lGpsDT = lGPSInfo.GPSDateTime;

				mData.putString("DataEntryDT", lGpsDT.getMiladiDate());

				mData.putString("txtDisconnectDate", this.txtDisconnectDate.getText().toString());
				mData.putString("txtDisconnectTime", this.txtDisconnectTime.getText().toString());
				mData.putString("txtCurrentValue", Strings.GetNumericValue(this.txtCurrentValue.getText().toString()));
				mData.putString("txtPreCurrentValue", Strings.GetNumericValue(this.txtPreCurrentValue.getText().toString()));
				mData.putString("txtReadLoadValue", Strings.GetNumericValue(this.txtReadLoadValue.getText().toString()));
				mData.putString("txtActionDuration", Strings.GetNumericValue(this.txtActionDuration.getText().toString()));
				mData.putString("txtEventLocation", this.txtEventLocation.getText().toString());
				mData.putString("txtComment", this.txtComment.getText().toString());

				mData.putString("txtCurrentValueConnect", Strings.GetNumericValue(this.txtCurrentValueConnect.getText().toString()));

				mData.putBoolean("rbIsMPFeederDisconnected", this.rbIsMPFeederDisconnected.isChecked());
				mData.putBoolean("rbIsTotalLPPostDisconned", this.rbIsTotalLPPostDisconnected.isChecked());
				mData.putBoolean("rbIsNotDisconnectFeeder", this.rbIsNotDisconnectFeeder.isChecked());
				mData.putBoolean("rbPostPeakBar", this.rbPostPeakBar.isChecked());
				mData.putBoolean("rbReadLoad", this.rbReadLoad.isChecked());
				mData.putBoolean("rbDelayAction", this.rbDelayAction.isChecked());
				mData.putBoolean("rbNoDelayAction", this.rbNoDelayAction.isChecked());

				mData.putBoolean("rbIsAmperageMethod", this.rbIsAmperageMethod.isChecked());
				mData.putBoolean("rbIsThreeTenMethod", this.rbIsThreeTenMethod.isChecked());

				long lDGId = this.spnDisconnectGroup.getSelectedItemId();
				long lDGSId = this.spnDisconnectGroupSet.getSelectedItemId();
				long lDRId = this.spnDisconnectReason.getSelectedItemId();
				long lDRRId = this.spnDisconnectReasonReason.getSelectedItemId();

				// Negative ids, such as -1 after a refused group or the invalid-row id when
				// nothing is selected, are stored as 0.
				lDGId = lDGId < 0 ? 0 : lDGId;
				lDGSId = lDGSId < 0 ? 0 : lDGSId;
				lDRId = lDRId < 0 ? 0 : lDRId;
				lDRRId = lDRRId < 0 ? 0 : lDRRId;

				mData.putLong("spnDisconnectGroup", lDGId);
				mData.putLong("spnDisconnectGroupSet", lDGSId);
				mData.putLong("spnDisconnectReason", lDRId);
				mData.putLong("spnDisconnectReasonReason", lDRRId);

				long lMPPostId = this.spnMPPost.getSelectedItemId();
				long lMPFeederId = this.spnMPFeeder.getSelectedItemId();
				long lLPPostId = this.spnLPPost.getSelectedItemId();

				lMPPostId = lMPPostId < 0 ? 0 : lMPPostId;
				lMPFeederId = lMPFeederId < 0 ? 0 : lMPFeederId;
				lLPPostId = lLPPostId < 0 ? 0 : lLPPostId;

				mData.putLong("spnMPPost", lMPPostId);
				mData.putLong("spnMPFeeder", lMPFeederId);
				mData.putLong("spnLPPost", lLPPostId);

				long lMPCTId = this.spnMPCloserType.getSelectedItemId();
				long lRAId = this.spnRecloserActionId.getSelectedItemId();
				long lOCEFRAId = this.spnOCEFRelayAction.getSelectedItemId();
				long lWId = this.spnWeather.getSelectedItemId();

				lMPCTId = lMPCTId < 0 ? 0 : lMPCTId;
				lRAId = lRAId < 0 ? 0 : lRAId;
				lOCEFRAId = lOCEFRAId < 0 ? 0 : lOCEFRAId;
				lWId = lWId < 0 ? 0 : lWId;

				mData.putLong("spnMPCloserType", lMPCTId);
				mData.putLong("spnRecloserActionId", lRAId);
				mData.putLong("spnOCEFRelayAction", lOCEFRAId);
				mData.putLong("spnWeather", lWId);

				// The item counts of the two reason spinners are saved next to their selected ids.
				mData.putLong("spnCount_DisconnectReason", tacHelpers.getSpinnerItemCount(this.spnDisconnectReason));
				mData.putLong("spnCount_DisconnectReasonReason", tacHelpers.getSpinnerItemCount(this.spnDisconnectReasonReason));
			}
			catch (Exception ex)
			{
				DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
			}
			return lBl;
		}

		/**
		 * Restores radios first, then spinner ids, then text fields. setChecked fires
		 * RadioListener, so layouts and the LP post spinner's enabled state are set before ids are
		 * selected. A null bundle restores nothing beyond the base class.
		 */
		@Override
		public void LoadDataFromBundle(Bundle aBundle)
		{
			super.LoadDataFromBundle(aBundle);
			if (aBundle == null)
			{
				return;
			}
			try
			{
				// Cleared first, so only a saved, non-empty read load survives the restore.
				mReadLoadValue = 0;

				if (mData.containsKey("rbIsMPFeederDisconnected"))
				{
					rbIsMPFeederDisconnected.setChecked(mData.getBoolean("rbIsMPFeederDisconnected"));
				}
				if (mData.containsKey("rbIsTotalLPPostDisconned"))
				{
					rbIsTotalLPPostDisconnected.setChecked(mData.getBoolean("rbIsTotalLPPostDisconned"));
				}
				if (mData.containsKey("rbIsNotDisconnectFeeder"))
				{
					rbIsNotDisconnectFeeder.setChecked(mData.getBoolean("rbIsNotDisconnectFeeder"));
				}
				if (mData.containsKey("rbPostPeakBar"))
				{
					rbPostPeakBar.setChecked(mData.getBoolean("rbPostPeakBar"));
				}
				if (mData.containsKey("rbReadLoad"))
				{
					rbReadLoad.setChecked(mData.getBoolean("rbReadLoad"));
				}
				if (mData.containsKey("rbDelayAction"))
				{
					rbDelayAction.setChecked(mData.getBoolean("rbDelayAction"));
				}
				if (mData.containsKey("rbNoDelayAction"))
				{
					rbNoDelayAction.setChecked(mData.getBoolean("rbNoDelayAction"));
				}
				if (mData.containsKey("rbIsAmperageMethod"))
				{
					rbIsAmperageMethod.setChecked(mData.getBoolean("rbIsAmperageMethod"));
				}
				if (mData.containsKey("rbIsThreeTenMethod"))
				{
					rbIsThreeTenMethod.setChecked(mData.getBoolean("rbIsThreeTenMethod"));
				}
				if (mData.containsKey("spnDisconnectGroup"))
				{
					// Ids are narrowed to int and matched against row ids by setSpinnerItemById.
					DatabaseHelper.setSpinnerItemById(this.spnDisconnectGroup, (int) mData.getLong("spnDisconnectGroup"));
				}
				if (mData.containsKey("spnDisconnectGroupSet"))
				{
					DatabaseHelper.setSpinnerItemById(this.spnDisconnectGroupSet, (int) mData.getLong("spnDisconnectGroupSet"));
				}
				if (mData.containsKey("spnDisconnectReason"))
				{
					DatabaseHelper.setSpinnerItemById(this.spnDisconnectReason, (int) mData.getLong("spnDisconnectReason"));
				}
				if (mData.containsKey("spnDisconnectReasonReason"))
				{
					DatabaseHelper.setSpinnerItemById(this.spnDisconnectReasonReason, (int) mData.getLong("spnDisconnectReasonReason"));
				}
				if (mData.containsKey("spnMPPost"))
				{
					DatabaseHelper.setSpinnerItemById(this.spnMPPost, (int) mData.getLong("spnMPPost"));
				}
				if (mData.containsKey("spnMPFeeder"))
				{
					DatabaseHelper.setSpinnerItemById(this.spnMPFeeder, (int) mData.getLong("spnMPFeeder"));
				}
				if (mData.containsKey("spnLPPost"))
				{
					DatabaseHelper.setSpinnerItemById(this.spnLPPost, (int) mData.getLong("spnLPPost"));
				}
				if (mData.containsKey("spnMPCloserType"))
				{
					DatabaseHelper.setSpinnerItemById(this.spnMPCloserType, (int) mData.getLong("spnMPCloserType"));
				}
				if (mData.containsKey("spnRecloserActionId"))
				{
					DatabaseHelper.setSpinnerItemById(this.spnRecloserActionId, (int) mData.getLong("spnRecloserActionId"));
				}
				if (mData.containsKey("spnOCEFRelayAction"))
				{
					DatabaseHelper.setSpinnerItemById(this.spnOCEFRelayAction, (int) mData.getLong("spnOCEFRelayAction"));
				}
				if (mData.containsKey("spnWeather"))
				{
					DatabaseHelper.setSpinnerItemById(this.spnWeather, (int) mData.getLong("spnWeather"));
				}

				if (mData.containsKey("txtCurrentValue"))
				{
					String lCurrentValue = mData.getString("txtCurrentValue");
					if (lCurrentValue != null && !lCurrentValue.isEmpty())
					{
						// An empty saved value leaves mCurrentValue unchanged but still clears the
						// field.
						mCurrentValue = Float.parseFloat(lCurrentValue);
					}
					txtCurrentValue.setText(lCurrentValue);
				}
				if (mData.containsKey("txtPreCurrentValue"))
				{
					this.txtPreCurrentValue.setText(mData.getString("txtPreCurrentValue"));
				}
				if (mData.containsKey("txtReadLoadValue"))
				{
					// This setText fires the TextWatcher, which copies the same text into
					// txtCurrentValue. Because it runs after txtCurrentValue is restored, that
					// field ends up with this text whenever the key is present; a saved "12"
					// becomes "12.0" in both.
					String lReadLoadValue = mData.getString("txtReadLoadValue");
					if (lReadLoadValue != null && !lReadLoadValue.isEmpty())
					{
						mReadLoadValue = Float.parseFloat(lReadLoadValue);
						txtReadLoadValue.setText(String.valueOf(mReadLoadValue));
					}
					else
					{
						txtReadLoadValue.setText("");
					}
				}
				if (mData.containsKey("txtActionDuration"))
				{
					this.txtActionDuration.setText(mData.getString("txtActionDuration"));
				}
				if (mData.containsKey("txtEventLocation"))
				{
					this.txtEventLocation.setText(mData.getString("txtEventLocation"));
				}
				if (mData.containsKey("txtComment"))
				{
					this.txtComment.setText(mData.getString("txtComment"));
				}

				if (mData.containsKey("txtCurrentValueConnect"))
				{
					this.txtCurrentValueConnect.setText(mData.getString("txtCurrentValueConnect"));
				}
			}
			catch (Exception ex)
			{
				DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
			}
		}
	}

	/**
	 * Returns true right away for control-center jobs. Otherwise access needs at least one active
	 * Tbl_TabletUserAbility row for this user, ability and area, with the IsTamir or IsNotTamir
	 * column set to 1 according to the job. A query failure is logged and yields false.
	 */
	private boolean CheckOutageAccess(CAppEnums.Abilities aNeedAbility)
	{
		Cursor lCr_Ability;
		boolean lIsAbilityOK = mIsSentFromControlCenter;
		try
		{
			if (!mIsSentFromControlCenter)
			{
				String lSQL = String.format("SELECT * FROM Tbl_TabletUserAbility WHERE TabletUserId = '%1$s' AND AbilityId = '%2$s' AND IsActive = '1' AND AreaId = '%3$s' AND %4$s = '1'", CStatus.TabletUserId, aNeedAbility.getValue(), CStatus.AreaId, mIsTamir ? "IsTamir" : "IsNotTamir");
				lCr_Ability = DatabaseHelper.ExecSQl(lSQL);
				lIsAbilityOK = lCr_Ability.getCount() > 0;
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "CheckOutageAccess: Error:" + ex.getMessage());
		}

		return lIsAbilityOK;
	}

	/**
	 * Collects every active ability of this user in this area for the job's IsTamir or IsNotTamir
	 * column; the set drops duplicate ids. The loop body runs once before isAfterLast is tested.
	 * Any exception is logged, and the abilities gathered up to that point are returned.
	 */
	private HashSet<CAppEnums.Abilities> GetAbilities()
	{
		HashSet<CAppEnums.Abilities> lAbilities = new HashSet<>();
		Cursor lCr_Ability;
		try
		{
			String lSQL = String.format("SELECT * FROM Tbl_TabletUserAbility WHERE TabletUserId = '%1$s' AND IsActive = '1' AND AreaId = '%2$s' AND %3$s = '1'", CStatus.TabletUserId, CStatus.AreaId, mIsTamir ? "IsTamir" : "IsNotTamir");
			lCr_Ability = DatabaseHelper.ExecSQl(lSQL);
			int lAbilityId;
			do
			{
				lAbilityId = DatabaseHelper.GetInt(lCr_Ability, "AbilityId");
				lAbilities.add(CAppEnums.Abilities.from(lAbilityId));
				lCr_Ability.moveToNext();
			}
			while (!lCr_Ability.isAfterLast());
		}
		catch (Exception ex)
		{
			Log.e(TAG, "GetAbilities: Error:" + ex.getMessage());
		}

		return lAbilities;
	}
}
