/*
 * Runs ARCBlueMobilePlugin through PluginHost as Cordova would. Each call executes an action with
 * its JSON arguments and then settles, so results and events sent from worker threads are in
 * host.answers before the assertions. Answers are looked up by action. Events are the JSON
 * messages sent through the kept initP callback, picked out by their event name. Most tests start
 * with permissions granted and initP called, then work with a downloaded card.
 */
package uk.d2.arcbluemobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.stidmobileid.developmentkit.ArcBlue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Every action and SDK event, through execute as Cordova calls it. */
@RunWith(RobolectricTestRunner.class)
public class ARCBlueMobilePluginTest {
    /**
     * The card id passed to downloadVcard, expected back as the card's dataBytesOnly.
     */
    private static final String CARD = "04A1B2C3D4";

    private PluginHost host;

    private void started() throws JSONException {
        host = new PluginHost(true);
        call("initP");
    }

    private void call(String action, Object... args) throws JSONException {
        host.execute(action, new JSONArray(args));
        host.settle();
    }

    private PluginHost.Answer last(String action) {
        // Ends as the latest answer for the action, or null if there is none.
        PluginHost.Answer found = null;
        // The list is copied first because worker threads may still be adding to it.
        for (PluginHost.Answer answer : new ArrayList<>(host.answers)) {
            if (answer.action.equals(action)) found = answer;
        }
        return found;
    }

    private JSONObject message(String action) throws JSONException {
        return new JSONObject(last(action).result.getMessage());
    }

