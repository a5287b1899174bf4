package app.analytics;

import android.content.Context;
import android.text.TextUtils;

import app.notification.PushLog;
import app.notification.PushRegistry;
import model.Inbox;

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
        PushRegistry.getInstance().post(new Inbox(null));
    }

    @Override
    public void handleFailure(int statusCode, m2.e_2[] headers, String errorResponse, Throwable e) {
        super.handleFailure(statusCode, headers, errorResponse, e);
        // Failure posts an empty Inbox so listeners drop the old content.
        clearInbox();
    }

    @Override
    public void handleSuccess(int statusCode, m2.e_2[] headers, String responseString) {
        Context context = contextRef.get();
        PushLog.debug("InboxResponseHandler", "Caught response: " + responseString);
        if (context == null) return;
        // An empty response posts nothing, unlike InboxBadgeHandler, which clears.
        if (TextUtils.isEmpty(responseString)) {
            return;
        }
        String json = PushParser.parseInbox(responseString, context);
        // A response that parses to nothing posts an empty Inbox.
        if (!TextUtils.isEmpty(json)) {
            PushRegistry.getInstance().post(new Inbox(json));
        } else {
            clearInbox();
        }
    }
}
