/*
 * Builds and shows AlertDialogs whose buttons come from DialogButtonTypes and reports the pressed
 * button as a DialogResults value. The constructor maps the button type to label strings and hooks
 * one shared DialogListener to every button. ShowDialog sets message, title and icon, shows the
 * dialog, then restyles its message and buttons with FontHelper.LableFont and sizes taken from
 * resources. On a click the listener stores the result in mResult and hands it to the action
 * listener; for input boxes it also hands the typed text to the input-box listener. The static
 * helpers each create a one-off dialog for a common case.
 */
package com.lorvinex.taclibrary.Helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvinex.taclibrary.R;

public class DialogBox {
	
	/**
	 * Created once in InitDialogBox and reused by every ShowDialog call; after Dispose sets it to
	 * null, ShowDialog only logs an error.
	 */
	private AlertDialog.Builder       mBuilder            = null;
	private DialogListener            mOnClickListener    = null;
	/**
	 * Never None after construction, because InitDialogBox turns None into Ok.
	 */
	private DialogButtonTypes         mButtonType      	  = DialogButtonTypes.None;
	private DialogResults             mResult             = DialogResults.None;
	
	private OnDialogActionListener    mOnActionListener   = null;
	private OnInputBoxActionListener  mOnInputBoxActionListener   = null;
	
	private boolean 				  mIsInputBox 		  = false;
	private LayoutInflater 			  mInflater 		  = null;
	private View 					  mInputBoxView 	  = null;
	
	/**
	 * String resource ids for the button labels; -1 means the negative or neutral button is not
	 * added.
	 */
	private int                       mPositiveButton     = -1;
	private int                       mNegativeButton     = -1;
	private int                       mNeutralButton      = -1;
	
	private Context                   mContext            = null;
	
	public DialogBox(Context aContext, DialogButtonTypes aButtonTypes){
		InitDialogBox(aContext, aButtonTypes, false);
	}
	
	public DialogBox(Context aContext, DialogButtonTypes aButtonTypes, boolean aIsInputBox){
		InitDialogBox(aContext, aButtonTypes, aIsInputBox);
	}
	
	private void InitDialogBox(Context aContext, DialogButtonTypes aButtonTypes, boolean aIsInputBox){
		try {
			mContext = aContext;
			mOnClickListener = new DialogListener();
			// Example: YesNoCancel puts Yes, No and Cancel on the positive, negative and neutral
			// buttons, while Ok gives only an OK button.
			if (aButtonTypes == DialogButtonTypes.None){
				mButtonType = DialogButtonTypes.Ok;
			} else {
				mButtonType = aButtonTypes;
			}
			
			if (mButtonType == DialogButtonTypes.OkCancel ||
					mButtonType == DialogButtonTypes.Ok || 
					mButtonType == DialogButtonTypes.OkCancelRetry){
				mPositiveButton = R.string.OK;
				if (mButtonType != DialogButtonTypes.Ok) mNegativeButton = R.string.Cancel;
				if (mButtonType == DialogButtonTypes.OkCancelRetry) mNeutralButton = R.string.Retry;
			} else if (mButtonType == DialogButtonTypes.YesNo ||
					mButtonType == DialogButtonTypes.YesNoCancel){
				mPositiveButton = R.string.Yes;
				mNegativeButton = R.string.No;
				if (mButtonType == DialogButtonTypes.YesNoCancel) mNeutralButton = R.string.Cancel;
			}
			
			// The icon set here is replaced by the one passed to ShowDialog.
			mBuilder =  new AlertDialog.Builder(aContext)
			.setIcon(R.drawable.ques)
			.setPositiveButton(mPositiveButton, mOnClickListener);
			// The input view is inflated once and kept, so the click handler can read txtInputText
			// from it later.
			if (aIsInputBox){
				mIsInputBox  = true;
			    mInflater = LayoutInflater.from(aContext); 
				mInputBoxView = mInflater.inflate(R.layout.inputbox, null);
				mBuilder.setView(mInputBoxView);
			}
		    if (mNegativeButton !=-1) mBuilder.setNegativeButton(mNegativeButton, mOnClickListener);
		    if (mNeutralButton !=-1) mBuilder.setNeutralButton(mNeutralButton, mOnClickListener);
		} catch (Throwable ex) {
			Log.d("DialogBox", "ShowDialog: " + ex.getMessage());
		} finally {
		}
	}
	
	/**
	 * Set before the user clicks; each listener that is set is called on every button click.
	 */
	public void setOnActionListener(OnDialogActionListener aOnActionListener){
		mOnActionListener = aOnActionListener;
	}
	
