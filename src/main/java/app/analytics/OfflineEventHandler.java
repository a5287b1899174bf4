/*
 * Response handler for location and beacon events that, when the request fails without a usable
 * server reply, stores the event locally through AnalyticsTracker. Each constructor fills only the
 * fields its kind of event needs: location events use location and locationId, beacon events use
 * beacon.
 */
package app.analytics;

import android.content.Context;
import android.location.Location;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

import app.tracking.AnalyticsTracker;
import com.loopj.android.http.TextHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import app.notification.AppSettings;
import app.beacon.IbeaconRegion;

public class OfflineEventHandler extends PushErrorHandler {
	private String locationId;
	private Location location;
	private String eventType;
	private IbeaconRegion beacon;

	public OfflineEventHandler(Context context, TextHttpResponseHandler delegate,
			Location location, String locationId, String eventType) {
		super(context, delegate);
		this.location = location;
		this.locationId = locationId;
		this.eventType = eventType;
	}

	public OfflineEventHandler(Context context, TextHttpResponseHandler delegate,
			String eventType, Location location) {
		super(context, delegate);
		this.eventType = eventType;
		this.location = location;
	}
	
	public OfflineEventHandler(Context context, TextHttpResponseHandler delegate,
			IbeaconRegion beacon, String eventType) {
		super(context, delegate);
		this.beacon = beacon;
		this.eventType = eventType;
	}

	@Override
	public void onFailure(int status, Header[] headers, String errorResponse,
			Throwable throwable) {
		// Unlike the base class, -1 is not forwarded. 901 disables sending and clears the stored
		// registration id, and only -14 (null or non-JSON error body) triggers offline storage and
		// the delegate call.
		int code = MessageParser.parseCode(errorResponse);
		if (code == 901) {
			ConnectionManager.getInstance().setSendingEnabled(false);
			Context ctx = contextRef.get();
			if (ctx != null) {
				AppSettings.setRegistrationId(ctx, "");
			}
		}
		if (code == -14) {
			AnalyticsTracker tracker = new AnalyticsTracker();
			final Context context = contextRef.get();
			// Without a live context nothing is stored and the delegate is not told about the
			// failure.
			if (context == null) {
				return;
			}
			try {
			// Picks the offline payload builder by eventType; locationCheck and unknown types save
			// nothing but still reach the delegate. A payload build error is only printed, and the
			// delegate is still called.
			if (eventType.equals("locationHit")) {
				tracker.saveEvent(contextRef.get(), PayloadBuilder.buildOfflineLocationHit(context, locationId, location));
			} else if (eventType.equals(
					"locationExit")) {
				tracker.saveEvent(contextRef.get(), PayloadBuilder.buildOfflineLocationExit(context, locationId, location));
			} else if (eventType.equals("iBeaconHit")) {
				tracker.saveEvent(contextRef.get(), PayloadBuilder.buildOfflineIbeaconHit(context, beacon));
			} else if (eventType.equals("iBeaconExit")) {
				tracker.saveEvent(contextRef.get(), PayloadBuilder.buildOfflineIbeaconExit(context, beacon));
			} else if (eventType
					.equals("locationCheck")) {
			}
			} catch (UnsupportedEncodingException | JSONException e) {
				e.printStackTrace();
			}
			delegate.onFailure(status, headers, errorResponse, throwable);
		}
	}
}
