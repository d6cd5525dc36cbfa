/*
 * Robolectric tests of MainActivity's permission flow and JavaScript bridge. One test denies every
 * permission, checks that nothing starts, then grants fine location and expects the service to
 * start. The other grants coarse location first, then checks the loaded URL and the started
 * service, runs that service from the captured intent, delivers a simulated GPS fix, and reads the
 * bridge twice.
 */
package com.obmeto.driver;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application application = RuntimeEnvironment.getApplication();

  private static WebView webView(MainActivity activity) {
    // setContentView puts the WebView straight under android.R.id.content, so it is the first
    // child there.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test
  public void asksForLocationAndStartsTrackingOnlyOnceGranted() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    var request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    // One result for each of the three requested permissions.
    int[] results = {PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED};
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    assertNull(shadowOf(activity).getNextStartedService());

    // The activity reads permission state with checkSelfPermission, so this shadow grant, not only
    // the changed results array, lets the service start.
    shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    results[0] = PERMISSION_GRANTED;
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    assertEquals(DriverLocationService.class.getName(),
        shadowOf(activity).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void showsPortalStartsTrackingAndBridgesFixesOnceWhenGranted() throws Exception {
    // Coarse alone counts as granted, so setup starts tracking without asking for permissions.
    shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(BuildConfig.DRIVER_URL, shadowOf(webView(activity)).getLastLoadedUrl());
    Intent started = shadowOf(activity).getNextStartedService();
    assertEquals(DriverLocationService.class.getName(), started.getComponent().getClassName());
    Robolectric.buildService(DriverLocationService.class, started).create().startCommand(0, 1);
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(48.1);
    location.setAccuracy(8);
    // The fix goes to the listener the service registered, and idling the main looper delivers it
    // before the bridge is read.
    shadowOf(application.getSystemService(LocationManager.class)).simulateLocation(location);
    shadowOf(Looper.getMainLooper()).idle();

    MainActivity bridge = (MainActivity) shadowOf(webView(activity)).getJavascriptInterface("ObmetoNative");
    assertEquals(48.1, new JSONArray(bridge.drainSamples()).getJSONObject(0).getDouble("latitude"), 0);
    // The second drain returns an empty array, so a drain also clears the stored samples.
    assertEquals("[]", bridge.drainSamples());
  }
}
