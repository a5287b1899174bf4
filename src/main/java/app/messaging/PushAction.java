/*
 * Models one push notification action and converts it to JSON and to a readable string. Builder
 * supplies the defaults, dismiss "0" and mode "foreground", and build creates the action;
 * PushMessage parses actions into this form and serializes them through toJsonObject.
 */
package app.messaging;

import org.json.JSONException;
import org.json.JSONObject;

public class PushAction {


    public String dismiss;
    public String id;
    public String title;
    public JSONObject intent;
    public String deeplink;
    public String url;
    public String mode;

    /**
     * No defaults are applied here; any field may be null, and the conversion methods fill the
     * gaps.
     */
    public PushAction(String dismiss, String id, String title, JSONObject intent, String deeplink, String url, String mode) {
        this.dismiss = dismiss;
        this.id = id;
        this.title = title;
        this.intent = intent;
        this.deeplink = deeplink;
        this.url = url;
        this.mode = mode;
    }

    /**
     * Builds JSON text by concatenation and parses it back; if parsing fails, the trace is printed
     * and an empty JSONObject is returned. Example: the builder's defaults with id "a" give
     * {"dismiss":"0","id":"a","intent":"null","deeplink":"null","url":"null","mode":"foreground"}.
     */
    public JSONObject toJsonObject(){

        JSONObject json = new JSONObject();

        try {
            // Every value but the intent object is written as a quoted string. A null dismiss
            // becomes the text "null", and the intent object is written as a nested object.
            String jsonObject = "{\"dismiss\" : "+JSONObject.quote(String.valueOf(dismiss));
            // Null id and title are left out entirely, while null intent, deeplink and url become
            // the string "null" and a null mode becomes "foreground".
            if(id!=null)
                jsonObject+=",\"id\" : "+JSONObject.quote(id);

            if(title!=null)
                jsonObject+=",\"title\" : "+JSONObject.quote(title);

            if(intent!=null)
                jsonObject+=",\"intent\" : "+intent;
            else
                jsonObject+=",\"intent\" : \"null\"";

            if(deeplink!=null)
                jsonObject+=",\"deeplink\" : "+JSONObject.quote(deeplink);
            else
                jsonObject+=",\"deeplink\" : \"null\"";

            if(url!=null)
                jsonObject+=",\"url\" : "+JSONObject.quote(url);
            else
                jsonObject+=",\"url\" : \"null\"";

            if(mode!=null)
                jsonObject+=",\"mode\" : "+JSONObject.quote(mode);
            else
                jsonObject+=",\"mode\" : \"foreground\"";

            jsonObject+="}\n";
            json = new JSONObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Same fields and null handling as toJsonObject, but with unquoted key=value pairs that are
     * not valid JSON.
     */
    public String toString(){

        String objectString = "\n{dismiss="+dismiss;
        if(id!=null)
            objectString+=",id="+id;

        if(title!=null)
            objectString+=",title="+title;

        if(intent!=null)
            objectString+=",intent="+intent;
        else
            objectString+=",intent=null";

        if(deeplink!=null)
            objectString+=",deeplink="+deeplink;
        else
            objectString+=",deeplink=null";

        if(url!=null)
            objectString+=",url="+url;
        else
            objectString+=",url=null";

        if(mode!=null)
            objectString+=",mode="+mode;
        else
            objectString+=",mode=foreground";

        objectString += "}\n";

        return objectString;
    }

    /**
     * Fields start at dismiss "0", mode "foreground" and null elsewhere; setters accept null and
     * return this for chaining.
     */
    public static class Builder{

        private String dismiss = "0";
        private String id = null;
        private String title = null;
        private JSONObject intent = null;
        private String deeplink = null;
        private String url = null;
        private String mode = "foreground";

        public Builder setDismiss(String dismiss){
            this.dismiss = dismiss;
            return this;
        }

        public Builder setId(String id){
            this.id = id;
            return this;
        }

        public Builder setTitle(String title){
            this.title = title;
            return this;
        }

        public Builder setIntent(JSONObject intent){
            this.intent = intent;
            return this;
        }

        public Builder setDeeplink(String deeplink){
            this.deeplink = deeplink;
            return this;
        }

        public Builder setUrl(String url){
            this.url = url;
            return this;
        }

        public Builder setMode(String mode){
            this.mode = mode;
            return this;
        }

        /**
         * Each call makes a new PushAction from the current values, so one builder can yield
         * several actions.
         */
        public PushAction build(){
            return new PushAction(dismiss, id, title, intent, deeplink, url, mode);
        }
    }
}
