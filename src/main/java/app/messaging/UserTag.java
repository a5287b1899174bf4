/*
 * Records a named user tag with an optional value and a timestamp, stamped at creation with the
 * current registration id. The id and a temporary flag come from AppSettings, through the context
 * held by the analytics ConnectionManager singleton.
 */
package app.messaging;

import android.content.Context;

import app.analytics.ConnectionManager;
import app.notification.AppSettings;

public class UserTag
{
    private String timestamp;
    private String tag;
    private String value;
    private String userId;
    private String userTemp;

    public UserTag(long timestamp, String tag)
    {
        setFields(timestamp, tag, null);
    }

    public UserTag(long timestamp, String tag, String value)
    {
        setFields(timestamp, tag, value);
    }

    private void setFields(long timestamp, String tag, String value)
    {
        this.timestamp = String.valueOf(timestamp);
        this.tag = tag;
        this.value = value;

        ConnectionManager analyticsManager = ConnectionManager.getInstance();

        Context ctx = analyticsManager.getContext();
        if (ctx != null) {
            // Outcomes: a non-empty id equal to the stored one gives userId=id and userTemp=""; a
            // non-empty id that differs from the stored one gives userId=id and userTemp="1"; an
            // empty id or no context gives both empty.
            if (AppSettings.getRegistrationId(ctx).equals(AppSettings.getStoredRegistrationId(ctx))
                    && !AppSettings.getRegistrationId(ctx).equals("") ) {
                this.userId = AppSettings.getRegistrationId(ctx);
            }else {
                if (!AppSettings.getRegistrationId(ctx).equals("")) {
                    this.userId = AppSettings.getRegistrationId(ctx);
                    this.userTemp = "1";
                    // Returning here keeps userTemp at "1" instead of the reset below.
                    return;
                }else
                    this.userId = "";
            }
        } else
            this.userId = "";

        this.userTemp = "";
    }

    @Override
    public String toString()
    {
        return "timestamp: " + timestamp + "; tag: " + tag + "; value: " + value + "; user_id: " + userId + "; user_tmp: "+userTemp;
    }
}
