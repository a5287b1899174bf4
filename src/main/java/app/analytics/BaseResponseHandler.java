/*
 * Base for text HTTP callbacks that share a log tag; failures are logged under that tag as the
 * error prefix, then the response body, then the exception message.
 */
package app.analytics;

import app.notification.PushLog;
import com.loopj.android.http.TextHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

public abstract class BaseResponseHandler extends TextHttpResponseHandler {
    private final String errorPrefix;
    protected final String tag;

    public BaseResponseHandler(String tag, String errorPrefix) {
        this.errorPrefix = errorPrefix;
        this.tag = tag;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
        PushLog.info(this.tag, this.errorPrefix + response + ";\n" + e.getMessage());
    }
}
