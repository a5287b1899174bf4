/*
 * Sends pushes end to end through the app's broadcast receiver and checks the notifications held
 * by Robolectric's NotificationManager shadow: titles, actions, priority, channel and sound, image
 * jobs run by hand, and carousel paging through OnclickPushActivity. Public static helpers, shared
 * with other tests, send a push as extras, find a shown notification by id and read the message
 * out of a PendingIntent. They also tap a PendingIntent by sending it and building each activity
 * it starts from a parcelled copy of its intent.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.mellara.cabs2.AppTestCase;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.messaging.PushMessage;
import ie.imobile.extremepush.receivers.CoreBroadcastReceiver;
import ie.imobile.extremepush.ui.OnclickPushActivity;
import ie.imobile.extremepush.util.ImageHandlerJobService;

public class NotificationsTest extends AppTestCase {
    public static final String MESSAGE = "ie.imobile.extremepush.GCMIntenService.extras_push_message";
    static final String IMG = "http://localhost:8765/img/";

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** A push (key, value, ...) as the messaging service delivers it. */
    public static void push(String... kv) {
        // Each pair becomes a string extra on a receive broadcast sent straight to
        // CoreBroadcastReceiver, and idle runs it before returning.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(ctx(), CoreBroadcastReceiver.class);
        // Keys and values alternate, so an odd count fails on the missing value.
        for (int i = 0; i < kv.length; i += 2) push.putExtra(kv[i], kv[i + 1]);
        ctx().sendBroadcast(push);
        idle();
    }

    public static Notification shown(int id) {
        // Null when nothing was posted under id, which the tests use to assert that a push showed
        // nothing.
        return shadowOf((NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    public static PushMessage message(PendingIntent p) {
        return shadowOf(p).getSavedIntent().getParcelableExtra(MESSAGE);
    }

    /** Sends p and opens the app's activities it starts (intents through a Parcel); returns all started intents. */
    public static List<Intent> tap(PendingIntent p) throws Exception {
        p.send();
        idle();
        List<Intent> started = new ArrayList<>();
        // Drains every started activity, idling after each one, because a started activity can
        // start others.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; idle()) {
            // Intents without a component, such as implicit views, are only recorded.
            if (i.getComponent() != null) {
                // The parcel round trip unmarshals extras the way a device would, so a message
                // that does not survive parcelling fails here.
                Parcel parcel = Parcel.obtain();
                i.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                i = Intent.CREATOR.createFromParcel(parcel);
                parcel.recycle();
                // The app's class loader is needed to read PushMessage back out of the rebuilt
                // extras.
                i.setExtrasClassLoader(ctx().getClassLoader());
                Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
            }
            started.add(i);
        }
        return started;
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        // Gives up silently after about ten seconds; callers assert afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void aPushShowsItsNotification() {
        // Push 71 carries its actions as a JSON array and 72 as a single object; 73 lacks xpush,
        // so it shows nothing.
        push("xpush", "1", "id", "71", "title", "Pickup", "alert", "Driver near", "priority", "1", "sound", "horn.mp3",
                "actions", "[{\"id\":\"a\",\"title\":\"Call\"},{\"id\":\"b\",\"title\":\"Cancel\"}]");
        push("xpush", "1", "id", "72", "alert", "Hi", "actions", "{\"id\":\"c\",\"title\":\"Go\"}");
        push("id", "73", "title", "Not ours");
        Notification n = shown(71);
        assertEquals("Pickup|Driver near", title(n));
        assertEquals("Call", n.actions[0].title);
        assertEquals("Cancel", n.actions[1].title);
        assertTrue(shadowOf(n.actions[0].actionIntent).isImmutable());
        assertEquals(1, n.priority);
        assertEquals("default", n.getChannelId());
        // The sound file loses its extension and maps to a raw resource.
        assertEquals("android.resource://com.mellara.cabs2/raw/horn", String.valueOf(n.sound));
        // With no title given, the title falls back to the app's label.
        assertEquals("Cabs2|Hi", title(shown(72)));
        assertEquals("Go", shown(72).actions[0].title);
        // A push without a sound uses the default sound.
        assertTrue((shown(72).defaults & Notification.DEFAULT_SOUND) != 0);
        assertNull(shown(73));
    }

    @Test
    public void anImageJobAddsTheFetchedIconAndPicture() throws Exception {
        // Icon and picture are fetched by a scheduled job rather than at once.
        push("xpush", "1", "id", "74", "alert", "Look", "icon", IMG + "ff0000.png", "picture", IMG + "00ff00-300x150.png");
        JobScheduler scheduler = (JobScheduler) ctx().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The scheduler shadow does not run jobs, so each pending job starts by hand under its own
        // id, which is how the service finds the queued work.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            Robolectric.buildService(ImageHandlerJobService.class).create().get()
                    .onStartJob(new JobParameters(null, null, job.getId(), null, null, null, 0, false, false, false, null, null, null));
        }
        // Images load asynchronously, so the test waits for the icon first.
        until(() -> shown(74).getLargeIcon() != null);
        assertNotNull(shown(74).getLargeIcon());
        // The picture keeps its 300 pixel width.
        assertEquals(300, ((android.graphics.Bitmap) shown(74).extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
    }

    private String arrow(String side) throws Exception {
        // FLAG_NO_CREATE returns only the PendingIntent the notification registered for request
        // code 75 with an action such as "rightButton75"; the result is the new index and the
        // body's deeplink.
        tap(PendingIntent.getActivity(ctx(), 75, new Intent(ctx(), OnclickPushActivity.class).setAction(side + "Button75"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
        return NotificationHelper.carouselIndexes.get("75") + " " + message(shown(75).contentIntent).deeplink;
    }

    @Test
    public void aCarouselStepsThroughItsStoredImages() throws Exception {
        List<String> images = new ArrayList<>();
        for (String c : new String[] {"ff0000", "00ff00", "0000ff"}) {
            images.add("{\"image\":\"" + IMG + c + ".png\",\"deeplink\":\"cabs://" + c + "\"}");
        }
        push("xpush", "1", "id", "75", "title", "Cars", "alert", "Pick one", "icon", IMG + "ffff00.png", "carouselImages", images.toString());
        until(() -> shown(75) != null);
        String file = ctx().getFilesDir().getPath() + "ie.imobile.extremepush.CAROUSEL_IMAGES.json";
        // The three images are stored in a JSON file in the files dir, keyed by message id.
        assertEquals(3, NotificationHelper.readJsonFile(file).getJSONObject("75").length());
        assertNotNull(shown(75).bigContentView);
        assertNotNull(NotificationHelper.carouselBitmaps.get("75"));
        assertEquals("cabs://ff0000", message(shown(75).contentIntent).deeplink);
        // Indexes wrap: from 0, right gives 1, left gives 0, left again gives 2 (the last of
        // three), and right gives 0.
        assertEquals("1 cabs://00ff00", arrow("right"));
        assertEquals("0 cabs://ff0000", arrow("left"));
        assertEquals("2 cabs://0000ff", arrow("left"));
        assertEquals("0 cabs://ff0000", arrow("right"));
        // Dismissing the notification drops both the stored images and the cached bitmaps for 75.
        shown(75).deleteIntent.send();
        idle();
        assertFalse(NotificationHelper.readJsonFile(file).has("75"));
        assertNull(NotificationHelper.carouselBitmaps.get("75"));
    }

    @Test
    public void channelAndSoundFollowTheSettingsAndEmptyPushesShowNothing() {
        // "default" keeps the default sound, "silent" clears both defaults and sound, and a push
        // without alert shows nothing.
        push("xpush", "1", "id", "80", "alert", "a", "sound", "default");
        push("xpush", "1", "id", "81", "alert", "a", "sound", "silent");
        push("xpush", "1", "id", "82", "sound", "horn.mp3");
        assertTrue((shown(80).defaults & Notification.DEFAULT_SOUND) != 0);
        assertEquals(0, shown(81).defaults);
        assertNull(shown(81).sound);
        assertNull(shown(82));
        // Once horn has a sound channel, a horn push uses channel horn, a priority 2 horn push
        // uses hornpriority, and an unlisted sound uses default.
        AppSettings.prefs(ctx()).edit().putString("sound_channels", "{\"horn\":1}").commit();
        push("xpush", "1", "id", "83", "alert", "a", "sound", "horn.mp3");
        push("xpush", "1", "id", "84", "alert", "a", "sound", "horn.mp3", "priority", "2");
        push("xpush", "1", "id", "85", "alert", "a", "sound", "beep.wav");
        // With configured channels the sound channels stop applying: 86 uses rides, 87 with
        // priority -1 uses urgent, and 88, whose priority "high" is not a number, uses rides.
        AppSettings.prefs(ctx()).edit().putBoolean("configured_channels", true)
                .putString("default_channel_id", "rides").putString("priority_channel_id", "urgent").commit();
        push("xpush", "1", "id", "86", "alert", "a", "sound", "horn.mp3");
        push("xpush", "1", "id", "87", "alert", "a", "priority", "-1");
        push("xpush", "1", "id", "88", "alert", "a", "priority", "high", "sound", "horn");
        String channels = "";
        for (int id = 83; id <= 88; id++) channels += shown(id).getChannelId() + " ";
        assertEquals("horn hornpriority default rides urgent rides ", channels);
        // A sound named without an extension resolves the same way as horn.mp3.
        assertEquals("android.resource://com.mellara.cabs2/raw/horn", String.valueOf(shown(88).sound));
        assertEquals("android.resource://com.mellara.cabs2/raw/beep", String.valueOf(shown(85).sound));
    }
}
