/*
 * Holds one push message with its string fields, data and metadata maps and a list of actions, and
 * moves it across Android parcels or into JSON. writeToParcel writes the twelve strings, then the
 * actions as one URI-encoded string from actionsToString, then data as a Bundle. The parcel
 * constructor reads them back in the same order and rebuilds the actions through decodeActions and
 * parseActions. toJson builds a JSON object that skips empty fields, and toString returns the same
 * text.
 */
package app.messaging;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.notification.PushLog;

/**
 * A push message with its actions and data; parcelable and convertible to JSON.
 */
public final class PushMessage implements Parcelable
{
	public final static Integer FLAG_ON = Integer.valueOf(1);
	public final static Integer FLAG_OFF = Integer.valueOf(0);

	public String type;
	public String id;
	public String title;
	public String text;
	public String badge;
	public String sound;
	public String url;
	public String deeplink = null;
	public String inapp = null;
	public String icon;
	public String picture;
	public String campaignId;


	public Map<String, String> data;
	/**
	 * Metadata is not written to the parcel, so a parcel round trip leaves it null; only toJson
	 * emits it.
	 */
	public Map<String, String> metadata;

	/**
	 * Initialized at declaration, so the list already exists when the parcel constructor's
	 * decodeActions appends to it.
	 */
	public ArrayList<PushAction> actions = new ArrayList<>();

	public static final Parcelable.Creator<PushMessage> CREATOR = new Parcelable.Creator<PushMessage>()
	{
		public PushMessage createFromParcel(Parcel in)
		{
			return new PushMessage(in);
		}

		public PushMessage[] newArray(int size)
		{
			return new PushMessage[size];
		}
	};

	/**
	 * Starts with an empty data map and an empty title; the other fields are null and actions is
	 * empty.
	 */
	public PushMessage()
	{
		data = new HashMap<String, String>();
		title = "";
	}

	/**
	 * Reads must follow writeToParcel's order exactly; a mismatch shifts every later field.
	 */
	private PushMessage(Parcel in)
	{
		this.type = in.readString();
		this.id = in.readString();
		this.title = in.readString();
		this.text = in.readString();
		this.badge = in.readString();
		this.sound = in.readString();
		this.url = in.readString();
		this.deeplink = in.readString();
		this.inapp = in.readString();
		this.icon = in.readString();
		this.picture = in.readString();
		this.campaignId = in.readString();
		String actions = in.readString();
		decodeActions(actions);
		Bundle b = in.readBundle();

		// Each Bundle key is copied back as a string into a fresh map.
		data = new HashMap<String, String>();
		for (String key : b.keySet())
			data.put(key, b.getString(key));
	}

