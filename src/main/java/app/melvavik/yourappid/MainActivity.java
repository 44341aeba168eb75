/*
 * Hosts the Capacitor web app and registers FirestickSleepPlugin before super.onCreate so the
 * bridge built there includes it.
 */
package app.melvavik.yourappid;

import android.os.Bundle;

import app.melvavik.plugins.FirestickSleepPlugin;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register custom plugins BEFORE super.onCreate()
    registerPlugin(FirestickSleepPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
