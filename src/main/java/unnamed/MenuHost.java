package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player's play report (the program makes only kind 25): one JSON object per entry shown
 * ("mid", "duration", "time"), sent to the server as its JSON text with each ping.
 */
public final class MenuHost {

    /** A JSONArray of the report entries. */
    public Object items = new JSONArray();

    public MenuHost(int kind) {
    }

    public final void add(JSONObject entry) {
        ((JSONArray) items).put(entry);
    }

    public final void addAll(JSONArray entries) {
        for (int i = 0; i < entries.length(); i++) {
            ((JSONArray) items).put(entries.opt(i));
        }
    }

    /** The JSON text of the entries. */
    @Override
    public final String toString() {
        return items.toString();
    }
}
