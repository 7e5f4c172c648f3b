/*
 * Bridges Cordova JavaScript calls to a mobile-credential SDK that is reached through arcBlue().
 * execute dispatches each action string to a private handler, which calls the SDK and replies on
 * that call's own callback context. Some handlers run their SDK query on Cordova's thread pool.
 * The initP action stores its callback context in a field and keeps it open. Events the SDK
 * delivers through the two listener interfaces are turned into JSON and pushed through that stored
 * context on the UI thread. onResume registers this plugin as the SDK's listener, and on API 23
 * and up init checks runtime permissions before the SDK is activated.
 */
package uk.d2.arcbluemobile;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.stidmobileid.developmentkit.ArcBlue;
import com.stidmobileid.developmentkit.OnAuthenticationEvent;
import com.stidmobileid.developmentkit.OnVcardOnlineEvent;
import com.stidmobileid.developmentkit.Thresholds;
import com.stidmobileid.developmentkit.Vcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ARCBlueMobilePlugin extends CordovaPlugin implements OnVcardOnlineEvent, OnAuthenticationEvent {
    /**
     * Request code passed to cordova.requestPermissions; onRequestPermissionResult ignores any
     * answer that carries a different code.
     */
    public static final int PERMISSIONS_REQUEST = 50;

    /**
     * Holds the context of the initP call and stays null until init runs. sendEvent and the
     * JSONException paths of every send* method reply through it, never through a per-call
     * context.
     */
    CallbackContext callbackContext; // for sending events over to JS
    public ARCBlueMobilePlugin() {
        Log.v("ARCBlueMobilePlugin", "c'tor...");
    }

    /**
     * Used only for logging. A ", " follows every entry, the last one included, so two cards give
     * "A, B, " and an empty list gives "".
     */
    private String vcardsToString(List<Vcard> list) {
        StringBuilder sb = new StringBuilder();

        for (Vcard vcard : list) {
            sb.append(describeVcard(vcard));
            sb.append(", ");
        }

        return sb.toString();
    }

    /**
     * Replies OK as soon as the SDK call returns, without waiting for any outcome of activation.
     */
    private void activate(CallbackContext callbackContext, JSONArray args) {
        Log.d("ARCBlueMobilePlugin", "activate...");
        arcBlue().activate();

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void authenticate(CallbackContext callbackContext, JSONArray args)
    {
        Log.d("ARCBlueMobilePlugin", "authenticate...");

        // Argument 0 is matched against each card's data string, and argument 1 is the mode.
        // optString gives "" and optInt gives 0 when an argument is missing. When no card matches,
        // nothing is authenticated but the reply is still OK.
        Vcard vcard = findVcardByData(args.optString(0));
        if(vcard != null) {
            arcBlue().authenticate(Collections.singletonList(vcard), args.optInt(1));
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Download guard. downloadVcard sets it and onVcardDownloadEnd clears it, so only one SDK
     * download is started until the SDK reports the end.
     */
    public Boolean vCardDownloading = false;

    /**
     * Shared by clickLeft (mode 0) and clickRight (mode 1). A data string that matches no card
     * connects nothing, and the caller still replies OK.
     */
    private void connectRemote(String dataOnly, byte mode) {
        Vcard vcard = findVcardByData(dataOnly);
        if(vcard != null) {
            arcBlue().connectDeviceForRemote(vcard, mode);
        }
    }

    private void clickLeft(CallbackContext callbackContext, JSONArray args)
    {
        Log.d("ARCBlueMobilePlugin", "clickLeft...");
        String dataOnly = args.optString(0);
        connectRemote(dataOnly, (byte) 0);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void clickRight(CallbackContext callbackContext, JSONArray args)
    {
        Log.d("ARCBlueMobilePlugin", "clickRight...");
        String dataOnly = args.optString(0);
        connectRemote(dataOnly, (byte) 1);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void downloadVcard(CallbackContext callbackContext, JSONArray args)
    {
        Log.d("ARCBlueMobilePlugin", "downloadVcard...");
        String vcardData = args.optString(0);
        String vcardPin = args.optString(1);

        // A second request while a download is under way is dropped silently but still answered
        // OK, so JS cannot tell from the reply whether a download started.
        if(vCardDownloading == false) {
            arcBlue().downloadVcard(vcardData, vcardPin, 0);
            vCardDownloading = true;
        }

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Builds one line such as "Id: 3, ConfName: X, SiteCode: ..., UUID: ..." by string
     * concatenation, so any getter that returns null prints as "null".
     */
    private String describeVcard(Vcard vcard)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Id: " + vcard.getId());
        sb.append(", ConfName: " + vcard.getConfName());
        sb.append(", SiteCode: " + vcard.getSiteCode());
        sb.append(", Type: " + vcard.getType());
        sb.append(", Status: " + vcard.getStatus());
        sb.append(", UUID: " + vcard.getUUID());
        return sb.toString();
    }



    private void getTaptapSensitivityLevel(CallbackContext callbackContext, JSONArray args)
    {
        Log.d("ARCBlueMobilePlugin", "etTaptapSensitivityLevel is called...");
        // The SDK read runs on Cordova's thread pool, off the thread that called execute. Inside
        // the Runnable, callbackContext is this method's parameter, which shadows the field, so
        // the reply goes to this call and not to the event channel.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                int taptapSensitivityLevelResult = arcBlue().getTaptapSensitivityLevel();
                try {
                    JSONObject response = new JSONObject();
                    response.put("level", taptapSensitivityLevelResult);

                    Log.d("ARCBlueMobilePlugin", "CDV_RET_LEVEL: " + taptapSensitivityLevelResult);

                    PluginResult result = new PluginResult(PluginResult.Status.OK, response);
                    callbackContext.sendPluginResult(result);

                } catch (JSONException e) {
                    Log.e("ARCBlueMobilePlugin", e.toString());

                    PluginResult error = new PluginResult(PluginResult.Status.ERROR, "Error sending result");
                    callbackContext.sendPluginResult(error);
                }
            }
        });
    }



    private void getThresholds(CallbackContext callbackContext, JSONArray args)
    {
        Log.d("ARCBlueMobilePlugin", "getThresholds... ");

        // Unlike the other getters, this one queries the SDK on the calling thread.
        Thresholds thresholds = arcBlue().getThresholds();

        if(thresholds == null)
        {
            Log.d("ARCBlueMobilePlugin", "getThresholds are null... ");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error sending result"));
            return;
        }

        // The thresholds are stored under "thresholds" as a JSON string, not a nested object, so
        // JS has to parse that value a second time.
        String thresholdsJSON = JsonUtils.thresholdsToJsonStr(thresholds);

        Log.d("ARCBlueMobilePlugin", "CDV_RET_THRESHOLDS: " + thresholdsJSON);

        try {
            JSONObject response = new JSONObject();
            response.put("thresholds", thresholdsJSON);

            Log.d("ARCBlueMobilePlugin", "CDV_RET_THRESHOLDS: " + thresholdsJSON);

            PluginResult result = new PluginResult(PluginResult.Status.OK, response);
            callbackContext.sendPluginResult(result);
        }
        catch (JSONException e) {
            Log.e("ARCBlueMobilePlugin", e.toString());

            PluginResult error = new PluginResult(PluginResult.Status.ERROR, "Error sending result");
            callbackContext.sendPluginResult(error);
        }
    }

    private void init(CallbackContext callbackContext, JSONArray args)
    {
        Log.d("ARCBlueMobilePlugin", "init...");

        // Below API 23, init neither asks for permissions nor activates the SDK; only the activate
        // action does so there.
        if (Build.VERSION.SDK_INT >= 23)
            getPermissions();

        // save the initial callbackcontext for events that will be sent through this over to JS
        this.callbackContext = callbackContext;

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
        // Keeping the callback open lets later results sent with keepCallback reach the same JS
        // success callback instead of being discarded after this first OK.
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }



    /**
     * Linear search over the SDK's current list that returns the first card whose data string
     * equals the argument. A null list or no match returns null, and callers then skip the SDK
     * call.
     */
    private Vcard findVcardByData(String dataOnly) {
        List<Vcard> vcards = arcBlue().getVcardList();
        if(vcards == null)
            return null;

        for(Vcard vcard : vcards)
        {
            if(vcard.getDataBytesOnly().equals(dataOnly))
                return vcard;
        }

        return null;
    }

    private void getVcardList(CallbackContext callbackContext, JSONArray args)
    {
        Log.d("ARCBlueMobilePlugin", "getVCardList is called...");
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // forceRunRevoke is called first and the list is read after it returns, both on
                // the pool thread.
                arcBlue().forceRunRevoke();
                List<Vcard> vcardList = arcBlue().getVcardList();

                if(vcardList == null)
                {
                    Log.d("ARCBlueMobilePlugin", "List is  null...");
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error sending result"));
                    return;
                }

                // As with thresholds, "vCardList" here holds a JSON string, whereas
                // sendAuthDetectedEvent puts a parsed JSONArray under the same key.
                String vcardListJson = JsonUtils.vcardLisToJsonStr(vcardList);

                try {
                    JSONObject response = new JSONObject();
                    response.put("vCardList", vcardListJson);

                    Log.d("ARCBlueMobilePlugin", "CDV_RET_VCARDLIST: " + vcardListJson);

                    PluginResult result = new PluginResult(PluginResult.Status.OK, response);
                    callbackContext.sendPluginResult(result);

                } catch (JSONException e) {
                    Log.e("ARCBlueMobilePlugin", e.toString());

                    PluginResult error = new PluginResult(PluginResult.Status.ERROR, "Error sending result");
                    callbackContext.sendPluginResult(error);
                }
            }
        });
    }




    /**
     * The SDK instance is looked up again on every call, passing Cordova's current activity; every
     * handler and listener method goes through here.
     */
    private ArcBlue arcBlue() {
        return ArcBlue.getInstance(cordova.getActivity());
    }

    private void isNfcEnabled(CallbackContext callbackContext, JSONArray args)
    {
        Log.d("ARCBlueMobilePlugin", "isNfcEnabled is called...");
        // Same pattern as getTaptapSensitivityLevel: the pool thread queries the SDK and replies
        // {"isEnabled": true|false} on this call's context.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                boolean isEnabled = arcBlue().isNfcEnabled();

                try {
                    JSONObject response = new JSONObject();
                    response.put("isEnabled", isEnabled);

                    Log.d("ARCBlueMobilePlugin", "CDV_RET_ISENABLED: " + isEnabled);

                    PluginResult result = new PluginResult(PluginResult.Status.OK, response);
                    callbackContext.sendPluginResult(result);

                } catch (JSONException e) {
                    Log.e("ARCBlueMobilePlugin", e.toString());

                    PluginResult error = new PluginResult(PluginResult.Status.ERROR, "Error sending isNfcEnabled result");
                    callbackContext.sendPluginResult(error);
                }
            }
        });
    }


    private void isTaptapEnabled(CallbackContext callbackContext, JSONArray args)
    {
        Log.d("ARCBlueMobilePlugin", "isTaptapEnabled is called...");
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // Differs from isNfcEnabled only in the SDK query and the error message.
                boolean isEnabled = arcBlue().isTaptapEnabled();

                try {
                    JSONObject response = new JSONObject();
                    response.put("isEnabled", isEnabled);

                    Log.d("ARCBlueMobilePlugin", "CDV_RET_ISENABLED: " + isEnabled);

                    PluginResult result = new PluginResult(PluginResult.Status.OK, response);
                    callbackContext.sendPluginResult(result);

                } catch (JSONException e) {
                    Log.e("ARCBlueMobilePlugin", e.toString());

                    PluginResult error = new PluginResult(PluginResult.Status.ERROR, "Error sending isTaptapEnabled result");
                    callbackContext.sendPluginResult(error);
                }
            }
        });
    }


    private void setTaptapSensitivityLevel(CallbackContext callbackContext, JSONArray args)
    {
        Log.d("ARCBlueMobilePlugin", "setTaptapSensitivityLevel...");

        // optInt yields 0 for a missing or non-numeric argument, and the value is passed to the
        // SDK without a range check.
        int level = args.optInt(0);

        arcBlue().setTaptapSensitivityLevel(level);

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
        callbackContext.sendPluginResult(pluginResult);
    }


    private void setThresholds(CallbackContext callbackContext, JSONArray args)
    {
        String thresholdsStr = args.optString(0);

        // A null result from jsonStrToThresholds is the only failure checked here. In that case
        // the SDK settings stay untouched and JS gets an ERROR.
        Thresholds thresholds = JsonUtils.jsonStrToThresholds(thresholdsStr);

        if(thresholds == null)
        {
            Log.d("ARCBlueMobilePlugin", "failed to deserialize threshold...");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Failed to deserialize threshold..."));
            return;
        }

        arcBlue().setThresholds(thresholds);

        Log.d("ARCBlueMobilePlugin", "setThresholds, returning...");

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }


    /**
     * Starting and stopping a scan reply OK straight after the SDK call returns.
     */
    private void startScan(CallbackContext callbackContext, JSONArray args)
    {
        Log.d("ARCBlueMobilePlugin", "startScan...");
        arcBlue().startScan();

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    private void stopScan(CallbackContext callbackContext, JSONArray args)
    {
        Log.d("ARCBlueMobilePlugin", "stopScan...");
        arcBlue().stopScan();

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    private void transferCards(CallbackContext callbackContext, JSONArray args)
    {
        Log.d("ARCBlueMobilePlugin", "transfer cards...");

        // transfer all cards
        List<Vcard> vcardList = arcBlue().getTransferableCardList();
        arcBlue().initiateCardsTransfer(vcardList);

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    /**
     * Like the taptap switches below, this takes no arguments and replies OK once the SDK call
     * returns.
     */
    private void turnNfcFeatureOn(CallbackContext callbackContext, JSONArray args)
    {
        Log.d("ARCBlueMobilePlugin", "turnNfcFeatureOn...");
        arcBlue().turnNfcFeatureOn();

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    private void turnTaptapOff(CallbackContext callbackContext, JSONArray args)
    {
        Log.d("ARCBlueMobilePlugin", "turnTaptapOff...");
        arcBlue().turnTaptapOff();

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    private void turnTaptapOn(CallbackContext callbackContext, JSONArray args)
    {
        Log.d("ARCBlueMobilePlugin", "turnTaptapOn...");
        arcBlue().turnTaptapOn();

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        Log.d("ARCBlueMobilePlugin", "execute received: " + action);

        // JS calls init under the name "initP"; it should come before any action that can lead to
        // SDK events, so that the event channel exists.
        if("initP".equals(action)) {
            Log.d("ARCBlueMobilePlugin", "init called...");
            init(callbackContext, args);
            return true;
        }
        else if("activate".equals(action)) {
            Log.d("ARCBlueMobilePlugin", "activate called...");
            activate(callbackContext, args);
            return true;
        }
        else if("getVcardList".equals(action)) {
            Log.d("ARCBlueMobilePlugin", "getVCardList called...");
            getVcardList(callbackContext, args);
            return true;
        }
        else if("getThresholds".equals(action)) {
            Log.d("ARCBlueMobilePlugin", "getThresholds called...");
            getThresholds(callbackContext, args);
            return true;
        }
        else if("setThresholds".equals(action)) {
            Log.d("ARCBlueMobilePlugin", "setThresholds called...");
            setThresholds(callbackContext, args);
            return true;
        }
        else if("startScan".equals(action)) {
            Log.d("ARCBlueMobilePlugin", "startScan called...");
            startScan(callbackContext, args);
            return true;
        }
        else if("stopScan".equals(action)) {
            Log.d("ARCBlueMobilePlugin", "stopScan called...");
            stopScan(callbackContext, args);
            return true;
        }
        else if("clickLeft".equals(action)) {
            Log.d("ARCBlueMobilePlugin", "clickLeft called...");
            clickLeft(callbackContext, args);
            return true;
        }
        else if("clickRight".equals(action)) {
            Log.d("ARCBlueMobilePlugin", "clickRight called...");
            clickRight(callbackContext, args);
            return true;
        }

        else if("authenticate".equals(action)) {
            Log.d("ARCBlueMobilePlugin", "authenticate called...");
            authenticate(callbackContext, args);
            return true;
        }

        else if("downloadVcard".equals(action)) {
            Log.d("ARCBlueMobilePlugin", "downloadVcard called...");
            downloadVcard(callbackContext, args);
            return true;
        }

        else if("setTaptapSensitivityLevel".equals(action)) {
            Log.d("ARCBlueMobilePlugin", "setTaptapSensitivityLevelcalled...");
            setTaptapSensitivityLevel(callbackContext, args);
            return true;
        }

        else if("turnTaptapOn".equals(action)) {
            Log.d("ARCBlueMobilePlugin", "turnTaptapOn...");
            turnTaptapOn(callbackContext, args);
            return true;
        }
        else if("turnTaptapOff".equals(action)) {
            Log.d("ARCBlueMobilePlugin", "turnTaptapOff...");
            turnTaptapOff(callbackContext, args);
            return true;
        }
        else if("turnNfcFeatureOn".equals(action)) {
            Log.d("ARCBlueMobilePlugin", "turnNfcFeatureOn...");
            turnNfcFeatureOn(callbackContext, args);
            return true;
        }

        else if("getTaptapSensitivityLevel".equals(action)) {
            Log.d("ARCBlueMobilePlugin", "setTaptapSensitivityLevel...");
            getTaptapSensitivityLevel(callbackContext, args);
            return true;
        }
        else if("isTaptapEnabled".equals(action)) {
            Log.d("ARCBlueMobilePlugin", "isTaptapEnabled...");
            isTaptapEnabled(callbackContext, args);
            return true;
        }

        else if("isNfcEnabled".equals(action)) {
            Log.d("ARCBlueMobilePlugin", "isNfcEnabled...");
            isNfcEnabled(callbackContext, args);
            return true;
        }

        else if("transferCards".equals(action)) {
            transferCards(callbackContext, args);
            return true;
        }

        return true;
    }

    /**
     * Reached from getPermissions when all listed permissions are already granted, and from
     * onRequestPermissionResult once the user grants them.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void getArcBlueOnPermissionGranted()
    {
        arcBlue().activate();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void getPermissions()
    {
        // From Android 11 on, the system ignores a request that asks for background location together
        // with other permissions, so there it is neither checked nor requested here.
        boolean backgroundWithOthers = Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
        // If any one of the permissions is missing, all of them are requested together. That branch
        // does not activate the SDK; onRequestPermissionResult does once the user grants them.
        if (ContextCompat.checkSelfPermission(this.cordova.getActivity(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this.cordova.getActivity(), Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this.cordova.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || (backgroundWithOthers && ContextCompat.checkSelfPermission(this.cordova.getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                || ContextCompat.checkSelfPermission(this.cordova.getActivity(), Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {

            List<String> permissions = new ArrayList<>(Arrays.asList(
                    Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.WAKE_LOCK
            ));
            if (!backgroundWithOthers)
                permissions.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            // Through Cordova, so that the user's answer comes back to onRequestPermissionResult.
            cordova.requestPermissions(this, PERMISSIONS_REQUEST, permissions.toArray(new String[0]));
            return;
        }else {
            // All permissions are already granted, so the SDK is activated at once, inside the
            // init call.
            getArcBlueOnPermissionGranted();
        }
    }

    /**
     * The user's answer to the request made in getPermissions. The SDK is activated only when every
     * permission asked for was granted; a cancelled request gives no results.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSIONS_REQUEST || grantResults.length == 0)
            return;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED)
                return;
        }
        getArcBlueOnPermissionGranted();
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Only delegates. The SDK listeners are set in onResume, not here.
        super.initialize(cordova, webView);
    }

    // methods from OnVcardOnlineEvent --------------------------------------

    @Override
    public void onVcardDownloadStart() {
        // Forwards the start of a download to JS as {"event": "onVcardDownloadStart"} through the
        // stored event channel.
        Log.d("ARCBlueMobilePlugin", "onVcardDownloadStart....");

        // send event over to JS
        sendSimpleEvent("onVcardDownloadStart");
        return;
    }

    @Override
    public void onVcardDownloadEnd(int statusCode) {
        Log.d("ARCBlueMobilePlugin", "onVcardDownloadEnd....");

        // Cleared whatever the status code is, so a failed download also lets the next
        // downloadVcard call start a new one.
        vCardDownloading = false;

        // send event over to JS
        sendDownloadEndEvent("onVcardDownloadEnd", statusCode);
        return;
    }

    @Override
    public void onVcardsRevoked() {
        Log.d("ARCBlueMobilePlugin", "onVcardsRevoked....");

        // send event over to JS
        sendSimpleEvent("onVcardsRevoked");
        return;
    }

    @Override
    public void onUUIDReceived(int status, String id, String uuid) {
        // UUID results are only logged; nothing is sent to JS.
        Log.d("ARCBlueMobilePlugin", "onUUIDReceived....");
        return;
    }

    // methods from OnAuthenticationEvent --------------------------------------

    @Override
    public void onAuthenticationCompleted(String cardConfigurationName, int rssi, int statusCode) {
        Log.d("ARCBlueMobilePlugin", "onAuthenticationCompleted....");

        // send event over to JS
        sendAuthCompletedEvent("onAuthenticationCompleted", cardConfigurationName, rssi, statusCode);
        return;
    }

    @Override
    public void onAuthenticationEventDetected(List<Vcard> vcardList, int mode) {
        // vcardsToString is used here only to build the log text.
        Log.d("ARCBlueMobilePlugin", "onAuthenticationEventDetected...." + "mode: " + mode + ", vcard list: " + vcardsToString(vcardList));

        // Authentication is requested for every detected card, in the mode reported, before JS is
        // told. JS learns of the detection only after the request has been issued.
        arcBlue().authenticate(vcardList, mode);

        // send event over to JS
        Log.d("ARCBlueMobilePlugin", "sending onAuthenticationEventDetected to JS...");
        sendAuthDetectedEvent("onAuthenticationEventDetected", vcardList, mode);

        return;
    }


    @Override
    public void onPause(boolean multitasking) {
        Log.d("ARCBlueMobilePlugin", "onPause...");

        super.onPause(multitasking);
    }

    @Override
    public void onResume(boolean multitasking) {
        Log.d("ARCBlueMobilePlugin", "onResume...");

        // Listeners are registered again on every resume, after the superclass call, with this
        // plugin as both the download and the authentication listener.
        super.onResume(multitasking);

        arcBlue().setOnVcardDownloadedListener(this);
        arcBlue().setOnAuthenticationEventListener(this);
    }



    // sending events over to JS --------------

    void sendSimpleEvent(String eventName) {
        // On a JSONException, an ERROR result is sent through the stored context with keepCallback
        // set, so the channel stays open for later events.
        try {
            JSONObject json = new JSONObject();
            json.put("event", eventName);
            sendEvent(json);
        }
        catch (JSONException e) {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Failed to send event...");
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
    }

    void sendDownloadEndEvent(String eventName, int statusCode) {
        // Same error handling as sendSimpleEvent; the event also carries the SDK's download status
        // code.
        try {

            JSONObject json = new JSONObject();
            json.put("event", eventName);
            json.put("statusCode", statusCode);
            sendEvent(json);
        }
        catch (JSONException e) {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Failed to send onVcardDownloadEnd...");
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
    }


    void sendAuthCompletedEvent(String eventName, String cardConfigurationName, int rssi, int statusCode) {
        // Builds {"event", "cardConfigurationName", "rssi", "statusCode"}; a failure falls back to
        // an ERROR on the open channel.
        try {

            JSONObject json = new JSONObject();
            json.put("event", eventName);
            json.put("cardConfigurationName", cardConfigurationName);
            json.put("rssi", rssi);
            json.put("statusCode", statusCode);
            sendEvent(json);
        }
        catch (JSONException e) {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Failed to send authCompleted...");
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
    }


    void sendAuthDetectedEvent(String eventName, List<Vcard> vcardsList, int mode) {
        Log.d("ARCBlueMobilePlugin", "sendEvent, vcardlist...");
        try {
            // The list is turned into a string by JsonUtils and parsed back into a JSONArray, so
            // this event carries a real array. A parse failure lands in the catch below.
            String vCardListJsonStr = JsonUtils.vcardLisToJsonStr(vcardsList);
            JSONArray vcardJSON = new JSONArray(vCardListJsonStr);

            JSONObject json = new JSONObject();
            json.put("event", eventName);
            json.put("vCardList", vcardJSON);
            json.put("mode", mode);
            sendEvent(json);
        }
        catch (JSONException e) {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Failed to send authDetected...");
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
    }


    // send the event over to the callback associated with this event
    void sendEvent(final JSONObject json) {
        Log.d("ARCBlueMobilePlugin", "sendEvent, json...");
        final Activity activity = cordova.getActivity();

        // The send is posted to the UI thread and happens after this method returns, so the JSON
        // object passed in must not be changed afterwards.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("ARCBlueMobilePlugin", "sendEvent, json on UI thread...");
                // Each event is a success result carrying the JSON object, so JS tells events
                // apart by the "event" field.
                PluginResult result = new PluginResult(PluginResult.Status.OK, json);
                result.setKeepCallback(true);

                // this context is the callback that is associated with getting the events over to JS
                // this is done so that the same callback continues to get events
                callbackContext.sendPluginResult(result);
            }
        });
    }



}
