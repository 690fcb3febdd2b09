/*
 * Holds a popup's fields, which default to empty strings, and fills them from a JSON object in
 * parse. optString turns absent keys into empty strings, and a missing nested object leaves its
 * part at the defaults.
 */
package cn.m4399.operate.popup;

import org.json.JSONObject;

/**
 * A popup the platform sends for a status: its text, up to two buttons, the close icon and the
 * customer service entry. Each button and the close icon carry the action the client performs.
 */
public class PopupData {

    public static class Button {
        public String name = "";
        public String action = "";
        public String param = "";

        /**
         * A missing object leaves the button without name and action.
         */
        void parse(JSONObject json) {
            if (json == null) {
                return;
            }
            // optString yields an empty string for an absent key, so a button that has only a name
            // keeps an empty action and param.
            name = json.optString("name");
            action = json.optString("action");
            param = json.optString("param");
        }
    }

    public static class Service {
        /**
         * Empty when the popup offers no customer service.
         */
        public String url = "";
    }

    public String title = "";
    public String content = "";
    public final Button firstButton = new Button();
    public final Button secondButton = new Button();
    public final Button closeButton = new Button();
    public final Service service = new Service();

    /**
     * json must not be null; unlike Button.parse, this method has no null check.
     */
    void parse(JSONObject json) {
        title = json.optString("title");
        content = json.optString("content");
        firstButton.parse(json.optJSONObject("first_button"));
        secondButton.parse(json.optJSONObject("second_button"));
        closeButton.parse(json.optJSONObject("close_button"));
        JSONObject serviceJson = json.optJSONObject("service");
        // Without a service object the url stays empty, and PopupDialog then hides the service
        // icon.
        if (serviceJson != null) {
            service.url = serviceJson.optString("url");
        }
    }
}
