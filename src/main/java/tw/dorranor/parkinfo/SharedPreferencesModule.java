/*
 * Reads and writes a SharedPreferences file named after the package, opened in MODE_PRIVATE.
 * Writes go through apply, which updates memory at once and writes to disk later. A JSONArray is
 * stored as its text and rebuilt when read back.
 */
package tw.dorranor.parkinfo;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's stored settings; each getter names the value it gives for a missing key.
 */
public class SharedPreferencesModule<T> {

    private final SharedPreferences sharedPreferences;

    public SharedPreferencesModule(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    public String getStringZero(String key) {
        return sharedPreferences.getString(key, "0");
    }

    public String getStringOne(String key) {
        return sharedPreferences.getString(key, "1");
    }

    public void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBooleanFalse(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    public void putJSONArray(String key, JSONArray value) {
        putString(key, value.toString());
    }

    public JSONArray getJSONArray(String key) {
        try {
            // A missing key reads as "[]", and text that fails to parse also gives an empty array,
            // so this never returns null.
            return new JSONArray(sharedPreferences.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
