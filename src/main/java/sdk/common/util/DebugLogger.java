/*
 * Logs debug text under one tag and copies a JSONObject's top-level keys into a HashMap.
 */
package sdk.common.util;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DebugLogger {

	private static final String TAG = "ReaderSDK";

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static Map toMap(JSONObject object) throws JSONException {
		Map map = new HashMap();
		for (Iterator keys = object.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			// Values are copied as stored, so nested objects stay JSONObjects.
			map.put(key, object.get(key));
		}
		return map;
	}
}
