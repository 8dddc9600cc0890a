/*
 * Shows a time-picking dialog that opens at the current time and writes the chosen time into a
 * TextView. The fragment builds a TimePickerDialog and sends its three buttons to one listener
 * object. That object must implement both the time-set and the button-click interfaces, as the
 * nested listener does. The listener stores the time as zero-padded "HH:mm" in both the TextView's
 * text and its tag. It clears them on the neutral button and leaves them untouched on the negative
 * button.
 */
package com.lorvinex.taclibrary.Tools;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Locale;

public class TimePickerFragment extends DialogFragment{

	/**
	 * Shared by the dialog's time-set callback and all three buttons; stays null when the
	 * no-argument constructor is used.
	 */
	private TimePickerDialog.OnTimeSetListener mOnTimeSetListener;
	
	//************************************************************************************************************
    //************************************************************************************************************
	/**
	 * Used when the system recreates the fragment (rotation, process restore); the listener is
	 * not kept then, so the buttons only close the dialog.
	 */
	public TimePickerFragment(){
	}

	/**
	 * onCreateDialog casts this listener to DialogInterface.OnClickListener, so it must implement
	 * that interface too, or building the dialog fails.
	 */
	public TimePickerFragment(TimePickerDialog.OnTimeSetListener aOnTimeSetListener){
		mOnTimeSetListener = aOnTimeSetListener;
	}
	//************************************************************************************************************
    //OnCreate
    //************************************************************************************************************
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        //use current time as default
        Calendar lCalendar = Calendar.getInstance();
        // HOUR_OF_DAY gives 0 to 23 whatever the display format, which is the range
        // TimePickerDialog expects.
        int lHour = lCalendar.get(Calendar.HOUR_OF_DAY);
        int lMinutes = lCalendar.get(Calendar.MINUTE);
        
        //create dialog
        TimePickerDialog lTPD = new TimePickerDialog(getActivity(), mOnTimeSetListener, lHour, lMinutes,DateFormat.is24HourFormat(getActivity()));
        
        //Add neutral button
        lTPD.setButton(TimePickerDialog.BUTTON_NEUTRAL, "\u062e\u0627\u0644\u06cc", (DialogInterface.OnClickListener)mOnTimeSetListener);

        //Add buttons
        lTPD.setButton(TimePickerDialog.BUTTON_POSITIVE, "\u062a\u0623\u06cc\u06cc\u062f", (DialogInterface.OnClickListener)mOnTimeSetListener);
        // Setting the positive button replaces the dialog's own handler, so the shared listener's
        // onClick, not onTimeSet, receives the confirm press and must read the picker itself.
        lTPD.setButton(TimePickerDialog.BUTTON_NEGATIVE, "\u0628\u0627\u0632\u06af\u0634\u062a", (DialogInterface.OnClickListener)mOnTimeSetListener);
        
        return lTPD;
    }
    
    //************************************************************************************************************
    //************************************************************************************************************
    public static class OnTimeSetListener implements  TimePickerDialog.OnTimeSetListener, TimePickerDialog.OnClickListener{
        /**
         * The text shows the time, and the tag carries the same string, or null once cleared, for
         * code that reads the value back.
         */
        TextView mTextView;
        
        public OnTimeSetListener(TextView aTextView){
            mTextView = aTextView;
        }
        
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            try{
            	String lHour, lMin;
            	// Pads single digits: hour 7 and minute 5 become "07" and "05", giving "07:05",
            	// while 14 and 30 give "14:30".
            	if(hourOfDay<10)
            		lHour = "0"+String.valueOf(hourOfDay);
            	else
            		lHour = String.valueOf(hourOfDay);
            	
            	if(minute<10)
            		lMin = "0"+String.valueOf(minute);
            	else
            		lMin = String.valueOf(minute);
            	
            	String lTime = String.format(Locale.US, "%s:%s", lHour, lMin);

            	//save the specific time in textview as text
            	mTextView.setText(lTime);
            	//save time in tag
            	mTextView.setTag(lTime);
            }catch(Exception ex){
            	// Any failure is swallowed, leaving the TextView as it was.
            	ex.getMessage();
            }
        }
        
        //*******************************************************************************************************
    	//onClick
        @Override
        public void onClick(DialogInterface dialog, int which){
            try{
            	//Ok button
                if(which==TimePickerDialog.BUTTON_POSITIVE){
                    //get selected time from the dialog's TimePicker
                    TimePickerDialog lTPDlg = ((TimePickerDialog)dialog);
                    // Looks up the dialog's TimePicker through the framework id name, resolved
                    // with the dialog context's resources.
                    int lTimePickerId = lTPDlg.getContext().getResources().getIdentifier("android:id/timePicker", null, null);
                    TimePicker lTimePicker = (TimePicker) lTPDlg.findViewById(lTimePickerId);
                    // getHour and getMinute need API level 23 or newer; the hour is again 0 to 23.
                    int hourOfDay = lTimePicker.getHour();
                    int minute = lTimePicker.getMinute();

                    String lHour, lMin;
                    if(hourOfDay<10)
                        lHour = "0"+String.valueOf(hourOfDay);
                    else
                        lHour = String.valueOf(hourOfDay);

                    if(minute<10)
                        lMin = "0"+String.valueOf(minute);
                    else
                        lMin = String.valueOf(minute);

                    String lTime = String.format(Locale.US, "%s:%s", lHour, lMin);

                    //save the specific time in textview as text
                    mTextView.setText(lTime);
                    //save time in tag
                    mTextView.setTag(lTime);
                }
                //"Null" button
                else if(which==  TimePickerDialog.BUTTON_NEUTRAL){
                	// The placeholder marks the field as empty, and the null tag lets callers tell
                	// this state apart from a chosen time. The negative button matches neither
                	// branch, so the view is left unchanged while the dialog closes.
                	mTextView.setText("- - : - -");
                    mTextView.setTag(null);
                }
            }catch(Exception ex){
                ex.getMessage();
            }
        }
        
    }

}
