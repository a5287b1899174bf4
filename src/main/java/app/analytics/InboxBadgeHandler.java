/*
 * Handles the inbox badge response by comparing the parsed badge id with the one stored in
 * AppSettings. When it is new, the id is saved and the caller's ActivityHolder is posted to
 * PushRegistry. Otherwise, and on failure, a holder with an empty activity reference is posted
 * instead.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.notification.AppSettings;
import app.notification.PushLog;
import app.notification.PushRegistry;
import app.messaging.ActivityHolder;
import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;

/**
 * The InboxBadgeHandler class processes the inbox badge response.
 */
class InboxBadgeHandler extends BaseResponseHandler {
    private WeakReference<Context> contextRef;
    private static final String TAG = "InboxBadgeHandler";

    private ActivityHolder badge;

    public InboxBadgeHandler(Context context, WeakReference<Activity> activity) {
        super(TAG, "Failed to retrieve inboxBadge: ");
        this.contextRef = new WeakReference<>(context);
        badge = new ActivityHolder(activity);
    }

    /**
     * Posts a holder whose WeakReference is empty, unlike the caller's holder kept in the badge
     * field.
     */
    private void clearBadge() {
        PushRegistry.getInstance().post(new ActivityHolder(new WeakReference<Activity>(null)));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
        super.onFailure(statusCode, headers, errorResponse, e);
        clearBadge();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        Context context = contextRef.get();
        PushLog.debug(TAG, "Caught response: " + responseString);
        // A cleared context ends handling with nothing posted, not even a clear.
        if (context == null) return;
        if (TextUtils.isEmpty(responseString)) {
            clearBadge();
            return;
        }
        String badgeId = MessageParser.parseBadge(responseString);
        String lastBadgeId = String.valueOf(AppSettings.getInboxBadge(context));
        // Example: with "5" stored, a parsed "5" clears and a parsed "6" is saved and posts the
        // badge. An empty parsed id also clears.
        if (!TextUtils.isEmpty(badgeId) && !TextUtils.equals(lastBadgeId, badgeId)) {
            AppSettings.setInboxBadge(badgeId, context);
            PushRegistry.getInstance().post(badge);
        } else {
            clearBadge();
        }
    }
}
