/*
 * Runs the login screen and, behind it, the startup and sync of a tablet app. On create it asks
 * for runtime permissions one at a time. Once all are granted, it opens the local SQLite database,
 * starts the GPS service, reads the tablet status and user list from local tables, and listens for
 * network changes. Each connection queues server procedures on the shared CReadServerDataQueue and
 * runs them with CAsynchLoad behind a progress dialog. The OnDataSynch and
 * OnLoadDataRemainChangedListener callbacks update that dialog, the user list and the tablet
 * state. After a successful load, Tbl_Version is checked and newer app packages are downloaded as
 * chunks into Tbl_Patch and installed. Login compares the typed password with the decrypted stored
 * one on a background task, fills the session fields of CStatus, and opens TaskMonitoringActivity.
 */
package com.lorvinex.homa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.lorvinex.homa.Classes.CHomaGpsTracer;
import com.lorvinex.homa.DB.CdbLogin;
import com.lorvinex.taclibrary.Classes.CAsynchLoad;
import com.lorvinex.taclibrary.Classes.CCommandResult;
import com.lorvinex.taclibrary.Classes.CEncrypt;
import com.lorvinex.taclibrary.Classes.CEnums;
import com.lorvinex.taclibrary.Classes.CFileManager;
import com.lorvinex.taclibrary.Classes.CGpsReceiver;
import com.lorvinex.taclibrary.Classes.CGpsService;
import com.lorvinex.taclibrary.Classes.CNetworkConnectionDetector;
import com.lorvinex.taclibrary.Classes.CProgressDialog;
import com.lorvinex.taclibrary.Classes.CReadServerDataQueue;
import com.lorvinex.taclibrary.Classes.CSIPCalling;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.Classes.CTablet;
import com.lorvinex.taclibrary.Classes.CTaskManager;
import com.lorvinex.taclibrary.Classes.CTestConnection;
import com.lorvinex.taclibrary.DB.DBTools;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.Strings;
import com.lorvinex.taclibrary.Helpers.tacHelpers;

import org.json.JSONObject;

/**
 * A login screen that offers login via username/password.
 */
@SuppressLint("NewApi")
public class LoginActivity extends HomaActivity {

    /**
     * Keep track of the login task to ensure we can cancel it if requested.
     */
    private UserLoginTask mAuthTask = null; 

    /**
     * The one progress dialog for the current load; each load run or patch download replaces it,
     * and the listeners below update whichever instance is current.
     */
    private CProgressDialog mPrgs = null;
    
    /**
     * True while a server load is running; LoadAllDataFromServer returns at once while it is set,
     * so two loads never share the queue.
     */
    private boolean mIsLoadingAllData=false; 
    /**
     * Set after a load that finishes with no error; non-forced calls are then skipped until
     * OnReloadFailed clears it again.
     */
    private boolean mIsLoadAllData=false; 
    /**
     * Comma-separated names of the tables reported so far in the current run, shown in the
     * progress message; each new run empties it.
     */
    private String mTables="";
    /**
     * Tables still pending in the current run; it starts at the queued count and is lowered by
     * OnLoadDataRemainChangedListener.
     */
    private int mRemainTableCount=0;    
    
	/**
	 * File name of the local database; it is also the title of the document picker and the name
	 * passed to CTaskManager.SendFile.
	 */
	private static final String DATABASE_NAME      = "tachoma.db";
	/**
	 * Folder name given with DATABASE_NAME to DatabaseHelper.LoadDatabse.
	 */
	private static final String DBPath = "LorvinexDB";

	/**
	 * Created in InitApp only after the database opened; it supplies table queries, the
	 * GetMaxUpdateDT value sent with each incremental request, and the IsRefresh flags that add
	 * tables.
	 */
	private CdbLogin mProducer = null;
	/**
	 * Lets OnReloadFailed cancel the progress dialog only on the first failure of a run; each run
	 * resets it to false.
	 */
	private boolean mIsShowConnectError = false;
	/**
	 * Created once in InitApplication and handed to the shared queue when that queue is first
	 * built.
	 */
	private CReadServerDataQueue.OnDataSynchListener mOnDataSynch = null;
	/**
	 * When true, the load that follows task manager initialization is skipped.
	 */
	private boolean mIsLoadUsers = false;
	private boolean mIsGettingPermission = false;
	private boolean mIsBackPressed = false;
	/**
	 * Read once at create; when true, UserLoginTask accepts the selected user without matching the
	 * password.
	 */
	private boolean mIsDebugMode = false;

	// UI references.
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;

    
    // Dummy credentials
    private static final String[] DUMMY_CREDENTIALS = new String[]{
        "userone:PASSWORD_PLACEHOLDER", "usertwo:PASSWORD_PLACEHOLDER"
    };

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	
    	setContentView(R.layout.activity_login);
    	super.onCreate(savedInstanceState);
    	mIsDebugMode=CStatus.IsDebugMode();
    	
