/*
 * Runs as a foreground service that collects device location fixes and buffers them in private
 * shared preferences as a JSON array string. Creation builds a low-importance notification
 * channel, posts an ongoing notification that opens MainActivity, then requests GPS and network
 * updates with itself as listener. Each fix reported with an accuracy of 150 m or better is
 * appended, keeping at most the newest 240. The static drainSamples hands back the stored array
 * and clears it, and it shares one lock with the writer.
 */
package com.obmeto.driver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriverLocationService extends Service implements LocationListener {
  private static final String PREFERENCES = "obmeto-native-location";
  private static final String SAMPLES = "samples";
  private static final String CHANNEL_ID = "obmeto-driver-location";
  private static final int MAX_SAMPLES = 240;
  /**
   * Static, so the listener's read-modify-write and the static drainSamples serialize; otherwise a
   * drain between reading and writing could lose or resurrect samples.
   */
  private static final Object SAMPLE_LOCK = new Object();
  private LocationManager locationManager;

  @Override
  public IBinder onBind(Intent intent) { return null; }

  @Override
  public void onCreate() {
    super.onCreate();
    // The channel must exist before startForeground posts a notification that names CHANNEL_ID.
    createChannel();
    startForeground(74, notification());
    beginLocationUpdates();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Repeated start commands re-request updates, and the platform replaces an existing request
    // for the same listener and provider. START_STICKY asks the system to recreate the service
    // after it is killed.
    beginLocationUpdates();
    return START_STICKY;
  }

  private void createChannel() {
    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.tracking_channel),
        NotificationManager.IMPORTANCE_LOW);
    channel.setDescription(getString(R.string.tracking_text));
    getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  private Notification notification() {
    Intent open = new Intent(this, MainActivity.class);
    PendingIntent pending = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(getString(R.string.tracking_title))
        .setContentText(getString(R.string.tracking_text))
        .setContentIntent(pending)
        .setOngoing(true)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build();
  }

  private void beginLocationUpdates() {
    // Stops only when both fine and coarse permissions are missing, so either one alone is enough.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      stopSelf();
      return;
    }
    if (locationManager == null) locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    try {
      // GPS reports every 5 s or 5 m and network every 10 s or 10 m. Disabled providers are
      // skipped, so with both off the service keeps running without updates.
      if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 5.0F, this);
      if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 10.0F, this);
    } catch (SecurityException error) {
      stopSelf();
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    if (location == null || !location.hasAccuracy() || location.getAccuracy() > 150) return;
    synchronized (SAMPLE_LOCK) {
      SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
      JSONArray current;
      try {
        // An unparsable stored value is replaced by an empty array, which drops earlier samples.
        current = new JSONArray(preferences.getString(SAMPLES, "[]"));
      } catch (Exception error) {
        current = new JSONArray();
      }
      // Keep the newest samples only, leaving room for the one added below.
      JSONArray bounded = new JSONArray();
      // For example, with 240 stored the loop starts at index 1 and copies 239, so the new sample
      // brings the total back to 240. With 10 stored it starts at 0.
      for (int index = Math.max(0, current.length() - MAX_SAMPLES + 1); index < current.length(); index++)
        bounded.put(current.opt(index));
      JSONObject sample = new JSONObject();
      try {
        sample.put("latitude", location.getLatitude());
        sample.put("longitude", location.getLongitude());
        sample.put("accuracyM", location.getAccuracy());
        // A fix time of 0 or less falls back to the current wall-clock time.
        sample.put("timestamp", location.getTime() > 0 ? location.getTime() : System.currentTimeMillis());
        bounded.put(sample);
        preferences.edit().putString(SAMPLES, bounded.toString()).apply();
      } catch (Exception ignored) { }
    }
  }

  static String drainSamples(Context context) {
    synchronized (SAMPLE_LOCK) {
      SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
      String result = preferences.getString(SAMPLES, "[]");
      // commit writes synchronously, so the removal is persisted before the samples are returned.
      preferences.edit().remove(SAMPLES).commit();
      return result == null ? "[]" : result;
    }
  }

  @Override public void onDestroy() {
    // The manager stays null when permission was missing at start, so there are no updates to
    // remove.
    if (locationManager != null) locationManager.removeUpdates(this);
    super.onDestroy();
  }
}
