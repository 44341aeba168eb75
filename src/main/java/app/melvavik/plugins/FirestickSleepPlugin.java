/*
 * Exposes methods callable from JavaScript that try to put the device, or an attached TV, into
 * standby. sleep and turnOffTv each walk an ordered chain of fallbacks. Shell steps go through
 * executeShellCommand, whose boolean decides whether to stop early. The later intent-based steps
 * ignore their outcome. Every step handles its own failure, so a failing step only logs and
 * control moves to the next.
 */
package app.melvavik.plugins;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.DataOutputStream;
import java.lang.reflect.Method;

/**
 * Capacitor plugin to put Firestick/Android into standby (sleep) mode.
 */
@CapacitorPlugin(name = "FirestickSleep")
public class FirestickSleepPlugin extends Plugin {

    private static final String TAG = "FirestickSleepPlugin";

    @PluginMethod
    public void sleep(PluginCall call) {
        try {
            boolean success = false;

            // Method 1: Shell command to trigger sleep
            // This key event simulates the sleep button press
            success = executeShellCommand("input keyevent 223"); // KEYCODE_SLEEP
            // Stops at the first shell command whose sh process exits with status 0; a non-zero
            // status or an exception moves on to the next method.
            if (success) {
                Log.d(TAG, "Sleep triggered via KEYCODE_SLEEP");
                call.resolve();
                return;
            }

            // Method 2: Try POWER key event
            success = executeShellCommand("input keyevent 26"); // KEYCODE_POWER
            if (success) {
                Log.d(TAG, "Sleep triggered via KEYCODE_POWER");
                call.resolve();
                return;
            }

            // Method 3: Use PowerManager reflection to go to sleep
            try {
                // A null PowerManager skips this step without throwing.
                PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    // goToSleep is looked up by name at run time; if it is absent or the call is
                    // refused, getMethod or invoke throws and the catch below hands over to the
                    // broadcasts.
                    Method goToSleep = pm.getClass().getMethod("goToSleep", long.class);
                    goToSleep.invoke(pm, SystemClock.uptimeMillis());
                    Log.d(TAG, "Sleep triggered via PowerManager.goToSleep");
                    call.resolve();
                    return;
                }
            } catch (Exception e) {
                Log.w(TAG, "PowerManager.goToSleep failed: " + e.getMessage());
            }

            // Method 4: Amazon-specific intent for sleep
            try {
                // From here on no step checks whether it worked: the Amazon broadcast, the
                // screen-off broadcast and the home launch are all attempted in turn.
                Intent amazonSleep = new Intent("com.amazon.tv.SLEEP");
                getContext().sendBroadcast(amazonSleep);
                Log.d(TAG, "Amazon sleep intent broadcast sent");
            } catch (Exception e) {
                Log.w(TAG, "Amazon sleep intent failed: " + e.getMessage());
            }

            // Method 5: Standard Android screen-off broadcast
            try {
                Intent sleepIntent = new Intent("android.intent.action.SCREEN_OFF");
                getContext().sendBroadcast(sleepIntent);
                Log.d(TAG, "Screen off broadcast sent");
            } catch (Exception e) {
                Log.w(TAG, "Screen off broadcast failed: " + e.getMessage());
            }

            // Method 6: Navigate to home screen as fallback
            try {
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(homeIntent);
                Log.d(TAG, "Navigated to home screen as fallback");
            } catch (Exception e) {
                Log.w(TAG, "Home navigation failed: " + e.getMessage());
            }

            // Resolves whether or not steps 4 to 6 took effect, so the JavaScript caller cannot
            // tell them apart from a real sleep.
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "Sleep failed: " + e.getMessage());
            call.reject("Failed to put device to sleep: " + e.getMessage());
        }
    }

    @PluginMethod
    public void turnOffTv(PluginCall call) {
        try {
            // Method 1: Use shell to send CEC standby command
            boolean success = executeShellCommand("cmd hdmi_control cec_send 0f:36");
            // Only a zero exit status from the CEC command ends the call early.
            if (success) {
                Log.d(TAG, "CEC standby command sent via hdmi_control");
                call.resolve();
                return;
            }

            // Method 2: Broadcast an HDMI OSD message
            success = executeShellCommand("am broadcast -a android.hardware.hdmi.action.OSD_MESSAGE --ei osd_message_type 1");
            // This result only affects logging; the power key below is sent either way, and its
            // own result is ignored before resolving.
            if (success) {
                Log.d(TAG, "CEC broadcast sent");
            }

            // Method 3: Send power key as fallback
            executeShellCommand("input keyevent 26");
            Log.d(TAG, "Power key event sent as CEC fallback");

            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "Turn off TV failed: " + e.getMessage());
            call.reject("Failed to turn off TV: " + e.getMessage());
        }
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        // Reports true without probing shell access, CEC or PowerManager.
        JSObject result = new JSObject();
        result.put("available", true);
        call.resolve(result);
    }

    /**
     * Runs one command in a fresh sh process and returns true only on exit status 0; any exception
     * yields false instead of propagating, letting callers fall through to their next method.
     */
    private boolean executeShellCommand(String command) {
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("sh");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            // The trailing exit makes sh quit after the command and return that command's status,
            // so waitFor can return.
            os.writeBytes("exit\n");
            os.flush();
            
            // Wait for process to complete and check exit code
            process.waitFor();
            // Read after waitFor, so the process has ended and exitValue does not throw.
            int exitValue = process.exitValue();
            Log.d(TAG, "Shell command '" + command + "' exit code: " + exitValue);
            
            return exitValue == 0;
        } catch (Exception e) {
            Log.w(TAG, "Shell command failed: " + command + " - " + e.getMessage());
            return false;
        } finally {
            // Runs on every path, and errors while closing are swallowed so the boolean result
            // stands.
            try {
                if (os != null) os.close();
                if (process != null) process.destroy();
            } catch (Exception ignored) {}
        }
    }
}
