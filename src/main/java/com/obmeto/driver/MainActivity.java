/*
 * Shows the driver portal in a WebView with JavaScript on and starts the location foreground
 * service once location permission is held. If permission is missing at creation, fine, coarse and
 * notification permissions are requested together, and the result callback starts tracking only if
 * fine or coarse is now granted. The page reads buffered fixes through drainSamples, which hands
 * off to the service's static drain.
 */
package com.obmeto.driver;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public final class MainActivity extends Activity {
  private static final int LOCATION_REQUEST = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    // The portal takes the stored fixes here; only @JavascriptInterface methods are exposed.
    webView.addJavascriptInterface(this, "ObmetoNative");
    setContentView(webView);
    webView.loadUrl(BuildConfig.DRIVER_URL);
    // Either location permission is enough; notification permission is asked for but never checked
    // before tracking starts.
    if (locationGranted()) startTracking();
    else requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, LOCATION_REQUEST);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Checks the granted state again instead of reading grantResults, so granting only coarse
    // still starts tracking, while a denial leaves tracking off with no further request.
    if (requestCode == LOCATION_REQUEST && locationGranted()) startTracking();
  }

  @JavascriptInterface
  public String drainSamples() { return DriverLocationService.drainSamples(this); }

  private boolean locationGranted() {
    return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  private void startTracking() {
    startForegroundService(new Intent(this, DriverLocationService.class));
  }
}
