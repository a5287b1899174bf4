/*
 * Drives the push click path end to end: a push is delivered through the NotificationsTest
 * helpers, its content or button PendingIntent is tapped, and the test checks which activities and
 * views were started and what actionHit request reached the server. In every case here, a tap
 * starts OnclickPushActivity first, and only content taps and buttons without background mode also
 * open MainActivity with the message. The last tests call getClickIntent directly to see how
 * notifyintent, the allowed_activities set and push_click_default_intent choose the class a click
 * opens, and how a share intent is wrapped in a chooser.
 */
package app.push;

import static app.notification.NotificationsTest.MESSAGE;
import static app.notification.NotificationsTest.push;
import static app.notification.NotificationsTest.shown;
import static app.notification.NotificationsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.content.Intent;

import com.mellara.cabs2.AppTestCase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

import app.analytics.MessageParser;
import app.messaging.PushMessage;
import app.notification.AppSettings;

public class PushClickReceiverTest extends AppTestCase {

    /** Each started activity: its class (+ the message id it carries) or its action and data. */
    private static String opened(List<Intent> started) {
        List<String> out = new ArrayList<>();
        for (Intent i : started) {
            PushMessage m = i.getParcelableExtra(MESSAGE);
            // A component intent is cut to the text after its last dot, plus "+id" when it carries
            // a PushMessage; an implicit intent shows its action cut the same way, e.g.
            // android.intent.action.VIEW becomes VIEW, followed by its data.
            out.add(i.getComponent() != null ? i.getComponent().getShortClassName().replaceAll(".*\\.", "") + (m == null ? "" : "+" + m.id)
                    : i.getAction().replaceAll(".*\\.", "") + " " + i.getData());
        }
        return out.toString();
    }

    private String flags() throws Exception {
        // opt returns null for an absent key, which prints as the text null, so a content tap
        // reads e.g. "91 null null 1": id, no label, no slide, type 1.
        JSONObject hit = await("actionHit");
        return hit.getString("id") + " " + hit.opt("label") + " " + hit.opt("slide") + " " + hit.opt("type");
    }

    @Test
    public void aTapOpensTheAppWithTheMessageReportsItAndHandlesItsLink() throws Exception {
        // Waits for registration so the device id is stored before the pushes arrive and their
        // taps are reported.
        registered();
        push("xpush", "1", "id", "91", "alert", "Arrived", "url", "http://localhost:8765/ride");
        push("xpush", "1", "id", "92", "alert", "Arrived", "deeplink", "cabs://ride");
        // A content tap opens the app with message 91 and then handles its url as a VIEW; message
        // 92 shows that a deeplink is handled the same way.
        assertEquals("[OnclickPushActivity+91, MainActivity+91, VIEW http://localhost:8765/ride]", opened(tap(shown(91).contentIntent)));
        assertEquals("91 null null 1", flags());
        assertEquals("[OnclickPushActivity+92, MainActivity+92, VIEW cabs://ride]", opened(tap(shown(92).contentIntent)));
        assertEquals("92 null null 1", flags());
    }

