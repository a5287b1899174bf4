/*
 * Covers how the SDK hands pushes to the app: the inbox dialog over an activity, badge counts to
 * the int callbacks, pushes returned by the server routed by their kind, button deeplinks to a
 * string callback, and foreground handling. Pushes either arrive through NotificationsTest.push or
 * are queued on the server for this device and come back in the answer to the next eventHit.
 * callbacks initializes PushManager again with callbacks that append to got in the order they
 * fire, and broadcasts picks out what the SDK sent to the app instead of showing.
 */
package push;

import static app.notification.NotificationsTest.push;
import static app.notification.NotificationsTest.shown;
import static app.notification.NotificationsTest.tap;
import static app.notification.NotificationsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mellara.cabs2.AppTestCase;
import com.mellara.cabs2.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.messaging.PushMessage;
import app.notification.AppSettings;
import app.notification.LifecycleMonitor;

public class InboxAndCallbacksTest extends AppTestCase {
    /**
     * Broadcast action of messages handed to the app rather than shown.
     */
    private static final String ACTION = "ie.imobile.extremepush.action_message";
    /**
     * What the callbacks received, as short strings compared in order.
     */
    private final List<String> got = new ArrayList<>();

    /** The app set up again with callbacks that record what they get. */
    private void callbacks(boolean deeplinks) {
        // The lifecycle callbacks registered at app start are removed before initialize runs
        // again.
        app().unregisterActivityLifecycleCallbacks(LifecycleMonitor.getInstance());
        PushManager.Builder b = new PushManager.Builder("YOUR_APP_KEY", "YOUR_SENDER_ID")
                .setPushMessageCallback(m -> got.add("message " + m.id))
                .setLegacyPushCallback(m -> got.add("legacyPush " + m.id))
                .setPushDataCallback((m, data, c) -> got.add("data " + data))
                .setContextIntCallback((n, c) -> got.add("int " + n))
                .setLegacyIntCallback(n -> got.add("legacy " + n));
        // Only with deeplinks is a string callback set; it records the uri and the context held by
        // its reference.
        if (deeplinks) b.setContextStringCallback((uri, c) -> got.add(uri + " " + c.get()));
        b.initialize(app());
    }

    private void hit(String... pushes) throws Exception {
        // Each queued push goes to this device and returns in the answer to the following hit.
        for (String p : pushes) server.queuePush(AppSettings.getDeviceId(app()), p);
        PushManager.instance.hitEvent("e");
        await("eventHit");
    }

    private static void settle() throws InterruptedException {
        // About a second of idling in 25 ms steps, where nothing can be awaited or where no more
        // callbacks may come.
        for (int i = 0; i < 40; i++) {
            idle();
            Thread.sleep(25);
        }
    }

    private List<Intent> broadcasts() {
        List<Intent> out = new ArrayList<>(shadowOf(app()).getBroadcastIntents());
        // Other broadcasts of the app are ignored.
        out.removeIf(i -> !ACTION.equals(i.getAction()));
        return out;
    }

