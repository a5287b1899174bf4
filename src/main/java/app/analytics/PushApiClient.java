/*
 * Static HTTP layer that posts JSON bodies built by PayloadBuilder to push API endpoints under
 * AppSettings.getApiUrl, plus one redirect endpoint read from settings. Three shared clients are
 * created lazily by ensureClients, which every send method calls before posting. Most requests go
 * through the asynchronous pushClient, beacon hit and exit switch to the synchronous client when
 * called off the main thread, and redirects use a client of their own. Payload build errors and
 * null pointers are logged and swallowed, so in those cases no request is sent and the response
 * handler gets no callback.
 */
package app.analytics;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.notification.AppSettings;
import app.notification.PushLog;
import app.notification.SessionTracker;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.entity.StringEntity;
import app.security.KeyStoreTrust;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;
import app.messaging.Impression;
import app.messaging.UserTag;
import app.beacon.IbeaconRegion;

final class PushApiClient {

	private static final String TAG = "PushApiClient";

	/**
	 * Agent information.
	 */
	private static String agentInfo = "Android " + Build.VERSION.SDK_INT + " " + Build.BRAND;

	/**
	 * Async Http client
	 */
	private static AsyncHttpClient pushClient;

	/**
	 * Synchronous client: a post on it blocks the calling thread until the response handler has
	 * run.
	 */
	private static SyncHttpClient backgroundClient;

	/**
	 * Gets neither the custom SSL factory nor the user agent in initClients.
	 */
	private static AsyncHttpClient redirectClient;

	/**
	 * Send actionDelivered Post request to specified url.
	 * 
	 */
	public static void sendActionDelivered(Context context, ResponseHandlerInterface responseHandler, String messageId,
			JSONObject attributes) {

		final String url = AppSettings.getApiUrl(context) + "/push/api/actionDelivered";

		try {
			// Must run before any client is used; the first call builds all clients from the
			// trusted certificate fingerprints stored in AppSettings.
			ensureClients(context);

			// loopj takes an Android context as the first argument to group requests for
			// cancellation; null leaves this request outside any such group.
			pushClient.post(null, url, PayloadBuilder.buildActionDelivered(context, messageId, attributes), "application/json", responseHandler);
			PushLog.debug(TAG, "Sent request to: " + url + " with actionId: " + messageId);
		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
		}
	}

	public static void sendActionRedirect(Context context, ResponseHandlerInterface responseHandler, String messageId,
			String redirectString) {
		final String url = AppSettings.getRedirectUrl(context);
		// With an empty redirect URL the method returns at once, with no request and no handler
		// callback.
		if (TextUtils.equals(url, ""))
			return;

		try {
			ensureClients(context);
			redirectClient.post(null, url, PayloadBuilder.buildActionRedirect(context, messageId, redirectString), "application/json", responseHandler);
			PushLog.debug(TAG, "Sent request to: " + url + " with actionId: " + messageId);
		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
		}
	}

	public static void ensureClients(Context context) {
		// Only pushClient and backgroundClient are checked; initClients replaces all three
		// together, so redirectClient is set whenever both of them are. Later calls keep reusing
		// the clients even if the stored certificates change.
		if (pushClient == null || backgroundClient == null)
			initClients(AppSettings.getTrustedCertificates(context));

	}

	/**
	 * Send Ibeaconexit Post request to specified url.
	 * 
	 */
	public static void sendIbeaconExit(Context context, ResponseHandlerInterface responseHandler,
			IbeaconRegion beacon, long timeStamp) {

		final String url = AppSettings.getApiUrl(context) + "/push/api/ibeaconExit";

		try {
			ensureClients(context);
			// On the main thread the asynchronous client is used; on any other thread the
			// synchronous one, so the request finishes and the handler runs before this method
			// returns. SyncHttpClient extends AsyncHttpClient, which lets both share one variable.
			final AsyncHttpClient client = Looper.getMainLooper() == Looper.myLooper() ? pushClient : backgroundClient;
			client.post(null, url, PayloadBuilder.buildIbeaconExit(context, beacon, timeStamp),
					"application/json", responseHandler);

			// The beacon's uuid, major and minor are read only after posting; a null beacon fails
			// here at the latest and lands in the NullPointerException catch.
			PushLog.debug(TAG, "Sent request to: " + url + " with beacon: " + beacon.getUuid() + ", " + beacon.getMajor() + ", "
					+ beacon.getMinor());

		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
		}
	}

	/**
	 * Send Ibeaconhit Post request to specified url.
	 * 
	 *
	 */
	public static void sendIbeaconHit(Context context, ResponseHandlerInterface responseHandler,
			IbeaconRegion beacon, long timeStamp) {

		final String url = AppSettings.getApiUrl(context) + "/push/api/ibeaconHit";

		try {
			ensureClients(context);
			// Same thread-based client choice as sendIbeaconExit.
			final AsyncHttpClient client = Looper.getMainLooper() == Looper.myLooper() ? pushClient : backgroundClient;
			client.post(null, url, PayloadBuilder.buildIbeaconHit(context, beacon, timeStamp),
					"application/json", responseHandler);

			PushLog.debug(TAG, "Sent request to: " + url + " with beacon: " + beacon.getUuid() + ", " + beacon.getMajor() + ", "
					+ beacon.getMinor());

		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
		}
	}

