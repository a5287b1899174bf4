package app.analytics;

import app.notification.PushLog;
import m2.e_2;

public class SuccessResponseHandler extends BaseResponseHandler {
    
    public SuccessResponseHandler(String tag, String errorPrefix) {
        super(tag, errorPrefix);
    }

    /**
     * Logs the body only; the response is not parsed.
     */
    @Override
    public void I(int i, e_2[] headers, String response) {
        PushLog.info(this.tag, "Success: " + response);
    }

}
