/*
 * Forwards a tap on a notification. PushClickReceiver turns the incoming intent into the activity
 * to launch, and that activity starts if there is one. A tap on the body is then reported as a
 * hit, and the activity finishes without showing anything.
 */
package ie.imobile.extremepush.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.analytics.ConnectionManager;
import app.messaging.PushMessage;
import app.push.PushClickReceiver;

/** Opened by every notification, button and carousel arrow; handles the tap and closes. */
public class OnclickPushActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Intent target = new PushClickReceiver().getClickIntent(this, intent);
        if (target != null) {
            startActivity(target);
        }
        // Button taps are reported by PushClickReceiver and arrows are not reported; a tap on the
        // notification body is reported here.
        PushMessage message = intent.getParcelableExtra("ie.imobile.extremepush.GCMIntenService.extras_push_message");
        String clicked = intent.getStringExtra("ie.imobile.extremepush.GCMIntenService.extras_push_clicked");
        // The tap counts as a body tap when the carousel flag is absent and the clicked id is
        // either absent or equal to the message id, ignoring case; e.g. clicked "a" on message
        // "71" is a button, so no hit is sent here.
        if (message != null && !intent.hasExtra("carouselButton")
                && (clicked == null || clicked.equalsIgnoreCase(message.id))) {
            ConnectionManager.getInstance().sendHitAction(this, message.id, null, null, 1, null);
        }
        // Reached on every path, so this activity never stays on screen.
        finish();
    }
}
