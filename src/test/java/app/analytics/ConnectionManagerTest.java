/*
 * Runs ConnectionManager against the inherited server: tag batching in each tags mode, offline
 * storage and replay of tracker events, the 901 answer that stops sending, beacon routing,
 * certificate pinning, error filtering, push parsing and session statistics. Helpers rewrite
 * settings and rerun the application's onCreate so initialization picks them up. They wait by
 * idling the main looper between short sleeps.
 */
package app.analytics;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;

import com.loopj.android.http.TextHttpResponseHandler;
import com.mellara.cabs2.AppTestCase;
import com.mellara.cabs2.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.beacon.IbeaconRegion;
import app.messaging.PushMessage;
import app.notification.AppSettings;
import app.notification.LifecycleMonitor;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.util.EntityUtils;
import com.google.android.gms.location.DeviceLocation;
import push.PushManager;

public class ConnectionManagerTest extends AppTestCase {
    private final ConnectionManager manager = ConnectionManager.getInstance();

    /** Also keeps the requests of the app's start from reaching the next test. */
    @Before
    public void register() throws Exception {
        registered();
    }

    @Test
    public void tagsGoOutInEachModeWithTheirValuesAtMostTheLimitPerRequest() throws Exception {
        // Limit 2 splits the three tags into one batch of two and one batch of one.
        reinit("VISIBILITY", 2);
        PushManager.instance.hitTag("a");
        PushManager.instance.hitTagWithValue("b", "v");
        PushManager.instance.hitTag("c");
        assertNull(poll("tagsHit", 300)); // held until an activity shows
        Robolectric.buildActivity(MainActivity.class).setup();
        // Batches may arrive in either order, hence the set; e.g. a, b=v and c with limit 2 give
        // "a= b=v" and "c=".
        assertEquals(Set.of("a= b=v", "c="), Set.of(tags(), tags()));
        // INSTANT and MANUAL both send without any activity being shown.
        reinit("INSTANT", 2);
        PushManager.instance.hitTag("i");
        assertEquals("i=", tags());
        reinit("MANUAL", 2);
        PushManager.instance.hitTagWithValue("m", "1");
        assertEquals("m=1", tags());
    }

    @Test
    public void code901StopsSendingAndUnansweredBeaconEventsGoOutWithTheNextTrackedOne() throws Exception {
        // A single 500 with an html body fails the beacon hit, which is then kept among the
        // offline events.
        server.fail(500, "<html>", 1);
        manager.sendBeaconHit(app(), new IbeaconRegion("B6", 1, 2), 5);
        await("ibeaconHit");
        waitFor(() -> !AppSettings.getOfflineEvents(app()).equals("[]"));
        // With location tracking on, the location hit goes out as a tracker event, and the stored
        // beacon hit is replayed with it. The two eventHits can come in either order, so they are
        // keyed by label.
        AppSettings.prefs(app()).edit().putBoolean("tracker_locations", true).commit();
        Location here = new Location("test");
        here.setLatitude(53.3);
        here.setLongitude(-6.2);
        manager.sendLocationHit(app(), "g1", here);
        Map<String, JSONObject> tracked = new TreeMap<>();
        for (int i = 0; i < 2; i++) {
            JSONObject hit = await("eventHit");
            assertEquals("tracker", hit.getString("category"));
            tracked.put(hit.getString("label"), new JSONObject(hit.getString("event")));
        }
        assertEquals("B6", tracked.get("iBeaconHit").getString("uuid"));
        assertEquals("g1", tracked.get("locationHit").getString("location_id"));
        // The replay leaves the offline store empty.
        assertEquals("[]", AppSettings.getOfflineEvents(app()));

        AppSettings.setRegistrationId(app(), "u1");
        // Code 901 inside a 400 answer clears the registration id and disables sending, so the
        // next hit is held and never reaches the server.
        server.fail(400, "{\"code\":901}", 1);
        PushManager.instance.hitEvent("refused");
        await("eventHit");
        waitFor(() -> !manager.isSendingEnabled());
        assertEquals("", AppSettings.getRegistrationId(app()));
        PushManager.instance.hitEvent("held");
        assertNull(poll("eventHit", 300));
    }

    @Test
    public void beaconHitAndExitGoToTheApiOrTheTracker() throws Exception {
        IbeaconRegion beacon = new IbeaconRegion("B7", 3, 4);
        manager.sendBeaconHit(app(), beacon, 9);
        assertEquals("B7 3 4 9", beacon(await("ibeaconHit")));
        manager.sendBeaconExit(app(), beacon, 9);
        assertEquals("B7 3 4 9", beacon(await("ibeaconExit")));
        // With the tracker flag on, an exit becomes a tracker event whose payload has no visit
        // duration, hence the trailing space in the expected text.
        AppSettings.prefs(app()).edit().putBoolean("tracker_beacons", true).commit();
        manager.sendBeaconExit(app(), beacon, 9);
        JSONObject hit = await("eventHit");
        assertEquals("tracker iBeaconExit", hit.getString("category") + " " + hit.getString("label"));
        assertEquals("B7 3 4 ", beacon(new JSONObject(hit.getString("event"))));
    }

