/*
 * Pushes one GPS location into Robolectric's LocationManager and checks that it reaches three
 * places through CGpsService: the static last location, the status listener and a CGpsReceiver
 * registered for the GPS_LOCATION action. All three must see the same GpsInfo object. The main
 * looper is idled after each change so callbacks and broadcasts run, and disabling the provider
 * must report false.
 */
package com.lorvinex.taclibrary.Classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CGpsServiceTest {

  @Test
  public void aFixReachesLastLocationListenerAndReceiver() {
    Application lApp = RuntimeEnvironment.getApplication();
    shadowOf(lApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // A last location with a date exists even before the service starts.
    assertNotNull(CGpsService.getLastLocation().GPSDateTime);

    List<Boolean> lStatus = new ArrayList<>();
    CGpsService.setOnGPSStatusChangedListener(lStatus::add);
    List<CGpsService.GpsInfo> lReceived = new ArrayList<>();
    lApp.registerReceiver(new CGpsReceiver(lReceived::add), new IntentFilter("com.lorvinex.homa.GPS_LOCATION"));
    // Listener and receiver are registered before the START command, so the first location isn't
    // missed.
    Robolectric.buildService(CGpsService.class, new Intent().setAction("START")).create().startCommand(0, 1);

    Location lFix = new Location(LocationManager.GPS_PROVIDER);
    lFix.setLatitude(35.7);
    lFix.setLongitude(51.4);
    lFix.setTime(System.currentTimeMillis());
    LocationManager lLM = (LocationManager) lApp.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lLM).simulateLocation(lFix);
    shadowOf(Looper.getMainLooper()).idle();

    CGpsService.GpsInfo lInfo = CGpsService.getLastLocation();
    assertEquals(35.7, lInfo.Latitude, 1e-9);
    assertEquals(51.4, lInfo.Longitude, 1e-9);
    assertEquals("gps", lInfo.Provider);
    assertEquals(List.of(true), lStatus);
    assertEquals(1, lReceived.size());
    // assertSame requires the broadcast to carry the very object stored as last location, not a
    // copy.
    assertSame(lInfo, lReceived.get(0));

    shadowOf(lLM).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(true, false), lStatus);
  }
}
