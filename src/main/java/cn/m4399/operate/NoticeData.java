/*
 * Keeps the last non-null payload handed to parse; a later parse replaces it whole rather than
 * merging.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A JSON reply kept as it came: the callers read its fields by name. The JSON dispatcher hands
 * the reply's payload to parse.
 */
public class NoticeData {
    private JSONObject json = new JSONObject();

    public void parse(JSONObject json) {
        // A null payload keeps the empty object, so getJson never returns null.
        if (json != null) {
            this.json = json;
        }
    }

    public JSONObject getJson() {
        return json;
    }
}
