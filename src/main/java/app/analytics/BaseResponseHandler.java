package app.analytics;

import app.notification.PushLog;
import i2.m_2;
import m2.e_2;

public abstract class BaseResponseHandler extends m_2 {
    private final String errorPrefix;
    protected final String tag;

    public BaseResponseHandler(String tag, String errorPrefix) {
        this.errorPrefix = errorPrefix;
        this.tag = tag;
    }

    /**
     * Failure callback: logs the prefix, the response body and the exception message under the
     * subclass tag.
     */
    @Override
    public void H(int i, e_2[] headers, String response, Throwable e) {
        PushLog.info(this.tag, this.errorPrefix + response + ";\n" + e.getMessage());
    }
}
