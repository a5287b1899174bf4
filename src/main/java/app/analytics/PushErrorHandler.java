/*
 * Wraps another TextHttpResponseHandler: successes go straight to the delegate, while failures are
 * first checked for a code with MessageParser.parseCode. Code 901 turns sending off and clears the
 * registration id; only -1 (no code) and -14 (null or non-JSON body) reach the delegate.
 */
package app.analytics;

import android.content.Context;

import java.lang.ref.WeakReference;

import com.loopj.android.http.TextHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import app.notification.AppSettings;

public class PushErrorHandler extends TextHttpResponseHandler {
	protected final WeakReference<Context> contextRef;
	protected final TextHttpResponseHandler delegate;
	
	public PushErrorHandler(Context context, TextHttpResponseHandler delegate) {
		this.contextRef = new WeakReference<Context>(context);
		this.delegate = delegate;
	}

	@Override
	public boolean getUseSynchronousMode() {
		// false makes loopj post the callbacks to the handler's looper instead of running them on
		// the request thread.
		return false;
	}

	@Override
	public void onSuccess(int status, Header[] headers, String response) {
		delegate.onSuccess(status, headers, response);
	}

	@Override
	public void onFailure(int status, Header[] headers, String errorResponse,
			Throwable throwable) {
		int code = MessageParser.parseCode(errorResponse);
		if (code == 901) {
			ConnectionManager.getInstance().setSendingEnabled(false);
			Context ctx = contextRef.get();
			if (ctx != null) {
				AppSettings.setRegistrationId(ctx, "");
			}
		}
		if (code == -1 || code == -14) {
			delegate.onFailure(status, headers, errorResponse, throwable);
		}
	}
}
