/*
 * Static helpers that turn JSON text from the push server into values, settings and message
 * objects. Most of them catch JSON and null-pointer errors, log them through PushLog and return a
 * fallback (-1 or -14, an empty string, null, an empty list or false) instead of throwing.
 * parseResponse calls parsePush for each entry of a response's pushes array. parsePush in turn
 * uses parseJsonObjects for action lists and hands location or beacon configuration pushes to
 * LocationsResponseHandler. Some parsers also write AppSettings values as a side effect.
 */
package app.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.notification.AppSettings;
import app.notification.PushLog;
import app.messaging.GeofenceLocation;
import app.messaging.PushBatch;
import app.messaging.PushMessage;

/**
 * Parse the response of a Push request.
 * 
 * 
 */
public class MessageParser {

	private static final String TAG = "MessageParser";

	/*
	 * Breaks up the string into sub JSONObjects
	 */
	public static JSONArray parseJsonObjects(String result) {
		// Scans one character at a time, counting braces from the first '{' of each group; when
		// the closing count reaches the opening count, that span is parsed as one object and both
		// counts reset. For "{a:1}{b:{c:2}}" the spans are indices 0–4 and 5–13, giving two
		// objects. Text between groups is skipped, and a span that fails to parse is dropped after
		// its stack trace is printed.
		JSONArray jsonResult = new JSONArray();

		String currentToken = "";
		int openCurlyCount = 0;
		int closedCurlyCount = 0;
		int startOfToken = 0;

		int len = result.length();

		for (int current = 0; current < len; current++) {
			currentToken = result.substring(current, current + 1);

			if (currentToken.equalsIgnoreCase("{")) { // found open curly bracket
				if (openCurlyCount == 0) {
					startOfToken = current;
				}
				++openCurlyCount;
			}

			if (current < len) {

				currentToken = result.substring(current, current + 1);
				if (currentToken.equals("}")) { // found closed curly bracket
					closedCurlyCount++;

					if (closedCurlyCount == openCurlyCount) { // found open and closed in balance
						try {
							jsonResult.put(new JSONObject(result.substring(startOfToken, current + 1)));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						openCurlyCount = 0;
						closedCurlyCount = 0;
						startOfToken = current;
					}
				}
			}

		}

		return jsonResult;

	}

	/**
	 * Get code key.
	 * 
	 * @return System error code
	 */
	public static int parseCode(String result) {

		JSONObject JSONResult;
		// -1 means the body parsed but had no integer code; -14 means it was null or not a JSON
		// object. PushErrorHandler and OfflineEventHandler branch on these two values.
		int code = -1;
		try {
			JSONResult = new JSONObject(result);
			code = JSONResult.optInt("code", -1);
		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
			code = -14;
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
			code = -14;
		}

		return code;

	}
	
	public static String parseKey(String result) {
		// Empty string both when the key is missing and when the input can't be parsed.
		String key = "";
		try {

			JSONObject json = new JSONObject(result);
			key = json.optString("key", "");
			
		} catch (JSONException e) {
			PushLog.error(TAG, e);
		} catch (NullPointerException e) {
			PushLog.error(TAG, e);
		}

		return key;
	}

	public static String parseDomain(String result) {
		// null only when parsing fails; a parsed object without domain yields the empty string
		// from optString.
		String domain = null;

		try {

			JSONObject json = new JSONObject(result);
			domain = json.optString("domain");

		} catch (JSONException e) {
			PushLog.error(TAG, e);
		} catch (NullPointerException e) {
			PushLog.error(TAG, e);
		}

		return domain;
	}

	/*
	 * Get the ibeacon uuids.
	 */

	public static TreeSet<String> parseIbeaconUuids(String result) {
		// Stays null when the input is not JSON or has no ibeacon_uuids array, so callers can tell
		// that apart from an empty set.
		TreeSet<String> ibeaconUuids = null;

		try {
			JSONObject o = new JSONObject(result);
			JSONArray a = o.getJSONArray("ibeacon_uuids");
			
			int len = a.length();
			
			// Values are upper-cased before they go into a Collator-ordered set, so UUIDs that
			// differ only in case collapse into one entry.
			ibeaconUuids = new TreeSet<String>(Collator.getInstance());			

			for (int i = 0; i < len; i++) {
				ibeaconUuids.add(a.getString(i).toUpperCase());
			}
			

		} catch (Exception e) {
			PushLog.debug(TAG, e.toString());
		}

		return ibeaconUuids;
	}

	/**
	 * Get the badge string.
	 * 
	 */
	public static String parseBadge(String payload) {

		String badge = "";

		try {

			JSONObject o = new JSONObject(payload);
			badge = o.optString("badge", "");

		} catch (JSONException e) {
			PushLog.error(TAG, e);
		} catch (NullPointerException e) {
			PushLog.error(TAG, e);
		}

		return badge;

	}

	public static String parseInAppConfig(String payload, Context context) {
		String html = "";

		try {

			JSONObject o = new JSONObject(payload);
			// Settings are only overwritten for a positive max_age and a non-empty base_url; a
			// payload without them keeps the stored values, and a parse failure changes nothing
			// and returns an empty string.
			long maxAge = o.optLong("max_age", -1);
			if (maxAge > 0)
				AppSettings.setInAppMaxAge(maxAge, context);

			String baseUrl = o.optString("base_url", null);
			if (!TextUtils.isEmpty(baseUrl))
				AppSettings.setInAppBaseUrl(baseUrl, context);

			html = o.optString("html", "");

		} catch (JSONException e) {
			PushLog.error(TAG, e);
		} catch (NullPointerException e) {
			PushLog.error(TAG, e);
		}

		return html;

	}

	/**
	 * Get all locations.
	 * 
	 */
	public static ArrayList<GeofenceLocation> parseLocations(String result, Context context) {

		// String result structure:
		// {"locations":[{location_json_object},{...},...]}

		ArrayList<GeofenceLocation> locations = new ArrayList<GeofenceLocation>();

		try {
			result = result.trim();
			JSONObject o = new JSONObject(result);
			JSONArray a = o.getJSONArray("locations");

			int len = a.length();

			for (int i = 0; i < len; i++) {
				JSONObject currentLocation = a.getJSONObject(i);

				// Initialize temp message structures
				GeofenceLocation tmpLocation = new GeofenceLocation();
				tmpLocation.id = currentLocation.optString("id", "");
				// latitude, longitude and radius are required: a missing or non-numeric one
				// throws, which ends the loop, keeps the locations already added and skips the
				// country_uuid step below.
				tmpLocation.latitude = currentLocation.getDouble("latitude");
				tmpLocation.longitude = currentLocation.getDouble("longitude");
				tmpLocation.radius = (float) currentLocation.getDouble("radius");
				tmpLocation.label = currentLocation.optString("title");

				locations.add(tmpLocation);

			}

			String countryUuid = o.optString("country_uuid", "");
			if (!countryUuid.isEmpty()) {
				AppSettings.setCountryUuid(countryUuid, context);
			}

		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
		}

		return locations;

	}

	public static PushMessage parsePush(String result, WeakReference<Context> context, boolean retainPersonalization) {

		PushMessage tmpMessage = new PushMessage();

		PushLog.debug(TAG, "Catch message: " + result);

		boolean isXpush = false;
		Map<String, String> personalizationParams = new HashMap<String, String>();

		try {

			JSONObject pushMessage = new JSONObject(result);

			// Location and iBeacon configuration pushes are handled as a server response
			if (pushMessage.has("xpush") && (pushMessage.has("locations") || pushMessage.has("ibeacon_uuids"))) {
				new LocationsResponseHandler(context.get()).onSuccess(200, null, result);
			}

			Iterator<String> it = pushMessage.keys();
			while (it.hasNext()) {
				// JSONObject key order is not fixed, so when both um/u and url are present, or
				// both um=inapp and inapp, whichever key comes later decides url or inapp.
				String key = it.next();

				switch (key) {
				case "id":
					tmpMessage.id = pushMessage.getString(key);
					break;
				case "title":
					tmpMessage.title = pushMessage.getString(key);
					break;
				case "alert":
					tmpMessage.text = pushMessage.getString(key);
					break;
				case "actions":
					tmpMessage.parseActions(parseJsonObjects(pushMessage.getString(key)));
					break;
				case "u":
					break;
				case "um":
					// With um=inapp the u value becomes the in-app address, with each _id_
					// replaced by the device id; any other um value turns u into the plain url. A
					// u key on its own is ignored.
					if (pushMessage.get("um").equals("inapp") && pushMessage.has("u"))
						tmpMessage.inapp = pushMessage.getString("u").replaceAll("_id_", AppSettings.getDeviceId(context.get()));
					else if (pushMessage.has("u"))
						tmpMessage.url = pushMessage.getString("u");
					break;
				case "url":
					tmpMessage.url = pushMessage.getString("url");
					break;
				case "sound":
					tmpMessage.sound = pushMessage.getString(key);
					break;
				case "inapp":
					tmpMessage.inapp = pushMessage.getString(key).replaceAll("_id_", AppSettings.getDeviceId(context.get()));
					break;
				case "deeplink":
					tmpMessage.deeplink = pushMessage.getString(key);
					break;
				case "icon":
					tmpMessage.icon = pushMessage.getString(key);
					break;
				case "picture":
					tmpMessage.picture = pushMessage.getString(key);
					break;
				case "cid":
					tmpMessage.campaignId = pushMessage.getString(key);
					break;
				case "badge":
					tmpMessage.badge = pushMessage.getString(key);
					break;
				case "xpush":
					isXpush = true;
					break;
				default:
					// Every key not listed above, such as a personalization field, is kept as text
					// in data; getString gives numbers and booleans in their string form.
					personalizationParams.put(key, pushMessage.getString(key));
					break;

				}
			}

			tmpMessage.data = personalizationParams;

			// Only xpush messages, or any message when retainPersonalization is set, are returned;
			// others are parsed and then dropped as null.
			if (!(retainPersonalization || isXpush)) {

				return null;

			}

			return tmpMessage;

		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
		}

		return null;

	}

	/**
	 * Get the messageId from a successful Push request.
	 * 
	 * @param result
	 *            String that acts as the JSON string argument to parse
	 * @return Push message ID
	 * 
	 */
	public static String parseSuccessId(String result) {

		String id = null;
		try {

			JSONObject json = new JSONObject(result); // Convert the obtained
															// string to
															// JSONObject
			int code = json.getInt("code");

			// A missing code, or a missing id on a 200 reply, throws and yields null, as does any
			// code other than 200.
			if (code == 200) {
				id = json.getString("id");
			}
		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
		}

		return id;

	}

	/**
	 * Get a PushBatch object which contains all the push messages.
	 * 
	 * @param result
	 *            String that acts as the JSON string argument to parse
	 * @param context
	 *            App Context
	 * @return PushBatch object with all the messages.
	 * 
	 */
	public static PushBatch parseResponse(String result, WeakReference<Context> context) {

		PushBatch batch = null;
		String code = null;
		String message = null;

		try {
			JSONObject json = new JSONObject(result);
			PushLog.debug(TAG, json.toString());
			code = json.getString("code");
			message = json.getString("message");
			List<PushMessage> pushes = new ArrayList<PushMessage>();
			// code and message are required and pushes is optional; each push is parsed with
			// retainPersonalization set, yet a push that fails to parse still adds a null entry to
			// the list.
			JSONArray jsonMessages = json.optJSONArray("pushes");

			if (jsonMessages != null) {
				int len = jsonMessages.length();
				for (int i = 0; i < len; i++) {
					pushes.add(parsePush(jsonMessages.getJSONObject(i).toString(), context, true));
				}
			}
			batch = new PushBatch(code, message, pushes);
		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
		}

		return batch;
	}

	/*
	 * Return true if successful, false otherwise.
	 */
	public static boolean parseSuccess(String result) {

		boolean success = false;

		try {
			PushLog.debug(TAG, "ParseSuccess Response " + result);
			JSONObject obj = new JSONObject(result);
			// false unless success is present and reads as true; unparseable input also gives
			// false.
			success = obj.optBoolean("success", false);

		} catch (JSONException e) {
			PushLog.debug(TAG, e.toString());
		} catch (NullPointerException e) {
			PushLog.debug(TAG, e.toString());
		}

		return success;

	}
}
