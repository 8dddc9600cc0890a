/*
 * Checks that DBTools.InstallAppFromDB rebuilds an APK from the hex chunks in tbl_Patch and offers
 * it for install. The test fills an in-memory table through DatabaseHelper's static database and
 * calls the method for app 20. It then polls for the install intent and compares the written file
 * byte by byte.
 */
package com.lorvinex.taclibrary.DB;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBToolsTest {

  @Test
  public void installAppFromDBRebuildsTheApkFromItsChunksInOrder() throws Exception {
    DatabaseHelper.mDatabase = SQLiteDatabase.create(null);
    DatabaseHelper.ExecNoneQuery("CREATE TABLE tbl_Patch (RowId, data, AppNo, Version)");
    // stored out of order; RowId 2000010 must follow 2000002 (numeric, not text order)
    String[][] lRows = {{"2000010", "0506"}, {"2000001", "504B0304"}, {"2000002", "FF00"}, {"2100001", "AAAA"}};
    // AppNo is the first two digits of RowId, so three rows belong to app 20 and row 2100001 to
    // app 21, which must be left out.
    for (String[] lRow : lRows) {
      DatabaseHelper.mDatabase.execSQL("INSERT INTO tbl_Patch VALUES (?, ?, ?, '1.2')",
          new Object[] {lRow[0], lRow[1], lRow[0].substring(0, 2)});
    }
    Activity lActivity = Robolectric.setupActivity(Activity.class);

    DBTools.InstallAppFromDB(lActivity, "TacHoma.apk", 20, "update");

    Intent lInstall = null;
    // Polls up to 100 times, 20 ms apart, idling the main looper each time so posted work can
    // start the install activity.
    for (int i = 0; i < 100 && lInstall == null; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
      lInstall = shadowOf(lActivity).getNextStartedActivity();
    }
    assertNotNull(lInstall);
    assertEquals(Intent.ACTION_VIEW, lInstall.getAction());
    assertEquals("application/vnd.android.package-archive", lInstall.getType());
    File lApk = new File(Environment.getExternalStorageDirectory(), "LorvinexDB/TacHoma.apk");
    // 504B0304 + FF00 + 0506 in RowId order gives these eight bytes; the app 21 chunk AAAA is
    // absent.
    assertArrayEquals(new byte[] {0x50, 0x4B, 3, 4, (byte) 0xFF, 0, 5, 6}, Files.readAllBytes(lApk.toPath()));
  }
}