	private void decodeActions(String actions){

		try {
			// Decoding runs first and gives back the text writeToParcel encoded. Malformed JSON or
			// a missing "actions" array is only printed and leaves actions empty. An empty string
			// is skipped.
			actions = URLDecoder.decode(actions, "UTF-8");
			PushLog.debug(PushMessage.class.getSimpleName(), ""+actions);
			if (!TextUtils.isEmpty(actions))
				this.parseActions(new JSONObject(actions).getJSONArray("actions"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends to actions without clearing it. Each element must be a JSON object for the cast; a
	 * JSONException in one element skips only that element.
	 */
	public void parseActions(JSONArray objectActions){


		for(int i = 0; i<objectActions.length(); i++){

			try {
				JSONObject action = (JSONObject) objectActions.get(i);
				PushAction.Builder builder = new PushAction.Builder();

				if(action.has("dismiss"))
					builder.setDismiss(action.getString("dismiss"));
				if(action.has("id"))
					builder.setId(action.getString("id"));
				if(action.has("title"))
					builder.setTitle(action.getString("title"));
				// intent is taken only when its value is an object; a string or other value leaves
				// it null.
				if(action.has("intent") && action.optJSONObject("intent")!=null)
					builder.setIntent(action.getJSONObject("intent"));
				if(action.has("deeplink"))
					builder.setDeeplink(action.getString("deeplink"));
				if(action.has("inapp"))
					builder.setUrl(action.getString("inapp"));
				// url is applied after inapp, so when both keys exist, url wins; either one fills
				// the action's url.
				if(action.has("url"))
					builder.setUrl(action.getString("url"));
				if(action.has("mode"))
					builder.setMode(action.getString("mode"));

				this.actions.add(builder.build());
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Produces the text that decodeActions parses: two actions give {actions:[{...},{...}]}, and
	 * none give {actions:[]}.
	 */
	public String actionsToString(){


		String actionList = "{actions:[";

		for(int i = 0; i<actions.size(); i++){
			actionList += actions.get(i).toJsonObject();
			if(i+1<actions.size())
				actionList += ",";
		}

		actionList+="]}";
		return actionList;
	}

	public void setInapp(String inapp){
		this.inapp = inapp;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}


	/**
	 * Fields that are null or empty are omitted, so the default constructor's empty title produces
	 * no title key. Any JSONException is logged and an empty string is returned; the result is
	 * logged at debug level on every call, including calls through toString.
	 */
	public String toJson()
	{
		String jsonString = "";

		JSONObject json = new JSONObject();
		try
		{
			if (!TextUtils.isEmpty(type)) {
				json.put("type", type);
			}

			if (!TextUtils.isEmpty(id)) {
				json.put("id", id);
			}

			if (!TextUtils.isEmpty(title)) {
				json.put("title", title);
			}

			if (!TextUtils.isEmpty(text)) {
				json.put("text", text);
			}


			if (!TextUtils.isEmpty(badge)) {
				json.put("badge", badge);
			}

			if (!TextUtils.isEmpty(sound)) {
				json.put("sound", sound);
			}

			if (!TextUtils.isEmpty(url)) {
				json.put("url", url);
			}

			if (!TextUtils.isEmpty(deeplink)) {
				json.put("deeplink", deeplink);
			}

			if (!TextUtils.isEmpty(inapp)) {
				json.put("inapp", inapp);
			}

			if (!TextUtils.isEmpty(icon)) {
				json.put("icon", icon);
			}

			if (!TextUtils.isEmpty(picture)) {
				json.put("picture", picture);
			}

			if (!TextUtils.isEmpty(campaignId)) {
				json.put("campaignId", campaignId);
			}

			// Actions reuse PushAction.toJsonObject, so a null deeplink, url or intent shows up as
			// the string "null".
			if(this.actions!=null && this.actions.size()>0){
				JSONArray actionsJson = new JSONArray();
				for(int i = 0; i<this.actions.size(); i++){

					actionsJson.put(actions.get(i).toJsonObject());
				}

				json.put("actions", actionsJson);
			}

			// A null or empty map produces no key.
			if (data != null && data.size() > 0)
			{
				JSONObject jsonData = new JSONObject();

				for (Map.Entry<String, String> entry :
						data.entrySet())
				{
					jsonData.put(entry.getKey(), entry.getValue());
				}

				json.put("data", jsonData);
			}


			if (metadata != null && metadata.size() > 0)
			{
				JSONObject jsonMetadata = new JSONObject();

				for (Map.Entry<String, String> entry :
						metadata.entrySet())
				{
					jsonMetadata.put(entry.getKey(), entry.getValue());
				}

				json.put("metadata", jsonMetadata);
			}

			jsonString = json.toString();
		} catch (JSONException ex)
		{
			PushLog.error(PushMessage.class.getSimpleName(), ex);
		}

		PushLog.debug(PushMessage.class.getSimpleName(), jsonString);

		return jsonString;
	}


	@Override
	public String toString()
	{
		return toJson();
	}

	/**
	 * Field order here is the contract with the private Parcel constructor; new fields go into
	 * both methods at the same position.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.type);
		dest.writeString(this.id);
		dest.writeString(this.title);
		dest.writeString(this.text);
		dest.writeString(this.badge);
		dest.writeString(this.sound);
		dest.writeString(this.url);
		dest.writeString(this.deeplink);
		dest.writeString(this.inapp);
		dest.writeString(this.icon);
		dest.writeString(this.picture);
		dest.writeString(this.campaignId);

		// Actions travel as one encoded string, which decodeActions decodes and parses back on read.
		dest.writeString(Uri.encode(this.actionsToString()));

		Bundle bundle = new Bundle();
		// Both constructors set data to a map, which this loop relies on.
		for (Map.Entry<String, String> entryData : data.entrySet())
			bundle.putString(entryData.getKey(), entryData.getValue());
		dest.writeBundle(bundle);
	}

}
