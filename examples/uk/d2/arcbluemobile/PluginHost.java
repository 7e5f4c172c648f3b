package uk.d2.arcbluemobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Does Cordova's part for ARCBlueMobilePlugin, under Robolectric: an Activity, a CordovaInterfaceImpl
 * over it, the plugin initialised and resumed, then execute with a CallbackContext that prints and
 * keeps each PluginResult it is sent.
 */
public class PluginHost {
    /** What initP asks for on this Android version: from Android 11 on, all but background location. */
    static final String[] PERMISSIONS = {
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WAKE_LOCK
    };
    /** How long the worker threads get after each call to send results and events. */
    static final int SETTLE_STEPS = 12;
    static final long SETTLE_STEP_MS = 50;

    /** A PluginResult and the action whose CallbackContext it was sent to. */
    public static class Answer {
        public final String action;
        public final PluginResult result;

        Answer(String action, PluginResult result) {
            this.action = action;
            this.result = result;
        }

        public String status() {
            return PluginResult.Status.values()[result.getStatus()].name();
        }

        @Override
        public String toString() {
            return action + " -> " + status() + " " + result.getMessage() + (result.getKeepCallback() ? " (keep callback)" : "");
        }
    }

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /** Where a CordovaActivity hands the user's answer to a permission request (onRequestPermissionResult). */
    public final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    public final ARCBlueMobilePlugin plugin = new ARCBlueMobilePlugin();
    public final List<Answer> answers = Collections.synchronizedList(new ArrayList<>());

    /** grantPermissions stands for the user granting the permissions in the dialog. */
    public PluginHost(boolean grantPermissions) {
        if (grantPermissions) shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        plugin.privateInitialize("ARCBlueMobile", cordova, null, new CordovaPreferences());
        plugin.onResume(false);
    }

    public void execute(String action, JSONArray args) throws JSONException {
        plugin.execute(action, args, new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                Answer answer = new Answer(action, result);
                System.out.println(answer);
                answers.add(answer);
            }
        });
    }

    /** Lets the worker threads run and the main looper deliver what they posted to it. */
    public void settle() {
        for (int step = 0; step < SETTLE_STEPS; step++) {
            try {
                Thread.sleep(SETTLE_STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