	/**
	 * Send inbox Post request to specified url.
	 * 
	 *
	 */
	public static void sendInbox(Context context, ResponseHandlerInterface responseHandler) {
		final String url = AppSettings.getApiUrl(context) + "/push/api/inboxMobile";

		try {
			ensureClients(context);
			// Inbox and inbox badge requests always use the asynchronous client, whatever thread
			// calls them.
			pushClient.post(null, url, PayloadBuilder.buildInbox(context),
					"application/json", responseHandler);

			PushLog.debug(TAG, "Sent request to: " + url);

		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
		}
	}

	/**
	 * Send inbox badge Post request to specified url.
	 * 
	 */
	public static void sendInboxBadge(Context context, ResponseHandlerInterface responseHandler) {
		final String url = AppSettings.getApiUrl(context) + "/push/api/inboxBadge";
		try {
			ensureClients(context);
			pushClient.post(null, url, PayloadBuilder.buildInboxBadge(context),
					"application/json", responseHandler);

			PushLog.debug(TAG, "Sent request to: " + url);

		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
		}
	}

	/**
	 * Send actionHit Post request to specified url.
	 * 
	 */
	public static void sendActionHit(Context context, ResponseHandlerInterface responseHandler, String messageId, String title,
			Integer badge, Integer count, JSONObject payloadObject) {

		final String url = AppSettings.getApiUrl(context) + "/push/api/actionHit";

		try {
			ensureClients(context);

			// badge and count are boxed Integers handed to the builder unchanged, so null values
			// pass through this method as they are.
			pushClient.post(null, url, PayloadBuilder.buildActionHit(context, messageId, title, badge, count, payloadObject),
					"application/json", responseHandler);
			PushLog.debug(TAG, "Sent request to: " + url + " with actionId: " + messageId);
		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
		}
	}