        // Set up the login form.
        mPasswordView = (EditText) findViewById(R.id.password);
        // The login IME action or IME_NULL (a hardware Enter key) starts the login; returning true
        // consumes the event, other actions go to the default handling.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        	
        // May stop at the first missing permission; onRequestPermissionsResult calls ReadyApp
        // again once that permission is granted.
        ReadyApp();
    }

    @Override
    public void onBackPressed() {
    	// Recorded before the base class handles the key.
    	mIsBackPressed=true;
    	
    	super.onBackPressed();
    }

	@Override
	protected void onDestroy() {
		// Tears down the shared services. Each step has its own try so that one failure does not
		// skip the rest: for example, unregisterReceiver throws when InitApplication never ran
		// because permissions were refused.
		super.onDestroy();
		
		if (CSIPCalling.mSIPCalling!=null)
			CSIPCalling.mSIPCalling.close();
		
		try {
			unregisterReceiver(mGpsReceiver);
		} catch (Throwable tr) {
			String mes = tr.getMessage();
		} 
		 
		try {
			// CStatus.GpsIntent is set only in InitApplication, so this may fail and is caught.
			stopService(CStatus.GpsIntent);
		} catch (Throwable tr) {
			String mes = tr.getMessage();
		} 	
		
        // Closes the database opened by DatabaseHelper.LoadDatabse in InitApp.
        com.lorvinex.taclibrary.DataHelpers.DatabaseHelper.CloseDatabase();	
        
        try {
			CTaskManager.Close();
		} catch (Throwable tr) {
			String mes = tr.getMessage();
		}
        
		try {
        	unregisterReceiver(CTaskManager.mNetworkConnectionDetector);
		} catch (Throwable tr) {
			String mes = tr.getMessage();
		}
        
        Log.d(TAG, "onDestroy: " + "Application Exits.");
        
        // Ends the whole process, so the static state held in CStatus, CTaskManager and
        // CSIPCalling does not outlive this screen.
        android.os.Process.killProcess(android.os.Process.myPid());        
	}

	/**
	 * Registered in InitApplication for the GPS location broadcast and unregistered in onDestroy;
	 * its callback does nothing with the location.
	 */
	CGpsReceiver mGpsReceiver;
	

	private static final String TAG = "LoginActivity";

	/**
	 * Checks the permissions in a chain joined with &&. Once one check fails, the later checks are
	 * skipped, so only that one permission is requested. When it is granted,
	 * onRequestPermissionsResult runs ReadyApp, which walks the chain again and stops at the next
	 * missing permission. Storage permission is asked only below Android 13, and phone state only
	 * from Android 8.
	 */
	@TargetApi(Build.VERSION_CODES.Q)
	private boolean InitPermissions()
	{
    	boolean lIsAccess=true;
		
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { //before Android 13
    		lIsAccess=lIsAccess && CheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,CStatus.Permission_Storage);
    	}
		
    	lIsAccess=lIsAccess && CheckPermission(Manifest.permission.ACCESS_FINE_LOCATION,CStatus.Permission_GPS);

		lIsAccess=lIsAccess && CheckPermission(Manifest.permission.WAKE_LOCK,CStatus.Permission_WAKE_LOCK);
		
		lIsAccess=lIsAccess && CheckPermission(Manifest.permission.ACCESS_WIFI_STATE,CStatus.Permission_ACCESS_WIFI_STATE);
		lIsAccess=lIsAccess && CheckPermission(Manifest.permission.RECORD_AUDIO,CStatus.Permission_RECORD_AUDIO);
		lIsAccess=lIsAccess && CheckPermission(Manifest.permission.CAMERA,CStatus.Permission_CAMERA);
		
		lIsAccess=lIsAccess && CheckPermission("android.permission.USE_SIP",CStatus.Permission_USE_SIP);

		// All-files access is asked through the settings screen, which opens on each pass while
		// access is missing; it does not change the returned result.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			boolean lIsESM = Environment.isExternalStorageManager();
			
			if (!lIsESM)
			{
				Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);  
				Uri uri = Uri.fromParts("package", this.getPackageName(), null);  
				intent.setData(uri);  
				startActivity(intent); 				
			}
		}		
		
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			lIsAccess=lIsAccess && CheckPermission(Manifest.permission.READ_PHONE_STATE,CStatus.Permission_READ_PHONE_STATE);
		}
        
        return lIsAccess;
	}
	
	/**
	 * One-way latch, so InitApp and InitApplication run at most once even though ReadyApp runs
	 * after each granted permission.
	 */
	private boolean mIsAppReady=false;
	
	/**
	 * Continues startup only when every permission in InitPermissions is already granted. InitApp
	 * runs first because it opens the database and sets the hardware id that later steps use.
	 */
	private void ReadyApp()
	{
		if (mIsAppReady)
			return;
		
		boolean lIsOKPermissions=InitPermissions();
		
		if (lIsOKPermissions)
		{
			mIsAppReady=true;
			InitApp();
			InitApplication();
		}		
	}
	
    private void InitApplication() {    	
    	// Fills CStatus.AppVersionName and CStatus.GISVersionName; both are shown below and later
    	// compared with Tbl_Version in CheckNewHomaAppVersion and CheckNewGISAppVersion.
    	CStatus.GetCurrentAppInfo(mContext);
    	
    	CStatus.GetGISAppInfo(mContext);

    	TextView lblVersionName=(TextView) findViewById(R.id.lblVersionName);
    	lblVersionName.setText(String.format("نگارش %s", CStatus.AppVersionName));
    	
    	TextView lblGISVersion=(TextView) findViewById(R.id.lblGISVersion);
    	lblGISVersion.setText(String.format("سرویس نقشه: %s", CStatus.GISVersionName));
    	
    	// The intent is kept in CStatus so onDestroy can stop the same service.
    	CStatus.GpsIntent=new Intent(this,CGpsService.class);	
    	CStatus.GpsIntent.setAction("START");		
    	CStatus.GPSService=startService(CStatus.GpsIntent);
    	
    	// The receiver listens for this action; GPS validity comes from the static listener set
    	// below.
    	IntentFilter lFilter=new IntentFilter("com.lorvinex.homa.GPS_LOCATION");    	
    	
    	mGpsReceiver=new CGpsReceiver(new CGpsReceiver.OnGPSReceveListener()
    		{
				@Override
				public void OnGPSReceive(CGpsService.GpsInfo aGPSInfo)
				{
				}    		
    		});
    	
        registerReceiver(mGpsReceiver, lFilter);    	
        
        // Stores the latest GPS validity and the time of that change; the time is stamped on every
        // change, valid or not.
        CGpsService.setOnGPSStatusChangedListener(new CGpsService.OnGPSStatusChangedListener() {
			
			@Override
			public void OnGPSStatusChanged(boolean isValidGPS) {
				CStatus.mIsValidGPS=isValidGPS;
				CStatus.mLastValidGPS=System.currentTimeMillis();
			}
		});
    	
        // Built only once, so the queue and later calls share the same listener.
        if (mOnDataSynch==null)
        	mOnDataSynch=new OnDataSynch();
        
        
        Button btnLogin=(Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() 
        {    
            @Override
            public void onClick(View v) 
            {	
            	attemptLogin();	            	
            }
        });	
        
        btnLogin.setEnabled(true);
        
        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);
        
        
        // SIP is set up only when USE_SIP is already granted; otherwise CheckPermission issues the
        // request and SIP stays off for this run.
        if (CheckPermission("android.permission.USE_SIP",CStatus.Permission_USE_SIP)) {
        	CSIPCalling.mSIPCalling=new CSIPCalling(mContext);
        	CSIPCalling.mSIPCalling.InitSIP();
        }
        
        // The extension and agent fields are hidden; login uses only the user spinner and the
        // password.
        TextInputLayout til=(TextInputLayout) findViewById(R.id.tilExtension);
        til.setVisibility(View.GONE);
        
        til=(TextInputLayout) findViewById(R.id.tilAgentNo);
        til.setVisibility(View.GONE);
        
        til=(TextInputLayout) findViewById(R.id.tilAgentPass);
        til.setVisibility(View.GONE);    	
    }
    
    private void InitApp()
    {
    	// The hardware id keys every server request and filters the Tbl_Tablet row in
    	// LoadTabletStatusInfo.
    	CStatus.AppHardwareID = CTablet.GetHardwareID(mContext);

    	Button btnLogin=(Button) findViewById(R.id.btnLogin);
    	btnLogin.setEnabled(true);
    	
    	// LoadDatabse returns an error text, empty on success. On error a dialog is shown and the
    	// rest of InitApp is skipped: no task manager, no mProducer and no network listener.
    	String lErr=DatabaseHelper.LoadDatabse(DBPath, DATABASE_NAME);
    	if (!lErr.isEmpty()) {
    		DialogBox.ShowError(mContext, lErr,"خطای دسترسی به حافظه");
    		return; 
    	}
    	
		// The presence of the file nogps.tac in the app folder sets CStatus.mIsNotNeedGPS.
		CStatus.mIsNotNeedGPS = CFileManager.isFileExists("", "nogps.tac");    	

    	// Created only once, so a tracer already held by CTaskManager is kept.
    	if (CTaskManager.gpsTracer==null)
    		CTaskManager.gpsTracer=new CHomaGpsTracer();
    	
    	// Started with an empty callback; later code checks CTaskManager.isInitialized before
    	// using it.
    	CTaskManager.Initialize(mContext, new CTaskManager.OnTaskManagerInitializedListener() {
			@Override
			public void OnInitialized() {
			}});
    	
        mProducer = new CdbLogin();
        
        tacHelpers.InitConfig(mContext);   
        
        // Users and tablet status are read from the local tables before any sync; DetectNetwork
        // comes last so that server loads start only once mProducer exists.
        LoadUsers();
        
        LoadTabletStatusInfo(false);
        
        DetectNetwork();
    }


    /**
     * Builds the connectivity receiver and keeps it in CTaskManager so onDestroy can unregister
     * it. When connected and the task manager is not ready yet, it initializes the manager and
     * then loads. When the manager is ready, it tests the server first, sets the queue and upload
     * icons from the result, and loads either way. When disconnected, it shows both icons offline.
     */
    private void DetectNetwork()
    {
    	IntentFilter lFilter=new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"); 
		  
		CTaskManager.mNetworkConnectionDetector = new CNetworkConnectionDetector( (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE),
			new CNetworkConnectionDetector.OnNetworkConnectionListener() {
				
				@Override
				public void OnNetworkConnection(CNetworkConnectionDetector.ConnectionInfo aConectionInfo) {
					
					if (aConectionInfo.isConnected) {
						if (!CTaskManager.isInitialized()) {
							CTaskManager.Initialize(mContext, new CTaskManager.OnTaskManagerInitializedListener() {
								
								@Override
								public void OnInitialized() {
									if (!mIsLoadUsers)
										LoadAllDataFromServer();
								}
							});
								
						}
						else {	
							CTestConnection lTestCnn=new CTestConnection(mContext);
							lTestCnn.setOnFinishTestLitener(new CTestConnection.OnFinishTestListener() {							
									@Override
									public void OnFinishTest(Boolean isOK, String ipMessage) {
											CTaskManager.SetProgressIcon(isOK ? R.drawable.ic_queue_online : R.drawable.ic_queue_offline);
											CTaskManager.SetUploadProgressIcon(isOK ? R.drawable.ic_upload_online : R.drawable.ic_upload_offline);
											
											LoadAllDataFromServer();
									}
								});
							
							lTestCnn.execute();							
						}
					} else {
						CTaskManager.SetProgressIcon(R.drawable.ic_queue_offline);
						CTaskManager.SetUploadProgressIcon(R.drawable.ic_upload_offline);
					}
				}
				
			});

		  mContext.registerReceiver(CTaskManager.mNetworkConnectionDetector, lFilter);        	    	
    }
    
    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // A task in flight makes repeated taps do nothing; onPostExecute and onCancelled set it
        // back to null.
        if (mAuthTask != null) {
            return;
        }


        // Reset errors.
        mPasswordView.setError(null);

        // Only the exact text "OK", set by LoadTabletStatusInfo for a confirmed tablet, lets login
        // go on. Any other value is shown as the error, including the empty text left when the
        // startup read found no tablet row.
        if (!mTabletConfirmMessage.equals("OK")) {
        	DialogBox.ShowError(mContext, mTabletConfirmMessage, getString(R.string.clause_tablet_status));
        	return;
        }
        
        // Store values at the time of the login attempt.
        Spinner spnUsername=(Spinner)findViewById(R.id.spnUsername);
        
        // No selected view when no users are loaded; the empty name is refused below.
        View lSelectedUser = spnUsername.getSelectedView();
        // The name is taken from the text1 view of the selected spinner row, which shows
        // MasterName.
        String username = lSelectedUser == null ? "" : ((TextView ) lSelectedUser.findViewById(android.R.id.text1)).getText().toString();
        String password = mPasswordView.getText().toString();

        boolean lIsCancel = false;
        View focusView = null;

        // Check for a valid username, then for a non-empty password.
        if (TextUtils.isEmpty(username)) {
            focusView = spnUsername;
            lIsCancel = true;
        }
        else if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            lIsCancel = true;
        }        

        if (lIsCancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            if (focusView!=null)
            	focusView.requestFocus();
        } else {
            // The task runs the credential check off the UI thread.
            mAuthTask = new UserLoginTask(username, password);
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * Queues server procedures on the shared queue and runs them in the background. When the
     * tablet is confirmed, it queues the scripts, users, versions, configuration and flagged
     * tables, plus the full reference set when aIsAllItems is true. Tbl_Tablet is queued in every
     * case. When CTaskManager is not ready, it initializes it and retries through the no-argument
     * form.
     */
    @Override
    public void LoadAllDataFromServer(boolean aIsForceLoad, boolean aIsAllItems)
    {
    	if (CTaskManager.isInitialized()) {
		    
	    	if(CReadServerDataQueue.ReadServerDataQueue==null)
	    		CReadServerDataQueue.ReadServerDataQueue=new CReadServerDataQueue(mContext, mOnDataSynch);
	    		    	
	    	String lQuery="SELECT * FROM sqlite_master WHERE type='table' AND name='Tbl_MPFeederKey'";
	    	Cursor lCr_Tbl=DatabaseHelper.ExecSQl(lQuery);
	    	
	    	// A missing local table means the full data set has to be loaded
	    	if (lCr_Tbl.getCount()==0)
	    		aIsAllItems=true;
	    	lCr_Tbl.close();	    	
	    	
	    	// Example: after a full load, a network reconnect calls (false, false) and returns
	    	// here, while the confirmation path in OnDataReload passes true for aIsForceLoad and
	    	// loads again.
	    	if ((mIsLoadingAllData) || (((mIsLoadAllData) && (aIsForceLoad==false))))
	    		return;
	    	
	    	mIsLoadingAllData=true;
	    	
	    	mPrgs= new CProgressDialog(mContext);
	    	mPrgs.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	mPrgs.setMessage(mContext.getString(R.string.clause_fetching_data));
	    	mPrgs.setProgress(0);
	    	mPrgs.setCancelable(false);
	    	mPrgs.setCanceledOnTouchOutside(false);
	    	
	    	CReadServerDataQueue lRSDQ=CReadServerDataQueue.ReadServerDataQueue;
	    	
	    	mTables="";
	    	 
	    	// AreaId of the first Tbl_Tablet row; a missing row or a failed read gives "-1", which
	    	// is passed to the area-scoped procedures.
	    	String lAreaId="";
	    	try {
	    		String lSQL="SELECT AreaId from Tbl_Tablet";
				Cursor lCr=DatabaseHelper.ExecSQl( lSQL);
				lAreaId=DatabaseHelper.GetString(lCr, "AreaId");
				lCr.close();
			} catch (Throwable tr) {
				String mes = tr.getMessage();
			}
	    	if (lAreaId.isEmpty())
	    		lAreaId="-1";
	    	
	    	// Re-reads the tablet status so that mIsTabletConfirm below reflects the current local
	    	// row.
	    	LoadTabletStatusInfo(false);
	    	
	    	lRSDQ.clearErrorMessage();
	    	
	    	// A full load first disconnects the TCP read queue when one exists.
	    	if ((aIsAllItems)&&(CTaskManager.tcpReadQueue!=null)) 
	    		CTaskManager.tcpReadQueue.Disconnect();
	    	
	    	// An unconfirmed tablet queues only Tbl_Tablet, so the server can report its status;
	    	// OnDataReload re-checks the status when that table arrives.
	    	if (mIsTabletConfirm) {
				// Tbl_SQLScript is requested twice, with 1 and with 0 as second argument. Each
				// request sends the newest update time of its own IsBefore subset, so each picks
				// up only the scripts newer than those already stored.
				lRSDQ.AddTable("Tbl_SQLScript", "exec [Homa].[spGetSQLScript] '" + CStatus.AppHardwareID + "',1," + mProducer.GetMaxUpdateDT("Tbl_SQLScript where IsBefore='1'"), "SQLScriptId");
    			lRSDQ.AddTable("Tbl_TabletUser", "exec Homa.spGetTabletUser '" + CStatus.AppHardwareID + "'," + mProducer.GetMaxUpdateDT("Tbl_TabletUser") + "," + lAreaId, "TabletUserId");

	    		lRSDQ.AddTable("Tbl_Version", "exec [Homa].[spGetAppVersion]", "AppId");

	    		lRSDQ.AddTable("Tbl_SQLScript", "exec [Homa].[spGetSQLScript] '" + CStatus.AppHardwareID + "',0," + mProducer.GetMaxUpdateDT("Tbl_SQLScript where IsBefore='0'"), "SQLScriptId");

	    		lRSDQ.AddTable("Tbl_UndoneReason", "exec Homa.spGetTajhiz 36," + mProducer.GetMaxUpdateDT("Tbl_UndoneReason") + ",'" + CStatus.AppHardwareID + "'", "UndoneReasonId");
	    		
	    		lRSDQ.AddTable("Tbl_Config", "exec [Homa].[spGetConfig] ", "ConfigId");

	    		// The IsRefresh flags of mProducer add these tables even when only the short set
	    		// is loaded.
	    		if (mProducer.IsRefreshGenericParts) 
	    			lRSDQ.AddTable("Tbl_GenericPart", "exec Homa.spGetTajhiz 7," + mProducer.GetMaxUpdateDT("Tbl_GenericPart") + ",'" + CStatus.AppHardwareID + "'", "GenericPartRelationId");

	    		if (mProducer.IsRefreshAbility)
	    			lRSDQ.AddTable("Tbl_TabletUserAbility", "exec Homa.spGetTabletUserAbility " + mProducer.GetMaxUpdateDT("Tbl_TabletUserAbility") + ",'" + CStatus.AppHardwareID + "'", "TabletUserAbilityId");

	    		if (mProducer.IsRefreshErjaOperations)
	    			lRSDQ.AddTable("Tbl_ErjaOperation", "exec Homa.spGetTajhiz 42," + mProducer.GetMaxUpdateDT("Tbl_ErjaOperation") + ",'" + CStatus.AppHardwareID + "'", "ErjaOperationId");
	    		
	    		if (mProducer.IsRefreshSpecs)
	    			lRSDQ.AddTable("TblSpec", "exec Homa.spGetTajhiz 43," + mProducer.GetMaxUpdateDT("TblSpec") + ",'" + CStatus.AppHardwareID + "'", "SpecId");

	    		if (aIsAllItems) {

		    		lRSDQ.AddTable("Tbl_Area", "exec Homa.spGetTajhiz 12," + mProducer.GetMaxUpdateDT("Tbl_Area") + ",'" + CStatus.AppHardwareID + "'," + lAreaId, "AreaId");

		    		lRSDQ.AddTable("Tbl_LPPost", "exec Homa.spGetTajhiz 4," + mProducer.GetMaxUpdateDT("Tbl_LPPost") + ",'" + CStatus.AppHardwareID + "'," + lAreaId, "LPPostId");

		    		lRSDQ.AddTable("Tbl_MPPost", "exec Homa.spGetTajhiz 1," + mProducer.GetMaxUpdateDT("Tbl_MPPost") + ",'" + CStatus.AppHardwareID + "'," + lAreaId, "MPPostId");

		    		lRSDQ.AddTable("Tbl_MPPostTrans", "exec Homa.spGetTajhiz 2," + mProducer.GetMaxUpdateDT("Tbl_MPPostTrans") + ",'" + CStatus.AppHardwareID + "'," + lAreaId, "MPPostTransId");

		    		lRSDQ.AddTable("Tbl_MPFeeder", "exec Homa.spGetTajhiz 3," + mProducer.GetMaxUpdateDT("Tbl_MPFeeder") + ",'" + CStatus.AppHardwareID + "'," + lAreaId, "MPFeederId");

		    		lRSDQ.AddTable("Tbl_MPCloserType", "exec Homa.spGetTajhiz 19," + mProducer.GetMaxUpdateDT("Tbl_MPCloserType") + ",'" + CStatus.AppHardwareID + "'", "MPCloserTypeId");

		    		lRSDQ.AddTable("Tbl_OCEFRelayAction", "exec Homa.spGetTajhiz 20," + mProducer.GetMaxUpdateDT("Tbl_OCEFRelayAction") + ",'" + CStatus.AppHardwareID + "'", "OCEFRelayActionId");

		    		lRSDQ.AddTable("Tbl_Weather", "exec Homa.spGetTajhiz 21," + mProducer.GetMaxUpdateDT("Tbl_Weather") + ",'" + CStatus.AppHardwareID + "'", "WeatherId");

		    		lRSDQ.AddTable("Tbl_Shalter", "exec Homa.spGetTajhiz 22," + mProducer.GetMaxUpdateDT("Tbl_Shalter") + ",'" + CStatus.AppHardwareID + "'", "ShalterId");

		    		lRSDQ.AddTable("Tbl_OutageType", "exec Homa.spGetTajhiz 23," + mProducer.GetMaxUpdateDT("Tbl_OutageType") + ",'" + CStatus.AppHardwareID + "'", "OutageTypeId");

		    		lRSDQ.AddTable("Tbl_ReferTo", "exec Homa.spGetTajhiz 24," + mProducer.GetMaxUpdateDT("Tbl_ReferTo") + ",'" + CStatus.AppHardwareID + "'", "ReferToId");

		    		lRSDQ.AddTable("Tbl_NetworkType", "exec Homa.spGetTajhiz 25," + mProducer.GetMaxUpdateDT("Tbl_NetworkType") + ",'" + CStatus.AppHardwareID + "'", "NetworkTypeId");

		    		lRSDQ.AddTable("Tbl_ErjaCause", "exec Homa.spGetTajhiz 26," + mProducer.GetMaxUpdateDT("Tbl_ErjaCause") + ",'" + CStatus.AppHardwareID + "'", "ErjaCauseId");

		    		lRSDQ.AddTable("Tbl_PartFactory", "exec Homa.spGetTajhiz 29," + mProducer.GetMaxUpdateDT("Tbl_PartFactory") + ",'" + CStatus.AppHardwareID + "'", "HomaPartFactoryId");

		    		lRSDQ.AddTable("Tbl_Factory", "exec Homa.spGetTajhiz 32," + mProducer.GetMaxUpdateDT("Tbl_Factory") + ",'" + CStatus.AppHardwareID + "'", "FactoryId");

		    		lRSDQ.AddTable("Tbl_Shalter", "exec Homa.spGetTajhiz 22," + mProducer.GetMaxUpdateDT("Tbl_Shalter") + ",'" + CStatus.AppHardwareID + "'", "ShalterId");

		    		lRSDQ.AddTable("Tbl_ThreePhaseType", "exec Homa.spGetTajhiz 33," + mProducer.GetMaxUpdateDT("Tbl_ThreePhaseType") + ",'" + CStatus.AppHardwareID + "'", "AmperId");
		    		lRSDQ.AddTable("Tbl_RecloserAction", "exec Homa.spGetTajhiz 34," + mProducer.GetMaxUpdateDT("Tbl_RecloserAction") + ",'" + CStatus.AppHardwareID + "'", "RecloserActionId");
		    		lRSDQ.AddTable("Tbl_MPFeederKey", "exec Homa.spGetTajhiz 35," + mProducer.GetMaxUpdateDT("Tbl_MPFeederKey") + ",'" + CStatus.AppHardwareID + "'", "MPFeederKeyId");
		    		
		    		lRSDQ.AddTable("Tbl_LPTrans", "exec Homa.spGetTajhiz 5," + mProducer.GetMaxUpdateDT("Tbl_LPTrans") + ",'" + CStatus.AppHardwareID + "'," + lAreaId, "LPTransId");

		    		lRSDQ.AddTable("Tbl_LPFeeder", "exec Homa.spGetTajhiz 6," + mProducer.GetMaxUpdateDT("Tbl_LPFeeder") + ",'" + CStatus.AppHardwareID + "'," + lAreaId, "LPFeederId");

		    		lRSDQ.AddTable("Tbl_GenericPart", "exec Homa.spGetTajhiz 7," + mProducer.GetMaxUpdateDT("Tbl_GenericPart") + ",'" + CStatus.AppHardwareID + "'", "GenericPartRelationId");

		    		lRSDQ.AddTable("Tbl_DisconnectGroup", "exec Homa.spGetTajhiz 8," + mProducer.GetMaxUpdateDT("Tbl_DisconnectGroup") + ",'" + CStatus.AppHardwareID + "'", "DisconnectGroupId");

		    		lRSDQ.AddTable("Tbl_DisconnectGroupSet", "exec Homa.spGetTajhiz 9," + mProducer.GetMaxUpdateDT("Tbl_DisconnectGroupSet") + ",'" + CStatus.AppHardwareID + "'", "DisconnectGroupSetId");

		    		lRSDQ.AddTable("Tbl_DisconnectReason", "exec Homa.spGetTajhiz 10," + mProducer.GetMaxUpdateDT("Tbl_DisconnectReason") + ",'" + CStatus.AppHardwareID + "'", "DisconnectReasonId");

		    		lRSDQ.AddTable("Tbl_DisconnectReasonReason", "exec Homa.spGetTajhiz 11," + mProducer.GetMaxUpdateDT("Tbl_DisconnectReasonReason") + ",'" + CStatus.AppHardwareID + "'", "DisconnectReasonReasonId");
		    		
		    		lRSDQ.AddTable("Tbl_City", "exec Homa.spGetTajhiz 13," + mProducer.GetMaxUpdateDT("Tbl_City") + ",'" + CStatus.AppHardwareID + "'", "CityId");
		    		
		    		lRSDQ.AddTable("Tbl_CallStatus", "exec Homa.spGetTajhiz 27," + mProducer.GetMaxUpdateDT("Tbl_CallStatus") + ",'" + CStatus.AppHardwareID + "'", "CallStatusId");

		    		lRSDQ.AddTable("Tbl_UndoneWorkReason", "exec Homa.spGetTajhiz 17," + mProducer.GetMaxUpdateDT("Tbl_UndoneWorkReason") + ",'" + CStatus.AppHardwareID + "'", "UndoneWorkReasonId");

		    		lRSDQ.AddTable("Tbl_ErjaReason", "exec Homa.spGetTajhiz 18," + mProducer.GetMaxUpdateDT("Tbl_ErjaReason") + ",'" + CStatus.AppHardwareID + "'", "ErjaReasonId");

		    		lRSDQ.AddTable("Tbl_Master", "exec Homa.spGetTajhiz 37," + mProducer.GetMaxUpdateDT("Tbl_Master") + ",'" + CStatus.AppHardwareID + "'", "MasterId");
		    		
		    		lRSDQ.AddTable("Tbl_TabletUserAbility", "exec Homa.spGetTabletUserAbility " + mProducer.GetMaxUpdateDT("Tbl_TabletUserAbility") + ",'" + CStatus.AppHardwareID + "'", "TabletUserAbilityId");

		    		lRSDQ.AddTable("Tbl_ErjaOperation", "exec Homa.spGetTajhiz 42," + mProducer.GetMaxUpdateDT("Tbl_ErjaOperation") + ",'" + CStatus.AppHardwareID + "'", "ErjaOperationId");
		    		
		    		lRSDQ.AddTable("TblSpec", "exec Homa.spGetTajhiz 43," + mProducer.GetMaxUpdateDT("TblSpec") + ",'" + CStatus.AppHardwareID + "'", "SpecId");

	    		}
	    	}
			
    		// Queued in every run, confirmed or not, so the tablet status always comes from the
    		// server.
    		lRSDQ.AddTable("Tbl_Tablet", "exec [Homa].[spGetTabletInfo] '" + CStatus.AppHardwareID + "'", "TabletId");
    		
	    	// The bar maximum and mRemainTableCount both start at the queued count; the remain
	    	// listener then lowers the count.
	    	mPrgs.setMax(lRSDQ.GetTableCount());
	    	
	    	mPrgs.setCanceledOnTouchOutside(false);
	    			
	    	mPrgs.show();
	
	    	mRemainTableCount=mPrgs.getMax();
	    	lRSDQ.setOnRemainCountListener(new OnLoadDataRemainChangedListener());
	    	
	    	mIsShowConnectError=false;
	    	// On an empty error text the load counts as done: the flags are updated and the
	    	// version check starts, while the dialog is closed by the remain listener when the
	    	// count reaches 0. On an error the loading flag is cleared, the message shown and the
	    	// dialog closed, and mIsLoadAllData keeps its value.
	    	CAsynchLoad lAL=new CAsynchLoad(lRSDQ,mSynchMenuIcon,new CAsynchLoad.OnAsyncLoadFinish() {

				@Override
				public void OnFinish(String aErrorMessage) {
					if (aErrorMessage.isEmpty()) 
					{
						mIsLoadAllData=true;
						mIsLoadingAllData=false;
						
						CheckNewHomaAppVersion();
						return;
					}
					
					mIsLoadingAllData=false;
					
					DialogBox.ShowError(mContext, aErrorMessage, "خطا");
					
					mPrgs.hide();
					mPrgs.dismiss();
				}});
	    	
	    	lAL.execute();
    	} else
    	{
   			// Once the task manager is ready, the load runs again with the defaults (false,
   			// false).
   			CTaskManager.Initialize(mContext, new CTaskManager.OnTaskManagerInitializedListener() {
				
				@Override
				public void OnInitialized() {
					if (!mIsLoadUsers)
						LoadAllDataFromServer();
				}
			});
    	}
    }


    /**
     * Default form used by network events: no forced reload, and the full set only when the local
     * check asks for it.
     */
    public void LoadAllDataFromServer()
    {
    	LoadAllDataFromServer(false, false);
    }

	/**
	 * Holds "OK" for a confirmed tablet, otherwise the text shown when login is refused; it keeps
	 * its initial text until LoadTabletStatusInfo first runs.
	 */
	private String mTabletConfirmMessage="TabletConfirmMessage";
	/**
	 * Decides in LoadAllDataFromServer whether more than Tbl_Tablet is queued.
	 */
	private boolean mIsTabletConfirm=false;
	
    /**
     * Deletes Tbl_Tablet rows of other hardware ids, then reads this tablet's row. A Confirmed
     * status sets "OK" and copies the tablet id, the DB status and the area into CStatus. Any
     * other status gives that status's message. With no row, the message stays empty unless
     * aIsShowNotFound asks for the not-found text. A dialog appears only when aIsShowNotFound is
     * true and the result is not "OK".
     */
    private void LoadTabletStatusInfo(boolean aIsShowNotFound)
    {
    	mTabletConfirmMessage = "";
    	mIsTabletConfirm=false;
    	
    	try {
    		String lSQL = "delete from Tbl_Tablet where HardwareId<>'" + CStatus.AppHardwareID +"'";
    		DatabaseHelper.ExecNoneQuery(lSQL);
    	} catch (Throwable tr) {
    		String mes = tr.getMessage();
    	}
    	
    	Cursor lCr_Tablet = mProducer.ReQuery("Tbl_Tablet" , "HardwareId='" + CStatus.AppHardwareID + "'");
    	
    	if ((lCr_Tablet!=null)&&(lCr_Tablet.getCount()>0)) {
    		int lTabletStatusId=DatabaseHelper.GetInt(lCr_Tablet, "TabletStatusId");
    		String lTabletId = DatabaseHelper.GetString(lCr_Tablet, "TabletId");
    		int lAreaId=DatabaseHelper.GetInt(lCr_Tablet, "AreaId");
    		CEnums.TabletStatus lTS=CEnums.TabletStatus.from(lTabletStatusId);
			// Only Confirmed counts; every other status leaves login blocked.
			boolean lIsOk=(lTS==CEnums.TabletStatus.Confirmed);
     		
    		if (lIsOk) {
    			mTabletConfirmMessage ="OK";
    			mIsTabletConfirm=true;
    			CStatus.TabletId=lTabletId;
    			CStatus.TabletGetDBStatusId = DatabaseHelper.GetInt(lCr_Tablet, "GetDBStatusId");
    			CStatus.AreaId=lAreaId;
    		} else    		
    		{
    			mTabletConfirmMessage =lTS.getMessage();
    			mIsTabletConfirm=false;
    		}
    	} else
    	if (aIsShowNotFound)
		{
			mTabletConfirmMessage =getString(R.string.clause_tablet_not_found);
		}
    	
    	if (aIsShowNotFound && (!mTabletConfirmMessage.equals("OK")))
    		DialogBox.ShowError(mContext, mTabletConfirmMessage, getString(R.string.clause_tablet_status));
    }
    
    /**
     * Fills the user spinner with the Tbl_TabletUser rows whose BaseAreaId is the tablet's area,
     * or "-1" when that is unknown. It selects the user saved as LastUserId at the last login.
     * Example: saved "57" and the third row's first column is 57, so position 2 is selected; with
     * no match, position 0 is selected.
     */
    private void LoadUsers()
    {
    	String lAreaId="";
    	try {
    		String lSQL="SELECT AreaId from Tbl_Tablet";
			Cursor lCr=DatabaseHelper.ExecSQl( lSQL);
			lAreaId=DatabaseHelper.GetString(lCr, "AreaId");
			lCr.close();
		} catch (Throwable tr) {
			String mes = tr.getMessage();
		}
    	if (lAreaId.isEmpty())
    		lAreaId="-1";
 	
    	
	    try
	    {
	    	Cursor lCr=mProducer.ReQuery("Tbl_TabletUser", "BaseAreaId='"+lAreaId+"'");
	    	Spinner spnUsername=(Spinner)findViewById(R.id.spnUsername);

            SharedPreferences lPrefs=PreferenceManager.getDefaultSharedPreferences(mContext);
            // A stored value that is not numeric throws here; the catch below logs it and the
            // spinner keeps its previous adapter.
            int LastUserId = Integer.parseInt(lPrefs.getString("LastUserId", "0"));
            int Pos =0;
            int index=0;
            // Find the position of the last logged-in user
            lCr.moveToFirst();
            // Scans the cursor once, comparing its first column with the saved id.
            while (!lCr.isAfterLast()){
                int UserId=lCr.getInt(0);
                if (UserId==LastUserId){
                    Pos = index;
                    break;
                }
                lCr.moveToNext();
                index++;
            }

            // Rewound so the adapter starts at the first row; the adapter then holds this cursor.
            lCr.moveToFirst();

            spnUsername.setAdapter(new SimpleCursorAdapter(mContext,
		            android.R.layout.simple_list_item_1, lCr, new String[] {
		            "MasterName" }, new int[] { android.R.id.text1 },0));
            spnUsername.setSelection(Pos);
            	            
	    } catch (Throwable tr) {
	    	Log.d(TAG, "LoadUsers: " + "Error in load users");
	    };	    
    	
    }
    
    
    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    private class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mUsername;
        private final String mPassword;

        UserLoginTask(String aUsername, String aPassword) {
            mUsername = aUsername;
            mPassword = aPassword;	            	
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Cursor lCr=mProducer.GetTable("Tbl_TabletUser");
            boolean lIsReadOK=lCr.moveToFirst();
            while (lIsReadOK) {
                String lUsername=DatabaseHelper.GetString(lCr, "MasterName");
                if (lUsername.equals(mUsername)) {
                	String lEnPassword=DatabaseHelper.GetString(lCr, "EnPassword");
                	String lDcPassword="";

                	try {
                    	lDcPassword=CEncrypt.AesDecrypt(lEnPassword);
                	} catch (Throwable tr) {
                		String mes = tr.getMessage();
                	} 

                	if ((mIsDebugMode)||(lDcPassword.equals(mPassword)))
					{
                		// A failure while filling the session is caught, and the login still
                		// succeeds with whatever fields were set.
                		try {
                    		CStatus.LoginPassword=lDcPassword;
                			String lTabletUserId=DatabaseHelper.GetString(lCr, "TabletUserId");
		                	CStatus.AreaUserId=DatabaseHelper.GetInt(lCr, "AreaUserId");
		                	// The user id is kept as a long; it is also the value saved below as
		                	// LastUserId for LoadUsers.
		                	CStatus.TabletUserId=Long.parseLong(lTabletUserId);
		                	CStatus.WorkingUsername=mUsername;
		                	
		                	CStatus.SipNumber=DatabaseHelper.GetString(lCr, "SipNumber");
                			CStatus.SipPassword=DatabaseHelper.GetString(lCr, "SipPassword");
		                	CStatus.MasterId=DatabaseHelper.GetInt(lCr, "MasterId");

                	        // SIP settings of the tablet take precedence over the user's
                	        Cursor lCr_Tablet = mProducer.GetTable("Tbl_Tablet");
                        	String lTSIPNumber=DatabaseHelper.GetString(lCr_Tablet, "SipNumber");
                        	String lTSIPPassword=DatabaseHelper.GetString(lCr_Tablet, "SipPassword"); 
                        	if ((lTSIPNumber!=null) && (!lTSIPNumber.isEmpty()))  {
                    			CStatus.SipNumber=lTSIPNumber;
                    			CStatus.SipPassword=lTSIPPassword;
                        	}                        	
		                	
			            	// commit writes synchronously, which is acceptable on this background
			            	// thread.
			            	SharedPreferences lPrefs=PreferenceManager.getDefaultSharedPreferences(mContext);
							SharedPreferences.Editor editor=lPrefs.edit();
			            	editor.putString("LastUserId",""+CStatus.TabletUserId);
			            	editor.commit();
			            	
			            	// The master's display name is taken from Tbl_Master when a row
			            	// exists; otherwise the previous value stays.
			            	String lSQL="SELECT * FROM Tbl_Master WHERE MasterId = "+CStatus.MasterId;
			            	Cursor lCr_Master=DatabaseHelper.ExecSQl( lSQL);
			            	if (lCr_Master.getCount()>0)
			            		CStatus.WorkingMasterName=DatabaseHelper.GetString(lCr_Master, "Name");
			            	
                		} catch (Exception ex) {
                			ex.getMessage();
                		}            		
                    		
	                    // A server command, so it runs here and not on the UI thread
	                    GetLastOnCallInfo();
	                    return true;
					}
                }
                lIsReadOK=lCr.moveToNext();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so a new attempt is possible after either result.
            mAuthTask = null;

            if (success) {
                // Opened with Activity_Login, so that when it returns, onActivityResult closes
                // this screen too.
                Intent lIntent=new Intent(LoginActivity.this,TaskMonitoringActivity.class);
                startActivityForResult(lIntent, Activity_Login);	                
            } else {
                // One message covers both an unknown user and a wrong password.
                mPasswordView.setError(getString(R.string.error_invalid_login));
                mPasswordView.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }
    }
	
	/**
	 * Receives the queue events; each one posts its work to the main looper so that UI changes run
	 * on the main thread whatever thread reports the event.
	 */
	private class OnDataSynch implements CReadServerDataQueue.OnDataSynchListener
	{

		@Override
		public void OnReloadFailed(final String aTableName, final CReadServerDataQueue.FailType aFailType, final String aErrorMessage) {

			// Cleared on the calling thread, so the next network event loads again.
			mIsLoadAllData=false;
            
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					try {
				    	Toast.makeText(mContext, aErrorMessage, Toast.LENGTH_LONG).show();

				    	// Each failure shows a toast, but only the first in a run cancels the
				    	// dialog. For patch downloads, that cancel fires the dialog's
				    	// OnCancelListener, which stops the async load.
				    	if (!mIsShowConnectError) {
				    		mIsShowConnectError=true;
				    		
				    		mPrgs.cancel();
				    	}
					} catch (Throwable tr) {
						String mes = tr.getMessage();
					}
				}
			});
		}

		@Override
		public void OnDataReload(final String aTableName) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					// Reacts to individual tables as they are stored.
					switch (aTableName) {
					case "Tbl_SQLScript":
						{
							// Script checking waits 100 ms after the table has been stored.
							new Handler(Looper.getMainLooper()).postDelayed(new Runnable() 
							{	
								@Override
								public void run(){									
									CTaskManager.CheckSQLScript();
								}
							}, 100);																						
						} break;
					case "Tbl_Tablet": {
							// The area before the status refresh, to detect an area change.
							int lOldAreaId=CStatus.AreaId;

							// For a tablet that was not confirmed, the status is read again with
							// messages on. When it has just become confirmed, a forced load runs
							// one second later to fetch the tables that were skipped.
							if (!mIsTabletConfirm) {
								LoadTabletStatusInfo(true);
		    
								// The tablet has just been confirmed, so reload the data
								if (mIsTabletConfirm)
		    						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() 
		    						{	
		    							@Override
		    							public void run(){									
		    		            			LoadAllDataFromServer(true, false);
		    							}
		    						}, 1000);						
							} else
								LoadTabletStatusInfo(true);
							
							// A new area clears the local data through mProducer and rebuilds the
							// user list for that area.
							if (CStatus.AreaId != lOldAreaId) {
								mProducer.ClearDBData();
								LoadUsers();
							}
							
							// When the tablet's GetDBStatusId equals 1, the local database file is
							// sent one second later.
							if (CStatus.TabletGetDBStatusId==1)
        						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() 
        						{	
        							@Override
        							public void run(){									
        					        	CTaskManager.SendFile(0L, 0L, CEnums.FileTypes.TabletDB, DATABASE_NAME);
        							}
        						}, 1000);							
						} break;
					case "Tbl_Master": // the user list joins it, and it comes after Tbl_TabletUser
					case "Tbl_TabletUser": {
							LoadUsers();
						} break;
					}
				}
			});
		}

		/**
		 * Lets the server's own counters drive the progress. Above 50 they replace the main bar:
		 * max 200 and current 80 show 80/200. Otherwise only the secondary bar moves, so the
		 * per-table maximum stays as it is.
		 */
		@Override
		public void OnProgress(final int aCurrentValue, final int aMaxValue, final String aTableName) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					if (mPrgs!=null) {
		    			// The message lists the tables seen so far, then the current one between
		    			// asterisks.
		    			mPrgs.setMessage(String.format("%s\n%s", "در حال دریافت اطلاعات از سرور", mTables.concat(String.format("\n\n***%s***", aTableName))));
		    			
		    			if (aMaxValue>50) {
		    				mPrgs.setMax(aMaxValue);
		    				mPrgs.setProgress(aCurrentValue);
		    			}
		    			else
		    				mPrgs.setSecondaryProgress(aCurrentValue);
					} 
				}
			});			
		}

		/**
		 * Same message, with the percentage next to the current table name.
		 */
		@Override
		public void OnUpdateGetData(final String aTableName, final String aPercent) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					if (mPrgs!=null) {
		    			mPrgs.setMessage(String.format("%s\n%s", "در حال دریافت اطلاعات از سرور", mTables.concat(String.format("\n\n***%s(%s)***", aTableName, aPercent))));
					} 
				}
			});			
			
		}

		/**
		 * Command results need no action on this screen.
		 */
		@Override
		public void OnCommandResult(final String aTableName, final boolean aIsOK, final String aResult) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
				}});
		}
		
	}
	
	/**
	 * Reads the Tbl_Version row with AppId '20', the number InstallNewHomaVersion uses for the
	 * main app package. When that version is not newer than the installed one, the cached chunks
	 * are deleted and the map service check follows. When it is newer, a dialog leads to the
	 * download. With no row, it goes straight to the map service check.
	 */
	private void CheckNewHomaAppVersion()
	{	
    	if (CTaskManager.isInitialized()) {		
	    	try
	    	{	    		
	    		if (CReadServerDataQueue.ReadServerDataQueue==null)
	    			CReadServerDataQueue.ReadServerDataQueue=new CReadServerDataQueue(mContext, mOnDataSynch);
	    		
		        String lSQL="SELECT * FROM Tbl_Version where AppId='20'"; 
				Cursor lCr=DatabaseHelper.ExecSQl( lSQL);
				
				if (lCr.getCount()>0) {
					String lVersion = DatabaseHelper.GetString(lCr, "Version");
					String lChunk = DatabaseHelper.GetString(lCr, "ChunkNo");
					int lChunkNo=0;
					// An empty ChunkNo counts as 0 chunks.
					if (!lChunk.isEmpty())
						lChunkNo=Integer.parseInt(lChunk);
					
					lCr.close();
					
					// Example: server "1.10" and installed "1.9" give a positive result, so the
					// download is offered; "2.0" against "2" gives 0, so it is not.
					int compare=CompareVersions(lVersion, CStatus.AppVersionName);
					
					if (compare<=0) {						
						try {
							lSQL="delete from tbl_Patch where AppNo='20'";
							DatabaseHelper.ExecNoneQuery( lSQL);						
						} catch (Throwable tr) {
							String mes=tr.getMessage();
						};
						
						CheckNewGISAppVersion();
						
						return;
					};

					String lMsg=getString(R.string.NewVersionMessage);
					lMsg=String.format(lMsg, getString(R.string.software_name));
					
					final String lTitle=String.format(getString(R.string.clause_new_app), getString(R.string.software_name));
					
					final int chunkNumber = lChunkNo;
					// Any action on this dialog starts the download; there is no decline path.
					DialogBox.ShowOK(mContext, lMsg, lTitle,new DialogBox.OnDialogActionListener() {

						@Override
						public void onAction(DialogBox.DialogResults result) {
							GetNewHomaAppVersion(lVersion, chunkNumber);
						}
					
						});
				} else CheckNewGISAppVersion();
	    	} catch (Exception ex) {
            	String mes = ex.getMessage();
            }
    	}
	}

	/**
	 * Same check for AppId '21', the map service package. When the service is not installed, the
	 * result is forced to 1, so the offer always appears; the download starts only when the user
	 * answers Yes.
	 */
	private void CheckNewGISAppVersion()
	{	
    	if (CTaskManager.isInitialized()) {		
	    	try
	    	{	    		
	    		if (CReadServerDataQueue.ReadServerDataQueue==null)
	    			CReadServerDataQueue.ReadServerDataQueue=new CReadServerDataQueue(mContext, mOnDataSynch);
	    		
		        String lSQL="SELECT * FROM Tbl_Version where AppId='21'"; 
				Cursor lCr=DatabaseHelper.ExecSQl( lSQL);
				
				if (lCr.getCount()>0) {
					String lVersion = DatabaseHelper.GetString(lCr, "Version");
					String lChunk = DatabaseHelper.GetString(lCr, "ChunkNo");
					int lChunkNo=0;
					if (!lChunk.isEmpty())
						lChunkNo=Integer.parseInt(lChunk);
					
					lCr.close();
					
					int compare=CompareVersions(lVersion, CStatus.GISVersionName);

					// The version name holds the not-installed text in that case, which would
					// otherwise parse to no digits and compare as 0.
					if (CStatus.GISVersionName.equals(getString(R.string.clause_not_installed)))
						compare=1;
					
					if (compare<=0) {						
						try {
							lSQL="delete from tbl_Patch where AppNo='21'";
							DatabaseHelper.ExecNoneQuery( lSQL);						
						} catch (Throwable tr) {
							String mes=tr.getMessage();
						};
						
						return;
					};

					String lMsg=getString(R.string.NewVersionMessage);
					lMsg=String.format(lMsg, "سرویس نقشه");
					lMsg+="آیا مایل به نصب نسخه جدید هستید؟";
					
					final int chunkNumber = lChunkNo;
					DialogBox.GetConfirm(mContext, lMsg, "نسخه جدید سرویس نقشه هما",new DialogBox.OnDialogActionListener() {
						
						@Override
						public void onAction(DialogBox.DialogResults result) {
							if (result==DialogBox.DialogResults.Yes) {
								GetNewGISAppVersion(lVersion, chunkNumber);
							}
						}
					});
				};
	    	} catch (Exception ex) {
            	String mes = ex.getMessage();
            }
    	}
	}
	
	/**
	 * Compares dotted versions part by part as numbers (the digits of each part), so 1.10 is newer
	 * than 1.9; a missing part counts as 0. Above zero when aVersion1 is the newer one.
	 */
	private static int CompareVersions(String aVersion1, String aVersion2)
	{
		String[] lParts1=aVersion1.split("\\.");
		String[] lParts2=aVersion2.split("\\.");
		for (int i=0; i<Math.max(lParts1.length, lParts2.length); i++) {
			String lPart1=(i<lParts1.length) ? lParts1[i].replaceAll("[^0-9]", "") : "";
			String lPart2=(i<lParts2.length) ? lParts2[i].replaceAll("[^0-9]", "") : "";
			int compare=Long.compare(lPart1.isEmpty() ? 0 : Long.parseLong(lPart1), lPart2.isEmpty() ? 0 : Long.parseLong(lPart2));
			if (compare!=0)
				return compare;
		}
		return 0;
	}
	
	/**
	 * Downloads the main app in chunks, resuming after those already stored. Stored rows of any
	 * other version are deleted first. Then the highest RowId of AppNo '20' is read, and only the
	 * remainder after dividing by 100000 is kept, e.g. 200003 becomes 3. With 5 chunks, chunks 4
	 * and 5 are queued; if 5 or more are stored, it installs at once.
	 */
	private void GetNewHomaAppVersion(String aVersion, int aChunkNo)
	{
		int lRowId=0;
		
		try {
			String lSQL="DELETE FROM Tbl_Patch WHERE Version <>'"+aVersion+"' and AppNo='20'";
			DatabaseHelper.ExecNoneQuery(lSQL);
			lSQL="SELECT RowId FROM Tbl_patch where AppNo='20' ORDER BY CAST(RowId as int) DESC LIMIT 1";
			Cursor lCr=DatabaseHelper.ExecSQl( lSQL);
			if (lCr.getCount()>0) {
				lRowId= Integer.parseInt(DatabaseHelper.GetString(lCr, "RowId"));
				lRowId=lRowId%100000;
			}
			lCr.close();
		} catch (Throwable tr) {
			// Any failure in the lookup restarts the download from chunk 1.
			lRowId=0;
		}
		
		// All chunks are already downloaded
		if (lRowId >= aChunkNo)
		{
			InstallNewHomaVersion();
			CheckNewGISAppVersion();
			return;
		}

		mPrgs= new CProgressDialog(mContext);
		mPrgs.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mPrgs.setMessage("دریافت نسخه جدید نرم افزار هما");
		mPrgs.setProgress(0);
    	mPrgs.setCancelable(false);
    	mPrgs.setCanceledOnTouchOutside(false);
		
		CReadServerDataQueue lRSDQ = CReadServerDataQueue.ReadServerDataQueue;
		
    	mTables="";
		// One queue entry per missing chunk, each stored into Tbl_Patch.
		for (int i=lRowId+1; i<=aChunkNo;i++)
		{			
			lRSDQ.AddTable("Tbl_Patch","exec [Homa].spGetAppChunkNo "+i+",'20'","RowId");
		};
		
    	mPrgs.setMax(lRSDQ.GetTableCount());
    	mPrgs.setCanceledOnTouchOutside(false);
    	// The dialog cannot be dismissed by the user, so this listener runs only when code calls
    	// cancel, as OnReloadFailed does; it then stops the running load.
    	mPrgs.setOnCancelListener(new DialogInterface.OnCancelListener() {	@Override public void onCancel(DialogInterface dialog) {
    			mPrgs.CancelAsyncLoad();
    	} });
			
    	mPrgs.show();

    	mRemainTableCount=mPrgs.getMax();
    	lRSDQ.setOnRemainCountListener(new OnLoadDataRemainChangedListener());
    	
    	mIsShowConnectError=false;
    	CAsynchLoad lAL=new CAsynchLoad(lRSDQ,mSynchMenuIcon,new CAsynchLoad.OnAsyncLoadFinish() {

			@Override
			public void OnFinish(String aErrorMessage) {
				if ((aErrorMessage!=null) && (!aErrorMessage.isEmpty())) 
				{
					mIsLoadingAllData=false;
					
					DialogBox.ShowError(mContext, aErrorMessage, "خطا");
					
					mPrgs.hide();
					mPrgs.dismiss();
					
					return;
				} else
				{
					// Installs from the stored chunks, then goes on to the map service check.
					mIsLoadAllData=true;
					mIsLoadingAllData=false;
					InstallNewHomaVersion();
					CheckNewGISAppVersion();
				}
			}});
    	
    	// The dialog keeps the load so that its cancel listener can stop it.
    	mPrgs.setAsyncLoad(lAL);
    	
    	lAL.execute();		
	}

	/**
	 * Same chunked download for AppNo '21'. After the chunks arrive, it installs the map service
	 * and stops; no further check follows.
	 */
	private void GetNewGISAppVersion(String aVersion, final int aChunkNo)
	{
		int lRowId=0;
		
		try {
			String lSQL="DELETE FROM Tbl_Patch WHERE Version <>'"+aVersion+"' and AppNo='21'";
			DatabaseHelper.ExecNoneQuery(lSQL);
			lSQL="SELECT RowId FROM Tbl_patch where AppNo='21' ORDER BY CAST(RowId as int) DESC LIMIT 1";
			Cursor lCr=DatabaseHelper.ExecSQl( lSQL);
			if (lCr.getCount()>0) {
				lRowId= Integer.parseInt(DatabaseHelper.GetString(lCr, "RowId"));
				lRowId=lRowId %100000;
			}
			lCr.close();
		} catch (Exception ex) {
			String mes=ex.getMessage();
		}
		
		// All chunks are already downloaded
		if (lRowId >= aChunkNo)
		{
			// All chunks are present, so it installs without contacting the server.
			InstallNewGISVersion();
			return;
		}

		mPrgs= new CProgressDialog(mContext);
		mPrgs.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mPrgs.setMessage("دریافت نسخه جدید نرم افزار نقشه");
		mPrgs.setProgress(0);
		
		CReadServerDataQueue lRSDQ = CReadServerDataQueue.ReadServerDataQueue;
		
    	mTables="";
		for (int i=lRowId+1; i<=aChunkNo;i++)
		{			
			lRSDQ.AddTable("Tbl_Patch","exec [Homa].spGetAppChunkNo "+i+",'21'","RowId");
		};
		
    	mPrgs.setMax(lRSDQ.GetTableCount());
    	
    	mPrgs.setCanceledOnTouchOutside(false);
    	mPrgs.setOnCancelListener(new DialogInterface.OnCancelListener() {	@Override public void onCancel(DialogInterface dialog) {
    			mPrgs.CancelAsyncLoad();
    	} });
			
    	mPrgs.show();

    	mRemainTableCount=mPrgs.getMax();
    	lRSDQ.setOnRemainCountListener(new OnLoadDataRemainChangedListener());
    	
    	mIsShowConnectError=false;
    	CAsynchLoad lAL=new CAsynchLoad(lRSDQ,mSynchMenuIcon,new CAsynchLoad.OnAsyncLoadFinish() {

			@Override
			public void OnFinish(String aErrorMessage) {
				if ((aErrorMessage!=null) && (!aErrorMessage.isEmpty())) 
				{
					mIsLoadingAllData=false;
					
					DialogBox.ShowError(mContext, aErrorMessage, "خطا");
					
					mPrgs.hide();
					mPrgs.dismiss();
					
					return;
				} else
				{
					mIsLoadAllData=true;
					mIsLoadingAllData=false;
					InstallNewGISVersion();
				}
			}});
    	
    	mPrgs.setAsyncLoad(lAL);
    	
    	lAL.execute();		
	}
	
	/**
	 * The number 20 matches the AppNo of the chunks stored by GetNewHomaAppVersion.
	 */
	private void InstallNewHomaVersion()
	{
		DBTools.InstallAppFromDB(mContext, "TacHoma.apk",20,"در حال آماده سازی فایل نرم افزار ...");
	}
	
	/**
	 * The number 21 matches the AppNo of the chunks stored by GetNewGISAppVersion.
	 */
	private void InstallNewGISVersion()
	{
		DBTools.InstallAppFromDB(mContext, "TacHomaGIS.apk",21,"در حال آماده سازی فایل سرویس نقشه ...");
	}	
	
	/**
	 * Turns the queue's remaining count into bar progress. Example: max 40 and remain 15 give
	 * progress 25; at remain 0 the dialog is closed, which is how a successful load ends its
	 * dialog.
	 */
	private class OnLoadDataRemainChangedListener implements CReadServerDataQueue.OnRemainChangedListener
	{
		@Override
		public void OnRemainChanged(final int aMaxCount, final int aRemainCount, final String aTableName ) {
			new Handler(Looper.getMainLooper()).post(() -> {
                mRemainTableCount=aRemainCount;
                
                Log.d(TAG, "aRemainCount: " + aRemainCount);

                if (mPrgs!=null) {
                    // A name already in the list is not added again; the check matches substrings.
                    if (mTables.isEmpty())
                        mTables=aTableName;
                    else
                    if (mTables.indexOf(aTableName)<0)
                        mTables+=","+aTableName;
                    mPrgs.setMax(aMaxCount);
                    mPrgs.setProgress(aMaxCount-mRemainTableCount);

                    if (mRemainTableCount==0)
                    {
                        mPrgs.hide();
                        mPrgs.dismiss();
                    };
                }
            });
		}
	}
	 
	//=================================================
	
    private boolean CheckPermission(String aPermision, int aPermissionCode) 
    {
        // Returns true only when the permission is already granted. Otherwise it requests it and
        // returns false, and the answer arrives in onRequestPermissionsResult. An exception also
        // gives false.
        boolean lIsOK=false;
        
        try {
	        int lPermission = checkSelfPermission(aPermision);
	   	 
	        if (lPermission != PackageManager.PERMISSION_GRANTED) 
	        { 
	            String[] lPermissions = new String[]{aPermision}; 
	            requestPermissions(lPermissions, aPermissionCode); 
	        } else lIsOK=true;
        } catch (Exception ex) {
        	String mes=ex.getMessage();
        }

        return lIsOK;
    } 
    	
    /**
     * Each request asks for one permission, so a single granted result resumes the chain through
     * ReadyApp. A denial does nothing further, and the app stays not ready until the activity is
     * created again.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		try {
			
			if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				ReadyApp();
			
		} catch (Exception e) {};
	}

	
    //=================================================
    private void GetLastOnCallInfo()
    {		
    	// Runs on the login task's background thread. A numeric OnCallId is stored together with
    	// the server date and the local time taken at the same moment; an empty or non-numeric id
    	// leaves these values unchanged.
    	String lSQL=String.format("exec Homa.[spLastOnCall]  @aTabletUserId = %s,@aTabletId = %s", CStatus.TabletUserId,CStatus.TabletId);
		CCommandResult lCR=new CCommandResult();
		JSONObject lJO=lCR.runCommand(lSQL);		
		if ((lJO!=null)&&(lJO.length()>0)) {
			String lOnCallId= lJO.optString("OnCallId");
			if ((!lOnCallId.isEmpty()) && (Strings.isNumeric(lOnCallId)))
			{	
				CStatus.OnCallId=Long.parseLong(lOnCallId);
				
				CStatus.ServerDate=CTablet.GetServerDateTime();			
				CStatus.BaseTickCount= System.currentTimeMillis();
				
				SetMenuItemsStatus();
			} 
		}		
    }
	//=================================================

    private void SetWokingPath()
    {
    	try {
    		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/x-sqlite3");
            intent.putExtra(Intent.EXTRA_TITLE, DATABASE_NAME);
            Uri lURi=Uri.parse(Environment.getExternalStorageDirectory() + "/");
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, lURi);
        	startActivityForResult(intent, Activity_DocProvider);
        	
    	} catch (Exception ex)
    	{
    		String mes=ex.getMessage();
    	}
    	
    }
	  
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the monitoring screen backs out of the login screen too, which ends in
        // onDestroy and the process kill.
        if( requestCode == Activity_Login) {
        	onBackPressed();
        } else if (requestCode == Activity_DocProvider) {
			// The picker returns no data when the user cancels it.
			if (data==null)
				return;
			
			Uri lURi=data.getData();
			String lPath=lURi.getPath();			
		}
 
    }    	
}
