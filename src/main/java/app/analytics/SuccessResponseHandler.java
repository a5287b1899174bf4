/*
 * Text HTTP callback that logs a successful response body under the tag, leaving failures to the
 * inherited onFailure logging.
 */
package app.analytics;

import app.notification.PushLog;
import cz.msebera.android.httpclient.Header;

public class SuccessResponseHandler extends BaseResponseHandler {
    
    public SuccessResponseHandler(String tag, String errorPrefix) {
        super(tag, errorPrefix);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String response) {
        PushLog.info(this.tag, "Success: " + response);
    }

}
