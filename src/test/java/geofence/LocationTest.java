/*
 * Exercises the location and geofence flow against the server and DeviceLocation, which the tests
 * drive by granting permission, setting positions and entering or leaving fences. A position makes
 * the app send locationsCheck, store the server's answer in AppSettings, register two update
 * requests and add its own fence XP around the position plus one fence per server location.
 * Entering or leaving a location is reported as locationHit or locationExit, or as a tracker
 * eventHit when tracker_locations is on. Further tests cover the retry limit without permission,
 * GeofenceErrors' messages and rebuild, and LocationRequestWrapper's parcel round trip.
 */
package geofence;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.location.Location;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.location.LocationRequest;
import com.mellara.cabs2.AppTestCase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import app.analytics.ConnectionManager;
import app.location.LocationRequestData;
import app.location.LocationRequestWrapper;
import app.notification.AppSettings;
import com.google.android.gms.location.DeviceLocation;
import com.google.android.gms.location.Geofence;

public class LocationTest extends AppTestCase {
    /**
     * A server location with radius 50, reused to check that an unchanged location keeps its fence
     * object.
     */
    private static final String A = "{\"id\":\"a\",\"latitude\":53.31,\"longitude\":-6.21,\"radius\":50}";
    /**
     * Id of the app's own fence around the device, which comes first in geofenceIds.
     */
    private static final String XP = "XP_Location_GEO";

    private static Location fix(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    /** Permission and fix before the client connects; the first locationsCheck answer stored. */
    private JSONObject start(String locations) throws Exception {
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION);
        server.setLocations(locations);
        DeviceLocation.setFix(fix(53.3, -6.2));
        // The check request is logged before its answer is stored, so the stored JSON is waited
        // for separately.
        JSONObject check = await("locationsCheck");
        stored(locations);
        return check;
    }

    private void stored(String locations) throws Exception {
        // Tries up to 500 times at 20 ms, about 10 seconds; String.valueOf turns a null JSON into
        // "null", so contains cannot throw before anything is stored.
        for (int i = 0; i < 500 && !String.valueOf(AppSettings.getLocationsJson(app())).contains(locations); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(AppSettings.getLocationsJson(app()).contains(locations));
    }

    @Test
    public void fixRegistersRequestsFenceAndServerLocations() throws Exception {
        // The radius the app's own fence gets, checked below as 250.
        AppSettings.prefs(app()).edit().putFloat("geofence_radius", 250f).commit();
        JSONObject check = start("[" + A + ",{\"id\":\"b\",\"latitude\":53.32,\"longitude\":-6.22,\"radius\":60}]");
        List<String> actions = new ArrayList<>();
        for (PendingIntent p : DeviceLocation.requests()) actions.add(shadowOf(p).getSavedIntent().getAction());
        // Two update requests, told apart by their intent actions, registered in this order.
        assertEquals(List.of("location_check", "location_update"), actions);
        // The own fence is centred on the position 53.3, -6.2.
        Geofence fence = DeviceLocation.geofence(XP);
        assertEquals(250f, fence.getRadius(), 0);
        assertEquals(53.3, fence.getLatitude(), 0);
        assertEquals(53.3, check.getDouble("latitude"), 0);
        assertEquals(-6.2, check.getDouble("longitude"), 0);
        assertEquals(List.of(XP, "a", "b"), DeviceLocation.geofenceIds());
        // Kept to compare against the fence after the next check.
        Geofence a = DeviceLocation.geofence("a");
        String moved = "[" + A + ",{\"id\":\"b\",\"latitude\":53.34,\"longitude\":-6.22,\"radius\":60}]";
        // Only b moves, from latitude 53.32 to 53.34.
        server.setLocations(moved);
        // Sends a check directly, with the same position, to fetch the moved list.
        ConnectionManager.getInstance().sendLocationCheck(app(), fix(53.3, -6.2));
        stored(moved);
        // The same object, so a's fence is not rebuilt; b's is replaced with its new latitude, and
        // the ids stay the same.
        assertSame(a, DeviceLocation.geofence("a"));
        assertEquals(53.34, DeviceLocation.geofence("b").getLatitude(), 0);
        assertEquals(List.of(XP, "a", "b"), DeviceLocation.geofenceIds());
    }

    @Test
    public void fixOutsideTheFenceChecksAndMovesTheFence() throws Exception {
        // The own fence starts at 53.3, -6.2; the next position, 53.4, -6.3, lies about 13 km
        // away.
        start("[]");
        DeviceLocation.setFix(fix(53.4, -6.3));
        // The new position makes a second check, and the own fence recentres on it.
        JSONObject check = await("locationsCheck");
        assertEquals(53.4, check.getDouble("latitude"), 0);
        assertEquals(-6.3, check.getDouble("longitude"), 0);
        assertEquals(53.4, DeviceLocation.geofence(XP).getLatitude(), 0);
        assertEquals(-6.3, DeviceLocation.geofence(XP).getLongitude(), 0);
    }

    @Test
    public void enteringAndLeavingALocationHitsAndExitsOrTracks() throws Exception {
        start("[" + A + "]");
        assertTrue(DeviceLocation.enter("a"));
        // Entering reports locationHit with the location id; leaving reports locationExit.
        assertEquals("a", await("locationHit").getString("location_id"));
        DeviceLocation.exit("a");
        assertEquals("a", await("locationExit").getString("location_id"));
        // With tracker_locations on, entering and leaving go out as tracker eventHit requests
        // whose event field is a JSON string holding the type and location id.
        AppSettings.prefs(app()).edit().putBoolean("tracker_locations", true).commit();
        for (String type : new String[] {"locationHit", "locationExit"}) {
            if (type.equals("locationHit")) DeviceLocation.enter("a");
            else DeviceLocation.exit("a");
            JSONObject hit = await("eventHit");
            assertEquals("tracker", hit.getString("category"));
            JSONObject event = new JSONObject(hit.getString("event"));
            assertEquals(type, event.getString("type"));
            assertEquals("a", event.getString("location_id"));
        }
        // During 300 ms no locationHit arrives: while tracking, entering is reported only as an
        // eventHit.
        assertNull(poll("locationHit", 300));
    }

    @Test
    public void withoutPermissionRetriesThreeTimesThenStops() throws Exception {
        // No permission is granted, so the check that follows the position retries instead of
        // requesting updates.
        DeviceLocation.setFix(fix(53.3, -6.2));
        idle();
        // The interval is stored in seconds; idleFor advances Robolectric's clock by it and runs
        // each due retry.
        Duration interval = Duration.ofMillis(AppSettings.getLocationCheckInterval(app()) * 1000);
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(interval);
        // Three intervals, three retries logged.
        assertEquals(3, retries());
        // granted now, the fourth turn must not request anything
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION);
        // Three more intervals log no retry and register no update request, even with permission
        // now granted.
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(interval);
        assertEquals(3, retries());
        assertTrue(DeviceLocation.requests().isEmpty());
    }

