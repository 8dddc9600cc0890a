/*
 * Downloads a queued list of tables from a server one at a time and stores them in the local
 * database. Callers queue tables with AddTable and then call LoadServerDataFromList, which walks
 * the list in order. For each table it hands the item to the shared command manager and polls
 * until the item is finished, times out, or the manager stops. The result is parsed with
 * CSocketData, optionally turned into a table and rows by CTableCreator, and then rows flagged
 * IsDeleted '1' are removed. Results, failures and progress go to OnDataSynchListener, and the
 * remaining count goes to OnRemainChangedListener. The queue is emptied after every run, so tables
 * must be added again before the next one.
 */
package com.lorvinex.taclibrary.Classes;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorvinex.taclibrary.DataHelpers.CTableCreator;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class CReadServerDataQueue {
	private static final String TAG="CReadServerDataQueue";

	public static CReadServerDataQueue ReadServerDataQueue =null;


	public enum FailType{
		ConnectionFail,
		DataHandleFail,
		OtherFail
	}

	/**
	 * Guards against re-entry: a call to LoadServerDataFromList made while a run is active returns
	 * at once and does nothing.
	 */
	private boolean mIsWorking=false;
	/**
	 * Set by CancelOperation but only checked after a table's command completes, so the current
	 * table finishes first; it is reset when the run ends.
	 */
	private boolean mIsCancel=false;
	
	private Context mContext;
	private OnDataSynchListener mOnDataSynch=null;
	private  OnRemainChangedListener mOnRemainChangedListener=null;
	private ArrayList<TableListItem>mTableList=null;
	private CCommandManager mCommandManager=null;

	public String ErrorMessage="";
	
	/**
	 * Takes the command manager from CTaskManager and registers a no-op OnCommandExecute on it.
	 * With no OnDataSynchListener, result, failure and progress callbacks are skipped.
	 */
	public CReadServerDataQueue(Context aContext) {
		this.mContext=aContext;
		this.mTableList=new ArrayList<>();
		this.mCommandManager=CTaskManager.CommandManager;
		this.mCommandManager.setOnCommandExecuteListener(new OnCommandExecute());
	}
	
	public CReadServerDataQueue(Context aContext,OnDataSynchListener aOnDataSynch) {
		this.mContext=aContext;
		this.mTableList=new ArrayList<>();
		this.mOnDataSynch=aOnDataSynch;
		this.mCommandManager=CTaskManager.CommandManager;
		this.mCommandManager.setOnCommandExecuteListener(new OnCommandExecute());
	}

	public void clearErrorMessage(){
		this.ErrorMessage="";
		// Also clears the error text held by the shared TCP queue, not just this object's.
		CTaskManager.tcpQueue.clearErrorMessage();
	}
	public void CancelOperation(){
		this.mIsCancel=true;
	}

	/**
	 * The overloads default to no icon and aIsCreateTable true.
	 */
	public void LoadServerDataFromList(){
		LoadServerDataFromList(null);
	}
	public void LoadServerDataFromList(boolean aIsCreateTable){
		LoadServerDataFromList(null,aIsCreateTable);
	}
	public void LoadServerDataFromList(Drawable aSynchIcon){
		LoadServerDataFromList(aSynchIcon,true);
	}
	public void LoadServerDataFromList(Drawable aSynchIcon,boolean aIsCreateTable){

		if(mIsWorking ){
			return;
		}

		mIsWorking=true;
		try {
			this.ErrorMessage="";

			boolean lIsOK=true;
			String lErrorTable="";
			int lRemainCount=0;

			try {
				if(aSynchIcon!=null){
					try{
						((Animatable)aSynchIcon).start();
					}catch (Exception lError0){
						this.ErrorMessage=lError0.getMessage();
						this.ErrorMessage="";
					}
				}

				// With three queued tables, the callbacks report total 3 with remaining counts 2,
				// 1 and 0, each sent before that table's command runs.
				lRemainCount = this.mTableList.size();

				for (TableListItem lItem : this.mTableList) {

					lRemainCount--;
					try {
						if(mOnRemainChangedListener != null){
							mOnRemainChangedListener.OnRemainChanged(this.mTableList.size(),lRemainCount,lItem.TableName);
						}

						// Allows 500 seconds per table; an empty return string means success.
						String lErr = RunCommand(lItem, 500, aIsCreateTable);
						if (!lErr.isEmpty()) {
							lErrorTable = lItem.TableName;
							throw new Exception(lErr);
						}
						if (this.mIsCancel) {
							throw new Exception("لغو عملیات توسط کاربر");
						}
					}catch (Exception lError){
						lIsOK=false;
						Log.d(TAG,"Error: " +lError.getMessage());
						this.ErrorMessage=lError.getMessage();
					}

					// Stops at the first failure, so later tables are not attempted.
					if(!lIsOK){
						break;
					}
				}
			}catch (Exception lError){
				lIsOK=false;
				Log.d(TAG,"Error: " +lError.getMessage());
				this.ErrorMessage=lError.getMessage();
			}finally {
				if(aSynchIcon instanceof Animatable){
					((Animatable)aSynchIcon).stop();
				}
				// Runs on success and failure alike, so queued tables never carry over to the next
				// call.
				this.mTableList.clear();
			}

			if(lIsOK){
				this.mTableList.clear();
			}else {
				// Every failure, including timeout and cancel, is reported as DataHandleFail.
				// lErrorTable stays empty when the failure came from cancellation.
				if(this.mOnDataSynch!=null) {
					this.mOnDataSynch.OnReloadFailed(lErrorTable, FailType.DataHandleFail, this.ErrorMessage);
				}
			}
		} finally {
			this.mIsCancel=false;
			this.mIsWorking=false;
		}
	}

	private String RunCommand(TableListItem aItem,int aTimeout){
		return RunCommand(aItem,aTimeout,true);
	}
	private String RunCommand(TableListItem aItem,int aTimeout,boolean aIsCreateTable){
		boolean lIsTimeout=false;
		String lErrorMsg="";
		// Converts seconds to milliseconds; 500 becomes 500000.
		int lTimeout=(aTimeout*1000);
		
		try{
			//تنظیم درخواست اجرای فرمان
			aItem.isFinished =false;
			aItem.mOnDataSynch = this.mOnDataSynch;
			//افزودن فرمان به لیست
			this.mCommandManager.addCommand(aItem);

			//تنظیم زمان
			long lOldMilis = Calendar.getInstance().getTime().getTime();
			long lCurrentMillis=lOldMilis;
			
			//شروع انتظار
			do {
				// Spins on the wall clock, re-reading isFinished until it turns true, the limit
				// passes, or the manager reports stopped.
				lCurrentMillis = Calendar.getInstance().getTime().getTime();
				long lDiff=lCurrentMillis-lOldMilis;
				if(lDiff>lTimeout){
					lIsTimeout=true;
				}
			}while (!aItem.isFinished && !lIsTimeout && !this.mCommandManager.IsStoped());

			// Checked before the timeout, so a stopped manager reports its own message even if the
			// time has also run out.
			if(this.mCommandManager.IsStoped()){
				throw  new Exception(aItem.TableName+" Command Manager Stop Thread ");
			}
			
			if(lIsTimeout){
				throw  new Exception(aItem.TableName+" timeout expired in "+aTimeout+"s");		
			}
			if(!aItem.isOK){
				throw  new Exception(aItem.TableName+" error: "+aItem.errorMessage);
			}
			
			String lData=aItem.ResultData;
			if(this.mOnDataSynch!=null) {
				// Hands over the raw response text before it is parsed.
				this.mOnDataSynch.OnCommandResult(aItem.TableName,true,lData);
			}
			CSocketData lSD=new CSocketData(aItem.TableName);
			lSD.GetDataFromStreamStr(lData);
			
			String lColumnList= lSD.getFieldList();			
			String[] lDataArray = lSD.getData();
			int lRecordCount=lSD.getRecordCount();
			
			// When false, the response is still parsed, but nothing is written and only the
			// soft-delete cleanup below runs.
			if(aIsCreateTable) {
				CTableCreator lTC = new CTableCreator(aItem.TableName, lColumnList,aItem.PkName,new OnProgressListener());
				lTC.CreateTableFromColumnList();

				if (lRecordCount > 0) {
					lTC.AddRowFromValueListGroup(lDataArray);
				}
			}

            // Soft-deleted rows are purged only when the server returned records. Any error from
            // this delete is swallowed.
            if(lRecordCount>0){
                try {
                    String lSQL="delete from "+aItem.TableName+" where IsDeleted ='1'";
                    DatabaseHelper.ExecSQl(lSQL);
                }catch (Throwable ex){
                }
            }
			
			aItem.isOK=true;

			if(this.mOnDataSynch!=null) {
				this.mOnDataSynch.OnDataReload(aItem.TableName);
			}
		}catch (Exception ex){
			// The message goes both to the caller, through the return value, and onto the item
			// itself.
			lErrorMsg=ex.getMessage();
			aItem.errorMessage=lErrorMsg;
		}catch (Throwable ex){
		}finally {
			// Marks the item finished on every exit path.
			aItem.isFinished =true;	
		}



		return lErrorMsg;
	}

	public void AddTable(String aTableName, String aCommand,String aPkName) {
		this.mTableList.add(new TableListItem(aTableName,aCommand,aPkName));
	}

	public int GetTableCount() {
		return this.mTableList.size();
	}

	
	private class OnCommandExecute implements CCommandManager.OnCommandExecuteListener {

		@Override
		public void OnExecute(TableListItem aItem) {

			return;
		}		
	}

	public interface OnDataSynchListener {
		void OnDataReload(String aTableName);
		void OnReloadFailed(String aTableName,FailType aFailType,String aErrorMessage);
		void OnUpdateGetData(String aTableName, String aMessage);
		void OnCommandResult(String aTableName, boolean aIsOK, String aResult);
		void OnProgress(int aCurrentValue, int aMaxValue, String aTableName);
	}

	public interface OnRemainChangedListener {
		void OnRemainChanged(int aTotalCount,int aRemainCount,String aTableName);
	}
	public void setOnRemainCountListener(OnRemainChangedListener aOnRemainChangedListener) {
		mOnRemainChangedListener=aOnRemainChangedListener;
	}
	/**
	 * Posts each CTableCreator progress report through a main-looper Handler, so the listener's
	 * OnProgress runs on the main thread.
	 */
	private class OnProgressListener implements CTableCreator.OnTableCreateListener{

		@Override
		public void OnProgress(final int aCurrentValue,final int aMaxValue,final String aTableName) {
			if(mOnDataSynch != null) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					public void run() {
						mOnDataSynch.OnProgress(aCurrentValue,aMaxValue,aTableName);
					}
				});
			}

		}
	}
}
