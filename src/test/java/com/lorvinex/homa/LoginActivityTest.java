package com.lorvinex.homa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.navigation.NavigationView;
import com.lorvinex.taclibrary.Classes.CStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start-up, tablet gate, data sync and login (J1-J4, J6) against the back-end replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public AppHarness mApp = new AppHarness();

    @Test
    public void loginOpensMainScreenWithServerOnCall() throws Exception {
        LoginActivity lLogin = mApp.Start();
        long lOnCallId = mApp.GetStore().Insert("INSERT INTO OnCall (TabletUserId, TabletId, AreaId, StartDT) VALUES (12, 3, 1, LOCALTIMESTAMP(3))");
        TaskMonitoringActivity lMain = mApp.Login(lLogin, 0, "1234");
        assertEquals(12, CStatus.TabletUserId);
        assertEquals(lOnCallId, CStatus.OnCallId);
        NavigationView lNav = lMain.findViewById(R.id.nav_view);
        assertTrue(lNav.getMenu().findItem(R.id.nav_oncall_on).isChecked());
    }
}