    private static long retries() {
        // Counts log lines with exactly this message, logged at any time in the test.
        return ShadowLog.getLogs().stream().filter(l -> "Retrying location check".equals(l.msg)).count();
    }

    @Test
    public void geofenceErrorsAndTheFallbackRebuild() throws Exception {
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION);
        // Registration first, so a token and device id exist before the token is blanked.
        registered();
        // Stored locations and last position for the rebuild that error 1000 can trigger.
        AppSettings.setLocationsJson("{\"locations\":[{\"id\":\"s\",\"latitude\":1,\"longitude\":2,\"radius\":30}]}", app());
        AppSettings.saveLastLocation(fix(1, 2), app());
        // With an empty push token, error 1000 only gives its message and no fences are added.
        AppSettings.setPushToken("", app());
        assertEquals("Geofence not available", GeofenceErrors.getErrorMessage(app(), 1000));
        assertTrue(DeviceLocation.geofenceIds().isEmpty());
        assertEquals("Too many geofences", GeofenceErrors.getErrorMessage(app(), 1001));
        assertEquals("Too many pending intents", GeofenceErrors.getErrorMessage(app(), 1002));
        // An unknown code gets the generic message with the code appended.
        assertEquals("Unknown geofence error. Code = 7", GeofenceErrors.getErrorMessage(app(), 7));
        // Once a token exists, error 1000 re-adds the stored location's fence with its radius 30
        // and removes the saved last position.
        AppSettings.setPushToken("tok", app());
        GeofenceErrors.getErrorMessage(app(), 1000);
        assertEquals(List.of("s"), DeviceLocation.geofenceIds());
        assertEquals(30f, DeviceLocation.geofence("s").getRadius(), 0);
        assertFalse(AppSettings.prefs(app()).contains("last_latitude"));
    }

    @Test
    public void locationRequestCreatorReadsTheSafeParcel() {
        // A pooled parcel, written and read back in place.
        Parcel parcel = Parcel.obtain();
        // Low-power priority, read back below as its value 104.
        LocationRequest request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_LOW_POWER).setInterval(900000L).setFastestInterval(450000L).setSmallestDisplacement(500f);
        Binder listener = new Binder();
        new LocationRequestWrapper(2, new LocationRequestData(request), listener, null).writeToParcel(parcel, 0);
        // Rewinds so reading starts where writing began.
        parcel.setDataPosition(0);
        LocationRequestWrapper read = (LocationRequestWrapper) LocationRequestWrapper.CREATOR.createFromParcel(parcel);
        assertEquals(2, read.mode);
        // The request is nested twice: wrapper, LocationRequestData, then the LocationRequest.
        assertEquals(104, read.request.request.getPriority());
        assertEquals(900000L, read.request.request.getInterval());
        assertEquals(450000L, read.request.request.getFastestInterval());
        assertEquals(500f, read.request.request.getSmallestDisplacement(), 0);
        // The same Binder object comes back, as a local binder does within one process.
        assertSame(listener, read.listener);
        assertNull(read.callback);
        // Reading consumed exactly what was written.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }
}
