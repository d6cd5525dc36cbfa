/*
 * Robolectric tests of DriverLocationService against the shadow LocationManager, with fine
 * location granted before each test. Tests start the service through create and startCommand, feed
 * fixes straight to onLocationChanged, and read the stored JSON array back through the static
 * drainSamples. They cover the foreground notification and provider intervals, stopping without
 * permission, the accuracy and timestamp rules, and trimming of the persisted buffer.
 */
package com.obmeto.driver;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class DriverLocationServiceTest {
  private final Application application = RuntimeEnvironment.getApplication();
  private final ShadowLocationManager locations = shadowOf(application.getSystemService(LocationManager.class));

  @Before
  public void grantLocation() {
    shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  private ServiceController<DriverLocationService> start() {
    // Uses flags 0 and start id 1; a later startCommand with id 2 on the same controller stands
    // for a second start of the running service.
    return Robolectric.buildService(DriverLocationService.class).create().startCommand(0, 1);
  }

  private static Location fix(float accuracy, long time) {
    Location location = new Location(GPS_PROVIDER);
    location.setLatitude(52.5);
    location.setLongitude(13.4);
    location.setAccuracy(accuracy);
    location.setTime(time);
    return location;
  }

  private JSONArray drain() throws Exception {
    return new JSONArray(DriverLocationService.drainSamples(application));
  }

  @Test
  public void postsNotificationAndAsksEnabledProvidersOnEachStart() {
    // Network is off on the first start, so only GPS is requested at 5000 ms; turning it on and
    // starting again checks that providers are read again on each start, with network at 10000 ms.
    locations.setProviderEnabled(NETWORK_PROVIDER, false);
    ServiceController<DriverLocationService> controller = start();
    Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
    assertEquals(74, shadowOf(controller.get()).getLastForegroundNotificationId());
    assertEquals(application.getString(R.string.tracking_title), notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(MainActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    assertEquals(5000L, locations.getLocationRequests(GPS_PROVIDER).get(0).getIntervalMillis());
    assertTrue(locations.getLocationRequests(NETWORK_PROVIDER).isEmpty());

    locations.setProviderEnabled(NETWORK_PROVIDER, true);
    controller.startCommand(0, 2);
    assertEquals(10000L, locations.getLocationRequests(NETWORK_PROVIDER).get(0).getIntervalMillis());
  }

  @Test
  public void stopsWithoutPermissionAndRemovesUpdatesWhenDestroyed() {
    // Destroying must leave no listener registered; then, with fine location denied, a new start
    // is expected to stop itself.
    start().destroy();
    assertTrue(locations.getLocationUpdateListeners().isEmpty());
    shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    assertTrue(shadowOf(start().get()).isStoppedBySelf());
  }

  @Test
  public void storesAccurateFixesWithWallClockForMissingTime() throws Exception {
    DriverLocationService service = start().get();
    long before = System.currentTimeMillis();
    // Of four fixes only two should be stored: 150 m passes while 151 m and a fix without accuracy
    // are dropped, and the 20 m fix with time 0 gets the wall clock, hence the check against
    // before.
    service.onLocationChanged(fix(150, 1234L));
    service.onLocationChanged(fix(151, 1L));
    Location noAccuracy = fix(5, 1L);
    noAccuracy.removeAccuracy();
    service.onLocationChanged(noAccuracy);
    service.onLocationChanged(fix(20, 0L));

    JSONArray samples = drain();
    assertEquals(2, samples.length());
    // The exact string pins the key order and the integer form of the accuracy.
    assertEquals("{\"latitude\":52.5,\"longitude\":13.4,\"accuracyM\":150,\"timestamp\":1234}",
        samples.getString(0));
    assertTrue(samples.getJSONObject(1).getLong("timestamp") >= before);
  }

  private JSONArray drainAfterFix(String stored) throws Exception {
    // Seeds the preference file and key the service is expected to read, then appends one 10 m fix
    // with time 99.
    application.getSharedPreferences("obmeto-native-location", Context.MODE_PRIVATE)
        .edit().putString("samples", stored).commit();
    start().get().onLocationChanged(fix(10, 99L));
    return drain();
  }

  @Test
  public void keepsNewest240AndStartsOverOnUnreadableStore() throws Exception {
    JSONArray old = new JSONArray();
    // 300 stored entries plus the new fix make 301; keeping the newest 240 drops entries 0 to 60,
    // so 61 comes first and the new fix last, while an unreadable store leaves only the new fix.
    for (int index = 0; index < 300; index++) old.put(index);
    JSONArray samples = drainAfterFix(old.toString());
    assertEquals(240, samples.length());
    assertEquals(61, samples.getInt(0));
    assertEquals(99L, samples.getJSONObject(239).getLong("timestamp"));
    assertEquals(1, drainAfterFix("{not json").length());
  }
}
