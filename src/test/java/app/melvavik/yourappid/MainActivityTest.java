/*
 * Robolectric tests that build MainActivity afresh before each test and check it end to end. They
 * check the launch intent, the registered FirestickSleep plugin and the page the bridge serves.
 * They also drive plugin methods by posting bridge messages, then read the reply from the last
 * JavaScript given to the WebView and the plugin's log lines.
 */
package app.melvavik.yourappid;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.lorvolia.sleepysticktimer.R;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private MainActivity activity;

  @Before
  public void start() {
    // The shadow WebView needs a current package before the activity is built, so that its setup
    // finds one.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void startServesThePageWithTheBridgeAndThePlugin() throws Exception {
    assertEquals(MainActivity.class.getName(), activity.getPackageManager()
        .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
    Bridge bridge = activity.getBridge();
    assertNotNull(bridge.getPlugin("FirestickSleep"));
    // Stands in for a platform request. getUrl adds "/" to the last loaded URL so the local server
    // serves the start page, and every other method answers false.
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> switch (method.getName()) {
          case "getUrl" -> Uri.parse(shadowOf(bridge.getWebView()).getLastLoadedUrl() + "/");
          case "getMethod" -> "GET";
          case "getRequestHeaders" -> new HashMap<String, String>();
          default -> false;
        });
    // The served page must carry the injected bridge script and the plugin's registration, not
    // just the bundled HTML.
    String page = new String(
        bridge.getLocalServer().shouldInterceptRequest(request).getData().readAllBytes(), UTF_8);
    assertTrue(page.contains("Capacitor.nativePromise('FirestickSleep', 'isAvailable')"));
    assertTrue(page.contains("var nativeBridge = (function (exports)"));
    assertTrue(page.contains("\"name\":\"FirestickSleep\""));
    assertEquals("Sleepy Stick Timer", activity.getString(R.string.app_name));
  }

  @Test
  public void isAvailableResolvesTrue() throws Exception {
    String reply = call("isAvailable");
    assertTrue(reply, reply.contains("\"success\":true"));
    assertTrue(reply, reply.contains("\"available\":true"));
  }

  @Test
  public void sleepResolvesThroughPowerManagerWithAnUptimeEventTime() throws Exception {
    // A one-element array lets the anonymous class below record a value that the test can read.
    long[] eventTime = {-1};
    // Replaces the binder behind PowerManager, so goToSleep lands in this object instead of the
    // system service.
    ReflectionHelpers.setField(activity.getSystemService(PowerManager.class), "mService",
        ReflectionHelpers.createDelegatingProxy(IPowerManager.class, new Object() {
          public void goToSleep(long time, int reason, int flags) {
            eventTime[0] = time;
          }
        }));
    assertTrue(call("sleep").contains("\"success\":true"));
    assertTrue(logged("Sleep triggered via PowerManager.goToSleep"));
    // The time must lie between 0 and the current uptime, which shows it was taken from the uptime
    // clock; a wall-clock time would be far larger and fail.
    assertTrue(eventTime[0] >= 0 && eventTime[0] <= SystemClock.uptimeMillis());
  }

  @Test
  public void turnOffTvResolvesAfterItsShellAttempts() throws Exception {
    assertTrue(call("turnOffTv").contains("\"success\":true"));
    assertTrue(logged("Power key event sent as CEC fallback"));
  }

  /** Posts what native-bridge.js posts and returns the reply that the WebView is given. */
  private String call(String method) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{\"callbackId\":\"7\",\"pluginId\":\"FirestickSleep\",\"methodName\":\"" + method
            + "\",\"options\":{}}");
    // The plugin may answer off the main thread, so this idles the main looper and polls up to 500
    // times at 20 ms, about 10 seconds, before giving up.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      // The "7" matches the callbackId posted above, so replies to other calls are ignored.
      if (js != null && js.startsWith("window.Capacitor.fromNative(") && js.contains("\"7\"")) {
        return js;
      }
      Thread.sleep(20);
    }
    fail("no reply to " + method);
    // fail always throws, so this line only satisfies the compiler.
    return null;
  }

  private static boolean logged(String message) {
    // Needs an exact match of the whole message under the plugin's tag.
    return ShadowLog.getLogsForTag("FirestickSleepPlugin").stream().anyMatch(l -> l.msg.equals(message));
  }
}
