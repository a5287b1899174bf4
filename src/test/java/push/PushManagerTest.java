/*
 * Checks PushManager's traffic to the server: registration at app start, events, user and
 * subscription changes sent over the Flutter channel, tags that carry the user fields current when
 * each was hit, and session statistics sent when the app goes to the background. Most tests wait
 * for registered, then read requests in order with await.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mellara.cabs2.AppTestCase;
import com.mellara.cabs2.MainActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.notification.AppSettings;
import io.flutter.plugin.common.MethodChannel;

public class PushManagerTest extends AppTestCase {

    @Test
    public void appStartRegistersTheDeviceAndKeepsWhatWasQueuedBefore() throws Exception {
        // Hit before registration finishes; it still goes out after deviceUpdate, with the new
        // device id.
        PushManager.instance.hitEvent("early");
        JSONObject create = await("deviceCreate");
        assertEquals("YOUR_APP_KEY", create.getString("appkey"));
        JSONObject update = await("deviceUpdate");
        String id = AppSettings.getDeviceId(app());
        assertFalse(id.isEmpty());
        assertEquals(id, update.getString("device_id"));
        assertEquals(AppSettings.getPushToken(app()), update.getString("token"));
        JSONObject event = await("eventHit");
        assertEquals("early", event.getString("event"));
        assertEquals(id, event.getString("device_id"));
    }

    @Test
    public void hitEventSendsTheEvent() throws Exception {
        registered();
        PushManager.instance.hitEvent("booked");
        assertEquals("booked", await("eventHit").getString("event"));
    }

    @Test
    public void channelUserCallsUpdateOnlyWhatChangedAndMarkLaterTags() throws Exception {
        registered();
        // Created but not started; the tags go out together in one tagsHit only after start.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        call(main, "setUser", "xp_user_id", "u1");
        // Each deviceUpdate, without appkey and device_id, holds only the field that changed.
        assertEquals("{\"user_id\":\"u1\"}", changed());
        call(main, "hitTag", "xpTag", "a");
        call(main, "setTempUser", "xp_temp_user_id", "t1");
        assertEquals("{\"temp_user_id\":\"t1\"}", changed());
        call(main, "hitTag", "xpTag", "b");
        // false goes out as the string "0".
        call(main, "setSubscription", "subscription_flag", false);
        assertEquals("{\"subscription\":\"0\"}", changed());
        main.start();
        JSONArray events = await("tagsHit").getJSONArray("events");
        // Tag a has user_id u1 and an empty user_tmp; tag b, hit after the temp user was set, has
        // user_id t1 and user_tmp 1.
        assertEquals("a u1  b t1 1", user(events.getJSONObject(0)) + " " + user(events.getJSONObject(1)));
    }

    @Test
    public void sessionsGoOutInTheBackgroundExceptZeroSecondOnes() throws Exception {
        registered();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The first session ends at once, under a second, and is not sent.
        main.pause().stop();
        main.restart().resume();
        Thread.sleep(1100); // sessions are timed by the wall clock
        main.pause().stop();
        // Only the second session, of at least one second, is in the statistics, its length sent
        // as a string.
        JSONObject sessions = await("deviceStatistics").getJSONObject("sessions");
        assertEquals(1, sessions.length());
        assertTrue(Long.parseLong(sessions.getString(sessions.keys().next())) >= 1);
    }

    /** The Dart side's result: a call of a channel method is answered without error. */
    static final MethodChannel.Result ANSWERED = new MethodChannel.Result() {
        public void success(Object result) { }
        // Any error or missing method fails the test at once.
        public void error(String code, String message, Object details) { fail(code); }
        public void notImplemented() { fail("not implemented"); }
    };

    private static void call(ActivityController<MainActivity> main, String method, String key, Object value) {
        // Each call sends a one-entry argument map, as the Dart side would.
        main.get().getFlutterEngine().getDartExecutor().getBinaryMessenger().invokeMethod("ie.imobile.xtremepush/flutter", method, Map.of(key, value), ANSWERED);
    }

    private String changed() throws Exception {
        JSONObject update = await("deviceUpdate");
        // appkey and device_id come with every update, so removing them leaves only what changed.
        update.remove("appkey");
        update.remove("device_id");
        return update.toString();
    }

    private static String user(JSONObject tag) throws Exception {
        return tag.getString("tag") + " " + tag.getString("user_id") + " " + tag.getString("user_tmp");
    }
}