    /** The events sent through the initP callback, by name. */
    private List<JSONObject> events(String name) throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        for (PluginHost.Answer answer : new ArrayList<>(host.answers)) {
            // Only initP answers whose message starts with "{" are read as events, and each of
            // them must keep the callback.
            if (!answer.action.equals("initP") || !answer.result.getMessage().startsWith("{")) continue;
            JSONObject event = new JSONObject(answer.result.getMessage());
            assertTrue(answer.result.getKeepCallback());
            if (event.getString("event").equals(name)) events.add(event);
        }
        return events;
    }

    private void downloadCard() throws JSONException {
        call("downloadVcard", CARD, "1234");
    }

    @Test
    public void initWithPermissionsKeepsTheCallbackAndActivates() throws JSONException {
        started();
        assertEquals("OK", last("initP").status());
        assertTrue(last("initP").result.getKeepCallback());
        call("getThresholds");
        // With no thresholds set, badgeRssi reads -60.
        assertEquals(-60, new JSONObject(message("getThresholds").getString("thresholds")).getInt("badgeRssi"));
    }

    @Test
    public void initWithoutPermissionsRequestsThemAndActivateDoesIt() throws JSONException {
        host = new PluginHost(false);
        call("initP");
        // Without permissions, initP requests exactly PluginHost.PERMISSIONS and the SDK has no
        // thresholds yet, so getThresholds answers ERROR until activate is called.
        assertArrayEquals(PluginHost.PERMISSIONS, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        assertNull(ArcBlue.getInstance(host.activity).getThresholds());
        call("getThresholds");
        assertEquals("ERROR", last("getThresholds").status());

        call("activate");
        call("getThresholds");
        assertEquals("OK", last("getThresholds").status());
    }

    @Test
    public void grantingTheRequestedPermissionsActivates() throws JSONException {
        host = new PluginHost(false);
        call("initP");
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        shadowOf(host.activity.getApplication()).grantPermissions(request.requestedPermissions);
        // An int array of zeros reports every permission as PERMISSION_GRANTED, passed on the way
        // a CordovaActivity passes the user's answer.
        host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        call("getThresholds");
        assertEquals("OK", last("getThresholds").status());
    }

    @Test
    public void thresholdsAreSetAndABadStringAppliesNothing() throws JSONException {
        started();
        call("setThresholds", "{\"badgeRssi\":-65,\"remoteRssi\":-85,\"taptapRssi\":-45}");
        assertEquals("OK", last("setThresholds").status());
        call("setThresholds", "not thresholds");
        // The bad string answers ERROR and applies nothing, so remoteRssi stays at the -85 from
        // the first call.
        assertEquals("ERROR", last("setThresholds").status());
        call("getThresholds");
        assertEquals(-85, new JSONObject(message("getThresholds").getString("thresholds")).getInt("remoteRssi"));
    }

    @Test
    public void downloadRaisesEventsAndOnlyOneRunsAtATime() throws JSONException {
        started();
        // Both downloads are executed before settling, so the second arrives while the first runs.
        // Only one start event is raised, and the first end event has status 0.
        host.execute("downloadVcard", new JSONArray().put(CARD).put("1234"));
        host.execute("downloadVcard", new JSONArray().put("05A1B2C3D4").put("1234"));
        host.settle();
        assertEquals(1, events("onVcardDownloadStart").size());
        assertEquals(0, events("onVcardDownloadEnd").get(0).getInt("statusCode"));

        // An empty card id ends with status 1, and the card list still holds only CARD.
        call("downloadVcard", "", "1234");
        assertEquals(1, events("onVcardDownloadEnd").get(1).getInt("statusCode"));
        call("getVcardList");
        JSONArray cards = new JSONArray(message("getVcardList").getString("vCardList"));
        assertEquals(1, cards.length());
        assertEquals(CARD, cards.getJSONObject(0).getString("dataBytesOnly"));
    }

    @Test
    public void settingsAreKeptAndReadBack() throws JSONException {
        started();
        call("setTaptapSensitivityLevel", 4);
        call("getTaptapSensitivityLevel");
        assertEquals(4, message("getTaptapSensitivityLevel").getInt("level"));
        call("turnTaptapOn");
        call("isTaptapEnabled");
        assertTrue(message("isTaptapEnabled").getBoolean("isEnabled"));
        call("turnTaptapOff");
        call("isTaptapEnabled");
        assertEquals(false, message("isTaptapEnabled").getBoolean("isEnabled"));
        call("turnNfcFeatureOn");
        call("isNfcEnabled");
        assertTrue(message("isNfcEnabled").getBoolean("isEnabled"));
    }

    @Test
    public void readerDetectedWhileScanningIsAuthenticated() throws JSONException {
        started();
        downloadCard();
        // Stopping the scan before settling leaves no time for a reader to be detected, so no
        // event is raised.
        host.execute("startScan", new JSONArray());
        host.execute("stopScan", new JSONArray());
        host.settle();
        assertEquals(0, events("onAuthenticationEventDetected").size());

        call("startScan");
        JSONObject detected = events("onAuthenticationEventDetected").get(0);
        assertEquals(CARD, detected.getJSONArray("vCardList").getJSONObject(0).getString("dataBytesOnly"));
        // A scan given time to settle detects a reader and reports the downloaded card, then
        // completes authentication with the card's configuration name.
        assertEquals("Card 1", events("onAuthenticationCompleted").get(0).getString("cardConfigurationName"));
    }

    @Test
    public void remoteAndAuthenticateCompleteForTheMatchingCardOnly() throws JSONException {
        started();
        downloadCard();
        call("clickLeft", CARD);
        call("clickRight", CARD);
        call("authenticate", CARD, 2);
        call("authenticate", "FFFFFFFFFF", 2);
        call("clickLeft", "FFFFFFFFFF");
        assertEquals("OK", last("authenticate").status());
        assertEquals("OK", last("clickLeft").status());
        // clickLeft, clickRight and authenticate with CARD each give one completion; the calls
        // with an unknown card still answer OK but give none.
        assertEquals(3, events("onAuthenticationCompleted").size());
    }

    @Test
    public void transferredCardsAreRevoked() throws JSONException {
        started();
        downloadCard();
        call("transferCards");
        call("getVcardList");
        // After transferCards the list is empty and one revocation event has been raised.
        assertEquals("[]", message("getVcardList").getString("vCardList"));
        assertEquals(1, events("onVcardsRevoked").size());
    }
}