	public void setOnInputBoxActionListener(OnInputBoxActionListener aOnInputBoxActionListener){
		mOnInputBoxActionListener = aOnInputBoxActionListener;
	}

	public void ShowDialog(String aMessage, String aTitle, int aIcon){
		ShowDialog(aMessage, aTitle, aIcon, true);
	}
	
	/**
	 * Reuses the shared builder, so each call creates a new dialog with the latest message, title
	 * and icon. When aIsCancelable is false, back presses and outside touches no longer close the
	 * dialog, so it ends only through a button, which reaches the listeners.
	 */
	public void ShowDialog(String aMessage, String aTitle, int aIcon, boolean aIsCancelable){
		try {
			AlertDialog  lDlg = mBuilder.setMessage(aMessage)
					.setTitle(aTitle).setIcon(aIcon).create();
			if (!aIsCancelable){
				lDlg.setCanceledOnTouchOutside(false);
				lDlg.setCancelable(false);
			}
			lDlg.show();
			
			// Views are looked up on the dialog after it is shown. Each one is null-checked, since
			// a dialog may lack a message or some of the buttons.
			TextView  textView = (TextView)lDlg.findViewById(android.R.id.message);
			if (textView != null){
				textView.setTypeface(FontHelper.LableFont);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, mContext.getResources().getInteger(R.integer.dialog_font_size));
			}
			
			Button lBtn = null; 
			// button1, button2 and button3 are the positive, negative and neutral buttons.
			lBtn = (Button)lDlg.findViewById(android.R.id.button1);
			if (lBtn != null){
				lBtn.setTypeface(FontHelper.LableFont);
				lBtn.setTextSize(TypedValue.COMPLEX_UNIT_PT, mContext.getResources().getInteger(R.integer.dialog_button_font_size));
			}
			
			lBtn = (Button)lDlg.findViewById(android.R.id.button2);
			if (lBtn != null){
				lBtn.setTypeface(FontHelper.LableFont);
				lBtn.setTextSize(TypedValue.COMPLEX_UNIT_PT, mContext.getResources().getInteger(R.integer.dialog_button_font_size));
			}
			
			lBtn = (Button)lDlg.findViewById(android.R.id.button3);
			if (lBtn != null){
				lBtn.setTypeface(FontHelper.LableFont);
				lBtn.setTextSize(TypedValue.COMPLEX_UNIT_PT, mContext.getResources().getInteger(R.integer.dialog_button_font_size));
			}
			
		} catch (Throwable ex) {
			Log.d("DialogBox", "ShowDialog: " + ex.getMessage());
		} finally {
		}
	}
	
	private class DialogListener implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The result depends on both the pressed button and mButtonType. Example: the neutral
			// button gives Retry under OkCancelRetry but Cancel under YesNoCancel.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE : 
				if (mButtonType == DialogButtonTypes.OkCancel ||
						mButtonType == DialogButtonTypes.Ok || 
						mButtonType == DialogButtonTypes.OkCancelRetry){
					mResult = DialogResults.Ok;
				} else if (mButtonType == DialogButtonTypes.YesNo ||
						mButtonType == DialogButtonTypes.YesNoCancel){
					mResult = DialogResults.Yes;
				} else {
					mResult = DialogResults.None;
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE :
				if (mButtonType == DialogButtonTypes.OkCancel || mButtonType == DialogButtonTypes.OkCancelRetry){
					mResult = DialogResults.Cancel;
				} else if (mButtonType == DialogButtonTypes.YesNo || mButtonType == DialogButtonTypes.YesNoCancel){
					mResult = DialogResults.No;
				} else {
					mResult = DialogResults.None;
				}
				break;
			case DialogInterface.BUTTON_NEUTRAL : 
				if (mButtonType == DialogButtonTypes.OkCancelRetry){
					mResult = DialogResults.Retry;
				} else if (mButtonType == DialogButtonTypes.YesNoCancel){
					mResult = DialogResults.Cancel;
				} else {
					mResult = DialogResults.None;
				}
				break;
			default:
				mResult = DialogResults.None;
				break;
			}
			
			// Runs after mResult is set, so getResult also returns this click's result. Dismissing
			// by back or an outside touch does not call onClick, so the listeners are not told and
			// mResult keeps its previous value.
			if (mOnActionListener != null) mOnActionListener.onAction(mResult);
			if (mOnInputBoxActionListener != null) {
				// Needs the inflated input view, so the input-box listener only works on dialogs
				// built with aIsInputBox true, as GetInput does.
				EditText txtInputText = (EditText )mInputBoxView.findViewById(R.id.txtInputText);
				String lText = txtInputText.getText().toString();
				mOnInputBoxActionListener.onAction(mResult, lText);
			}
		}
		
	}
	
	/**
	 * DialogResults.None until a button is clicked.
	 */
	public DialogResults getResult() {
		return mResult;
	}

	/**
	 * Clears the builder and click listener and resets the type, the result and the positive and
	 * negative label ids; the instance can no longer show dialogs.
	 */
	public void Dispose(){
		try {
			mBuilder            = null;
			mOnClickListener    = null;
			mButtonType 		  = DialogButtonTypes.None;
			mResult             = DialogResults.None;
			mPositiveButton     = -1;
			mNegativeButton     = -1;
		} catch (Throwable ex) {
			Log.d("DialogBox", "ShowDialog: " + ex.getMessage());
		} finally {
		}
	}

	public interface OnDialogActionListener{
		public void onAction(DialogResults result);
	}
	
	public enum DialogButtonTypes{
		None,
		Ok,
		OkCancel,
		YesNo,
		YesNoCancel,
		OkCancelRetry
	}

	public enum DialogResults{
		None,
		Ok,
		Cancel,
		Yes,
		No,
		Retry
	}

	/**
	 * The title comes from R.string.word_error.
	 */
	public static final void ShowError(Context aContext, String aMessage){
		ShowError(aContext, aMessage, aContext.getString(R.string.word_error));
	}
	
	public static final void ShowError(Context aContext, String aMessage, String aTitle){
		DialogBox lDlg = new DialogBox(aContext, DialogButtonTypes.Ok);
		lDlg.ShowDialog(aMessage, aTitle, R.drawable.alert);
	}
	
	public static final void ShowInfo(Context aContext, String aMessage, String aTitle){
		DialogBox lDlg = new DialogBox(aContext, DialogButtonTypes.Ok);
		lDlg.ShowDialog(aMessage, aTitle, R.drawable.info);
	}
	
	public static final void ShowOK(Context aContext, String aMessage, String aTitle){
		ShowOK(aContext, aMessage, aTitle, null);
	}
	
	/**
	 * The dialog is cancelable only when there is no listener. With a listener it closes only
	 * through OK, which then reaches the listener.
	 */
	public static final void ShowOK(Context aContext, String aMessage, String aTitle, OnDialogActionListener aActionListener){
		DialogBox lDlg = new DialogBox(aContext, DialogButtonTypes.Ok);
		if (aActionListener != null) lDlg.setOnActionListener(aActionListener);
		lDlg.ShowDialog(aMessage, aTitle, R.drawable.tick, aActionListener == null ? true : false);
	}
	
	public static final void GetConfirm(
			Context aContext, 
			String aMessage, 
			String aTitle, 
			OnDialogActionListener aActionListener){
		// Not cancelable, so the listener receives Yes or No.
		DialogBox lDlg = new DialogBox(aContext, DialogButtonTypes.YesNo);
		if (aActionListener != null) lDlg.setOnActionListener(aActionListener);
		lDlg.ShowDialog(aMessage, aTitle, R.drawable.ques, false);
	}
	
	/**
	 * Same OK-only dialog as ShowInfo but with an optional listener. It stays cancelable, so the
	 * listener is skipped if the user dismisses it with back or an outside touch.
	 */
	public static final void Wait(
			Context aContext, 
			String aMessage, 
			String aTitle, 
			OnDialogActionListener aActionListener){
		DialogBox lDlg = new DialogBox(aContext, DialogButtonTypes.Ok);
		if (aActionListener != null) lDlg.setOnActionListener(aActionListener);
		lDlg.ShowDialog(aMessage, aTitle, R.drawable.info);
	}
	
	public static final void GetInput(
			Context aContext, 
			String aMessage, 
			String aTitle,
			OnInputBoxActionListener aInputActionListener){
		// OK and Cancel both pass the typed text along with the result, and the dialog cannot be
		// dismissed any other way.
		DialogBox lDlg = new DialogBox(aContext, DialogButtonTypes.OkCancel, true);
		if (aInputActionListener != null) lDlg.setOnInputBoxActionListener(aInputActionListener);
		lDlg.ShowDialog(aMessage, aTitle, R.drawable.dlgtext, false);
	}

	public interface OnInputBoxActionListener{
		public void onAction(DialogResults result, String text);
	}
}
