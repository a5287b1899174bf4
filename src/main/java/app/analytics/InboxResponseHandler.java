/*
 * Handles the inbox response: the in-app configuration JSON parsed from the body is posted to
 * PushRegistry as an Identifier, and an Identifier(null) is posted on request failure or when
 * parsing yields nothing.
 */
package app.analytics;

import android.content.Context;
import android.text.TextUtils;

import app.notification.PushLog;
import app.notification.PushRegistry;
import app.messaging.Identifier;
import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;

/**
 * The InboxResponseHandler class processes inbox response.
 */
class InboxResponseHandler extends BaseResponseHandler {
    private WeakReference<Context> contextRef;

    public InboxResponseHandler(Context context) {
        super("InboxResponseHandler", "Failed to retrieve inbox: ");
        this.contextRef = new WeakReference<>(context);
    }

    private void clearInbox() {
        PushRegistry.getInstance().post(new Identifier(null));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
        super.onFailure(statusCode, headers, errorResponse, e);
        clearInbox();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        Context context = contextRef.get();
        PushLog.debug("InboxResponseHandler", "Caught response: " + responseString);
        if (context == null) return;
        // An empty body returns without posting anything, unlike a failure, which clears the
        // inbox.
        if (TextUtils.isEmpty(responseString)) {
            return;
        }
        String json = MessageParser.parseInAppConfig(responseString, context);
        // An empty parse result is treated like a failure and clears the inbox.
        if (!TextUtils.isEmpty(json)) {
            PushRegistry.getInstance().post(new Identifier(json));
        } else {
            clearInbox();
        }
    }
}