    @Test
    public void onlyAServerWhosePinnedFingerprintIsSetIsTrusted() throws Exception {
        // Pinning "00" must refuse the TLS connection, so no hit arrives within 1.5 s; pinning the
        // server's own fingerprint lets the hit through.
        String fingerprint = server.serveTls(8766);
        AppSettings.prefs(app()).edit().putString("api_url", "https://localhost:8766").commit();
        trust("00");
        PushManager.instance.hitEvent("refused");
        assertNull(poll("eventHit", 1500));
        trust(fingerprint);
        PushManager.instance.hitEvent("accepted");
        assertEquals("accepted", await("eventHit").getString("event"));
    }

    @Test
    public void errorHandlerPassesOnlyFailuresWithoutAServerCode() {
        List<String> passed = new ArrayList<>();
        PushErrorHandler handler = new PushErrorHandler(app(), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, String body) {
            }

            @Override
            public void onFailure(int status, Header[] headers, String body, Throwable e) {
                passed.add(body);
            }
        });
        // Bodies whose JSON carries a code are kept back by the handler; "{}", non-JSON text and
        // null reach the wrapped handler.
        for (String body : new String[] {"{}", "<html>", null, "{\"code\":500}", "{\"code\":404}"}) {
            handler.onFailure(500, null, body, null);
        }
        assertEquals(Arrays.asList("{}", "<html>", null), passed);
    }

    @Test
    public void parserKeepsOnlyPushesMeantForTheSdk() {
        WeakReference<Context> context = new WeakReference<>(app());
        AppSettings.setDeviceId(app(), "d9");
        // Without the xpush key the push is not meant for the SDK and parses to null.
        assertNull(MessageParser.parsePush("{\"id\":\"1\"}", context, false));
        PushMessage inapp = MessageParser.parsePush("{\"xpush\":\"1\",\"um\":\"inapp\",\"u\":\"http://h/_id_/x\",\"k\":\"v\"}", context, false);
        assertEquals("http://h/d9/x null v", inapp.inapp + " " + inapp.url + " " + inapp.data.get("k"));
        // A url push keeps _id_ unchanged.
        PushMessage url = MessageParser.parsePush("{\"xpush\":\"1\",\"um\":\"url\",\"u\":\"http://h/_id_\"}", context, false);
        assertEquals("http://h/_id_ null", url.url + " " + url.inapp);
        assertEquals("3", MessageParser.parseResponse("{\"code\":200,\"message\":\"ok\",\"pushes\":[{\"id\":\"3\"}]}", context).getMessages().get(0).id);
        // A response with no pushes parses to null.
        assertNull(MessageParser.parseResponse("{\"code\":200}", context));
        String config = "{\"xpush\":\"1\",\"locations\":[{\"id\":\"L\",\"latitude\":1,\"longitude\":2,\"radius\":50}]}";
        assertNotNull(MessageParser.parsePush(config, context, false));
        // refused for want of the permission, the same locations are added when they come again
        assertNull(AppSettings.getGeofencesJson(app()));
        // Once the permission is granted, the same config is stored as given and location L is
        // registered as a geofence.
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION);
        MessageParser.parsePush(config, context, false);
        assertEquals(config, AppSettings.getGeofencesJson(app()));
        assertEquals(List.of("L"), DeviceLocation.geofenceIds());
    }

    @Test
    public void deviceStatisticsLeaveOutZeroSecondSessions() throws Exception {
        // When every session lasts 0 s no payload is built; otherwise zero-second sessions are
        // dropped and the rest are kept under their keys.
        assertNull(PayloadBuilder.buildDeviceStatistics(app(), Map.of(1L, "0")));
        String body = EntityUtils.toString(PayloadBuilder.buildDeviceStatistics(app(), Map.of(1L, "0", 2L, "4")));
        assertEquals("{\"2\":\"4\"}", new JSONObject(body).getJSONObject("sessions").toString());
    }

    /**
     * Unregisters the monitor first so that it is not registered twice when onCreate runs again.
     */
    private void reinit(String mode, int limit) {
        AppSettings.prefs(app()).edit().putString("tags_mode", mode).putInt("tags_limit", limit).commit();
        app().unregisterActivityLifecycleCallbacks(LifecycleMonitor.getInstance());
        app().onCreate();
    }

    /**
     * Pinned certificates are read at initialization, so a reinit has to follow the change.
     */
    private void trust(String fingerprint) {
        AppSettings.prefs(app()).edit().putStringSet("trusted_certificates", Set.of(fingerprint)).commit();
        reinit("VISIBILITY", 50);
    }

    /** The next tagsHit's events as "tag=value ...", once its answer came; users are checked to be none. */
    private String tags() throws Exception {
        // Waiting for tagsSending to clear ensures the answer was handled before the next batch is
        // awaited.
        JSONArray events = await("tagsHit").getJSONArray("events");
        waitFor(() -> !HitStore.tagsSending);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < events.length(); i++) {
            JSONObject tag = events.getJSONObject(i);
            // The two fields concatenate to "" only when both are empty.
            assertEquals("", tag.getString("user_id") + tag.getString("user_tmp"));
            out.append(' ').append(tag.getString("tag")).append('=').append(tag.optString("value"));
        }
        return out.toString().trim();
    }

    private static String beacon(JSONObject json) {
        // Missing keys give "", so an absent visit_duration leaves a trailing space.
        return json.optString("uuid") + " " + json.optString("major") + " " + json.optString("minor") + " " + json.optString("visit_duration");
    }

    /**
     * Fails after 500 rounds of about 20 ms, roughly ten seconds, instead of hanging.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue(i < 500);
            idle();
            Thread.sleep(20);
        }
    }
}