	/**
	 * Send deviceStatistics Post request to specified url.
	 *
	 */
	public static void sendDeviceStatistics(Context context, ResponseHandlerInterface responseHandler,
			Map<Long, String> sessionData) {
		final String url = AppSettings.getApiUrl(context) + "/push/api/deviceStatistics";

		try {
			ensureClients(context);
			final StringEntity payload = PayloadBuilder.buildDeviceStatistics(context, sessionData);

			// A null payload, which the log ties to sessions lasting zero seconds, sends nothing
			// and clears SessionTracker.statisticsPending.
			if (payload == null) {
				PushLog.debug(TAG, "Sessions of 0-second-duration have been ignored");
				SessionTracker.statisticsPending = false;
				return;
			}

			pushClient.post(null, url,
					payload,
					"application/json", responseHandler);

			PushLog.debug(TAG, "Sent request to: " + url);

		} catch (JSONException e) {
			// Every path that ends without a request clears statisticsPending; after a successful
			// post the flag is left as it is.
			SessionTracker.statisticsPending = false;
			PushLog.debug(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			SessionTracker.statisticsPending = false;
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			SessionTracker.statisticsPending = false;
			PushLog.debug(TAG, e.toString());
		}
	}

	/**
	 * Send deviceUpdate Post request to specified url.
	 * 
	 */
	public static void sendDeviceUpdate(Context context, ResponseHandlerInterface responseHandler, Map<String, String> attributes) {

		final String url = AppSettings.getApiUrl(context) + "/push/api/deviceUpdate";

		try {
			ensureClients(context);
			final StringEntity deviceUpdatePayload = PayloadBuilder.buildDeviceUpdate(context, attributes);

			// No request and no log when PayloadBuilder returns null for these attributes.
			if (deviceUpdatePayload == null) {
				return;
			}

			pushClient.post(null, url, deviceUpdatePayload, "application/json", responseHandler);
			PushLog.debug(TAG, "Sent request to: " + url);
		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
		}
	}

	/**
	 * Send eventHit Post request to specified url.
	 * 
	 */
	public static void sendEventHit(Context context, ResponseHandlerInterface responseHandler, String category, String event,
			String label) {

		final String url = AppSettings.getApiUrl(context) + "/push/api/eventHit";

		try {
			ensureClients(context);
			pushClient.post(null, url, PayloadBuilder.buildEventHit(context, category, event, label),
						"application/json", responseHandler);

			PushLog.debug(TAG, "Sent request to: " + url + " with title: " + event);

		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
		}
	}

	/**
	 * Send impressionsHit Post request to specified url.
	 * 
	 */
	public static void sendImpressionsHit(Context context, ResponseHandlerInterface responseHandler,
			List<Impression> eventImpressions) {
		final String url = AppSettings.getApiUrl(context) + "/push/api/impressionsHit";

		try {
			ensureClients(context);
			final StringEntity payload = PayloadBuilder.buildImpressionsHit(context, eventImpressions);

			pushClient.post(null, url, payload, "application/json", responseHandler);

			PushLog.debug(TAG, "Sent request to: " + url + " with impression: " + eventImpressions);
		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
		}

	}

	/**
	 * Send tagsHit Post request to specified url.
	 * 
	 */
	public static void sendTagsHit(Context context, ResponseHandlerInterface responseHandler, List<UserTag> eventTags) {
		final String url = AppSettings.getApiUrl(context) + "/push/api/tagsHit";

		try {
			ensureClients(context);
			final StringEntity payload = PayloadBuilder.buildTagsHit(context, eventTags);

			pushClient.post(null, url, payload, "application/json", responseHandler);

			PushLog.debug(TAG, "Sent request to: " + url + " with tag: " + eventTags);
		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
		}
	}

	/**
	 * Initializes the static AsyncHttpClients.
	 */
	public static void initClients(Set trustedCertFingerprints) {
		// Replaces any existing clients, so a second call discards the old instances along with
		// their SSL and user agent settings.
		pushClient = new AsyncHttpClient();
		backgroundClient = new SyncHttpClient();
		redirectClient = new AsyncHttpClient();

		try {
			// load(null, null) initialises a key store of the default type with no entries;
			// KeyStoreTrust receives it together with the fingerprint set.
			final KeyStore emptyKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			emptyKeyStore.load(null, null);
			final SSLSocketFactory trust = new KeyStoreTrust(emptyKeyStore, trustedCertFingerprints);
			// The browser-compatible verifier lets a wildcard in the certificate name match
			// subdomains; the same factory is shared by the push and background clients.
			trust.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			pushClient.setSSLSocketFactory(trust);
			backgroundClient.setSSLSocketFactory(trust);
		} catch (GeneralSecurityException e) {
			// On failure the clients are still created and given the user agent, but without the
			// SSLSocketFactory.
			PushLog.error(TAG, e);
		} catch (IOException e) {
			PushLog.error(TAG, e);
		}
		pushClient.setUserAgent(agentInfo);
		backgroundClient.setUserAgent(agentInfo);
	}

	/**
	 * Send locationsCheck Post request to specified url.
	 * 
	 */
	public static void sendLocationsCheck(Context context, ResponseHandlerInterface responseHandler, Location location) {
		final String url = AppSettings.getApiUrl(context) + "/push/api/locationsCheck";

		try {
			ensureClients(context);
			pushClient.post(null, url, PayloadBuilder.buildLocationsCheck(context, location),
					"application/json", responseHandler);

			// location is read only after posting; a null location ends in the
			// NullPointerException catch.
			PushLog.debug(TAG, "Sent request to: " + url + " with location: " + location.getLatitude() + ","
					+ location.getLongitude());
		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
		}
	}

	/**
	 * Send locationExit Post requests to specified url.
	 * 
	 */
	public static void sendLocationExit(Context context, ResponseHandlerInterface responseHandler, String locationId,
			Location location) {
		final String url = AppSettings.getApiUrl(context) + "/push/api/locationExit";

		try {
			ensureClients(context);
			// Location hit and exit payloads pass through PayloadBuilder.body before posting,
			// whereas the other endpoints post their builder result directly.
			pushClient.post(null, url, PayloadBuilder.body(PayloadBuilder.buildLocationExit(context, locationId, location)),
					"application/json", responseHandler);

			PushLog.debug(TAG, "Sent request to: " + url + " with locationId: " + locationId);
		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
		}
	}

	/**
	 * Send locationHit Post requests to specified url.
	 * 
	 */
	public static void sendLocationHit(Context context, ResponseHandlerInterface responseHandler, String locationId,
			Location location) {
		final String url = AppSettings.getApiUrl(context) + "/push/api/locationHit";

		try {
			ensureClients(context);
			pushClient.post(null, url, PayloadBuilder.body(PayloadBuilder.buildLocationHit(context, locationId, location)),
					"application/json", responseHandler);

			PushLog.debug(TAG, "Sent request to: " + url + " with locationId: " + locationId);
		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
		}
	}

	/**
	 * The deviceCreate body comes only from the context, through PayloadBuilder.buildDeviceCreate.
	 */
	public static void sendDeviceCreate(Context context, ResponseHandlerInterface responseHandler) {
		final String url = AppSettings.getApiUrl(context) + "/push/api/deviceCreate";

		try {
			ensureClients(context);
			pushClient.post(null, url, PayloadBuilder.buildDeviceCreate(context),
					"application/json", responseHandler);
			PushLog.debug(TAG, "Sent request to: " + url);
		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
		}
	}

}