    @Test
    public void aButtonDoesItsActionReportsItAndCancelsTheNotification() throws Exception {
        registered();
        // Four buttons: url, deeplink and explicit intent in background mode, then a url button
        // with no mode; the escaped quotes in a title and the + and % in the deeplink check that
        // JSON and URI text survive unchanged.
        push("xpush", "1", "id", "93", "alert", "Ride", "actions", "[{\"id\":\"u\",\"title\":\"Web \\\"now\\\"\",\"url\":\"http://localhost:8765/u\",\"mode\":\"background\"},"
                + "{\"id\":\"d\",\"title\":\"App\",\"deeplink\":\"cabs://d?n=1+1%\",\"mode\":\"background\"},"
                + "{\"id\":\"i\",\"title\":\"Dial\",\"intent\":{\"action\":\"android.intent.action.DIAL\",\"data\":\"tel:123\"},\"mode\":\"background\"},"
                + "{\"id\":\"f\",\"title\":\"Open\",\"url\":\"http://localhost:8765/f\"}]");
        Notification.Action[] buttons = shown(93).actions;
        assertEquals("[OnclickPushActivity+93, VIEW http://localhost:8765/u]", opened(tap(buttons[0].actionIntent)));
        // Tapping a button cancels the notification, so the later taps reuse the PendingIntents
        // already read into buttons.
        assertNull(shown(93));
        assertEquals("93 u 1 null", flags());
        // The deeplink comes back exactly as sent, with + and % not decoded.
        assertEquals("[OnclickPushActivity+93, VIEW cabs://d?n=1+1%]", opened(tap(buttons[1].actionIntent)));
        assertEquals("93 d 1 null", flags());
        assertEquals("[OnclickPushActivity+93, DIAL tel:123]", opened(tap(buttons[2].actionIntent)));
        // The intent button is reported like a content tap, with no label or slide, unlike the url
        // and deeplink buttons.
        assertEquals("93 null null 1", flags());
        // Without background mode, the button also opens MainActivity with the message before the
        // VIEW.
        assertEquals("[OnclickPushActivity+93, MainActivity+93, VIEW http://localhost:8765/f]", opened(tap(buttons[3].actionIntent)));
        assertEquals("93 f 1 null", flags());
    }

    private String opens(String notifyintent) {
        // A message with only an id and the given notifyintent; the receiver is asked which class
        // its click intent targets.
        PushMessage m = MessageParser.parsePush("{\"id\":\"94\",\"notifyintent\":\"" + notifyintent + "\"}", new WeakReference<>(app()), true);
        return new PushClickReceiver().getClickIntent(app(), new Intent().putExtra(MESSAGE, m)).getComponent().getClassName();
    }

    @Test
    public void theOpenedActivityFollowsNotifyintentAndTheAllowedList() {
        String main = "com.mellara.cabs2.MainActivity";
        // An empty or unknown class name falls back to the app's main activity.
        assertEquals(main, opens(""));
        assertEquals(main, opens("no.Such"));
        // With no allowed list stored, an existing class such as the platform Activity is opened
        // as named.
        assertEquals("android.app.Activity", opens("android.app.Activity"));
        // A list holding only the main activity still lets android.app.Activity through; only once
        // push_click_default_intent is set does that class give way to the default.
        AppSettings.prefs(app()).edit().putStringSet("allowed_activities", Set.of(main)).commit();
        assertEquals("android.app.Activity", opens("android.app.Activity"));
        AppSettings.prefs(app()).edit().putString("push_click_default_intent", "app.Fallback").commit();
        assertEquals("app.Fallback", opens("android.app.Activity"));
        // A class on the allowed list is opened even when a default is set.
        assertEquals(main, opens(main));
    }

    @Test
    public void aShareIntentGoesThroughAChooserWithItsExtras() throws Exception {
        // The SEND intent carries its extras as arrays of key and value objects: a string t and a
        // long n.
        push("xpush", "1", "id", "95", "alert", "Ride", "actions", "[{\"id\":\"s\",\"title\":\"Share\",\"mode\":\"background\",\"intent\":"
                + "{\"action\":\"android.intent.action.SEND\",\"type\":\"text/plain\",\"extraString\":[{\"t\":\"hi\"}],\"extraLong\":[{\"n\":5}]}}]");
        // The second started intent is the chooser, after OnclickPushActivity.
        Intent chooser = tap(shown(95).actions[0].actionIntent).get(1);
        // The SEND intent sits in the chooser as EXTRA_INTENT, with both extras copied onto it.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("SEND text/plain hi 5", share.getAction().replaceAll(".*\\.", "") + " " + share.getType() + " " + share.getStringExtra("t") + " " + share.getLongExtra("n", 0));
    }
}
