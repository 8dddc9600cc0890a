/*
 * Checks TimePickerFragment with its OnTimeSetListener bound to a TextView. OK writes the chosen
 * time, with two-digit hour and minute, into the view's text and tag, while the neutral button
 * puts back a placeholder and clears the tag. A shown fragment is also restored after its activity
 * is recreated.
 */
package com.lorvinex.taclibrary.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TimePickerFragmentTest {

  @Test
  public void okWritesTheTimeAndNeutralClearsIt() {
    FragmentActivity lActivity = Robolectric.setupActivity(FragmentActivity.class);
    TextView lText = new TextView(lActivity);
    TimePickerFragment lFragment = new TimePickerFragment(new TimePickerFragment.OnTimeSetListener(lText));
    lFragment.show(lActivity.getSupportFragmentManager(), "time");
    // Runs the show transaction now, so getDialog returns the created TimePickerDialog.
    lActivity.getSupportFragmentManager().executePendingTransactions();
    TimePickerDialog lDialog = (TimePickerDialog) lFragment.getDialog();

    // 9 and 5 are written zero-padded as 09:05 in both the text and the tag.
    lDialog.updateTime(9, 5);
    lDialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("09:05", lText.getText().toString());
    assertEquals("09:05", lText.getTag());

    // Neutral replaces the text with the placeholder and sets the tag to null.
    lDialog.getButton(TimePickerDialog.BUTTON_NEUTRAL).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("- - : - -", lText.getText().toString());
    assertNull(lText.getTag());
  }

  @Test
  public void dialogSurvivesRotation() {
    ActivityController<FragmentActivity> lController = Robolectric.buildActivity(FragmentActivity.class).setup();
    new TimePickerFragment(new TimePickerFragment.OnTimeSetListener(new TextView(lController.get())))
        .show(lController.get().getSupportFragmentManager(), "time");
    lController.get().getSupportFragmentManager().executePendingTransactions();

    // recreate destroys and rebuilds the activity; the fragment manager must bring back the
    // fragment under the tag time.
    lController.recreate();
    assertNotNull(lController.get().getSupportFragmentManager().findFragmentByTag("time"));
  }
}