    @Test
    public void openInboxShowsTheInboxOverTheActivity() throws Exception {
        registered();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The channel's openInbox, with the inbox empty, makes an inboxMobile request but shows no
        // dialog.
        main.getFlutterEngine().getDartExecutor().getBinaryMessenger().invokeMethod("ie.imobile.xtremepush/flutter", "openInbox", null, PushManagerTest.ANSWERED);
        await("inboxMobile");
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        server.queuePush(AppSettings.getDeviceId(app()), "{\"id\":\"61\",\"title\":\"Ride booked\"}");
        // With a message queued, the direct call shows a dialog whose context wraps this activity.
        PushManager.instance.openInbox(main);
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(main, ((ContextWrapper) dialog.getContext()).getBaseContext());
        // The WebView is the first child of the dialog's content view; its HTML lists the
        // message's title and uses the server's inbox path as base URL.
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<li>Ride booked</li>"));
        assertEquals("http://localhost:8765/inbox/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void aChangedBadgeReachesTheBadgeCallbacksOnce() throws Exception {
        registered();
        callbacks(false);
        // Two queued pushes make the badge 2.
        hit("{\"id\":\"62\",\"title\":\"a\"}", "{\"id\":\"63\",\"title\":\"b\"}");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Starting the activity asks for inboxBadge; the int and legacy int callbacks each get 2.
        await("inboxBadge");
        until(() -> got.size() == 2);
        // Resuming asks again, but the count is unchanged, so settle finds no second pair.
        main.pause().resume();
        await("inboxBadge");
        settle();
        assertEquals(List.of("int 2", "legacy 2"), got);
    }

    @Test
    public void pushesInAHitAnswerGoWhereTheirKindSays() throws Exception {
        registered();
        callbacks(false);
        // Three kinds: inapp_native goes to the message, legacy and data callbacks; inapp with a
        // url is broadcast and opened later; a plain alert becomes a notification.
        hit("{\"id\":\"64\",\"inapp_native\":\"1\",\"title\":\"n\"}", "{\"id\":\"65\",\"inapp\":\"http://localhost:8765/in\"}",
                "{\"id\":\"66\",\"title\":\"Offer\",\"alert\":\"10% off\"}");
        // The first actionDelivered is for the shown push 66, with event present.
        JSONObject delivered = await("actionDelivered");
        assertEquals("66", delivered.getString("id"));
        assertEquals("present", delivered.getJSONObject("data").getString("event"));
        // The data callback gets the push's data map, here only inapp_native.
        assertEquals(List.of("message 64", "legacyPush 64", "data {inapp_native=1}"), got);
        assertEquals("Offer", shown(66).extras.getString("android.title"));
        assertNull(shown(64));
        assertNull(shown(65));
        // The inapp push reaches the app as an ACTION broadcast carrying the PushMessage.
        assertEquals("65", ((PushMessage) broadcasts().get(0).getParcelableExtra("ie.imobile.extremepush.GCMIntenService.extras_push_message")).id);
        // Nothing is started until an activity is created; then the inapp url is opened.
        assertNull(shadowOf(app()).getNextStartedActivity());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("http://localhost:8765/in", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aButtonDeeplinkGoesToTheCallbackElseOpens() throws Exception {
        registered();
        String button = "[{\"id\":\"b\",\"title\":\"Go\",\"deeplink\":\"cabs://ride\",\"mode\":\"background\"}]";
        push("xpush", "1", "id", "67", "alert", "Ride", "actions", button);
        // Without a string callback, a background deeplink button starts a VIEW of the link as its
        // second intent.
        assertEquals("cabs://ride", tap(shown(67).actions[0].actionIntent).get(1).getDataString());
        String foreground = "[{\"id\":\"f\",\"title\":\"Open\",\"deeplink\":\"cabs://fg\"}]";
        push("xpush", "1", "id", "65", "alert", "Ride", "actions", foreground);
        // A foreground button opens its deeplink exactly once among the started intents.
        assertEquals(1, tap(shown(65).actions[0].actionIntent).stream().filter(i -> "cabs://fg".equals(i.getDataString())).count());
        callbacks(true);
        push("xpush", "1", "id", "68", "alert", "Ride", "actions", button);
        // With the callback set, the background button starts a single intent and the link goes to
        // the callback, with the app as context.
        assertEquals(1, tap(shown(68).actions[0].actionIntent).size());
        // The tap also fires the message callbacks, with an empty data map.
        assertTrue(got.containsAll(List.of("message 68", "legacyPush 68", "data {}", "cabs://ride " + app())));
        push("xpush", "1", "id", "66", "alert", "Ride", "actions", foreground);
        tap(shown(66).actions[0].actionIntent);
        // The foreground button's link reaches the callback once as well.
        assertEquals(1, Collections.frequency(got, "cabs://fg " + app()));
    }

    @Test
    public void foregroundHandlingBroadcastsOrDropsWhatWouldShow() throws Exception {
        registered();
        // With foreground_handling on, pushes are delivered but not shown.
        AppSettings.prefs(app()).edit().putBoolean("foreground_handling", true).commit();
        hit("{\"id\":\"69\",\"title\":\"a\"}");
        assertEquals("69", await("actionDelivered").getString("id"));
        // immediate_processing makes the next one go out as a broadcast with the immediate extra
        // set.
        AppSettings.prefs(app()).edit().putBoolean("immediate_processing", true).commit();
        hit("{\"id\":\"70\",\"title\":\"b\"}");
        assertEquals("70", await("actionDelivered").getString("id"));
        // Neither push is shown, and only the second was broadcast.
        assertNull(shown(69));
        assertNull(shown(70));
        assertEquals(1, broadcasts().size());
        assertTrue(broadcasts().get(0).getBooleanExtra("ie.imobile.extremepush.extras_immediate_processing", false));
        // foreground_notifications brings notifications back while foreground handling stays on.
        AppSettings.prefs(app()).edit().putBoolean("foreground_notifications", true).commit();
        hit("{\"id\":\"71\",\"title\":\"c\"}");
        await("actionDelivered");
        assertEquals("c", shown(71).extras.getString("android.title"));
    }
}
