/*
 * Keeps one JSON row per server order id in private shared preferences, recording the sku bought
 * and when the row was saved, so that a later Google purchase of a sku can be matched back to its
 * newest order. Rows are written by save, found by querySsid, and dropped by delete or, once older
 * than seven days, by deleteInvalidData. Every change is committed synchronously.
 */
package brasaria.android.channels.Google;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.tools.android.logs.Logs;

/** Which order (ssid) a Google sku was bought for, kept on the device while the purchase runs. */
public class Brasaria_GooglePurchase_QueryResult {
	private static final String PREFS = "brasaria_google_query";
	/**
	 * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
	 */
	private static final long VALID_TIME = 7 * 24 * 60 * 60 * 1000L;
	private String goodid;
	private String ssid;

	public void setGoodid(String goodid) {
		this.goodid = goodid;
	}

	public void setssid(String ssid) {
		this.ssid = ssid;
	}

	private static SharedPreferences Prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void save(Context ctx, Brasaria_GooglePurchase_QueryResult queryResult) {
		JSONObject row = new JSONObject();
		try {
			row.put("goodid", queryResult.goodid);
			row.put("ssid", queryResult.ssid);
			row.put("time", System.currentTimeMillis());
		} catch (JSONException e) {
			Logs.e("msg", "Brasaria_GooglePurchase_QueryResult, save is error, e == " + e);
		}
		// The row is keyed by ssid, so saving the same ssid again replaces both its row and its
		// time.
		Prefs(ctx).edit().putString(queryResult.ssid, row.toString()).commit();
	}

	public static void delete(Context ctx, String ssid) {
		Prefs(ctx).edit().remove(ssid).commit();
	}

	/** The ssid of the newest row for that sku, or null. */
	public static String querySsid(Context ctx, String sku) {
		String ssid = null;
		// Starts below any stored time, so even a row whose time reads as 0 can be picked.
		long time = -1;
		for (Object value : Prefs(ctx).getAll().values()) {
			JSONObject row = Row(value);
			// Strictly greater means that when two rows for one sku share a time, the first one
			// seen is kept.
			if (sku.equals(row.optString("goodid")) && row.optLong("time") > time) {
				ssid = row.optString("ssid");
				time = row.optLong("time");
			}
		}
		return ssid;
	}

	/** Drops the rows older than 7 days. */
	public static void deleteInvalidData(Context ctx) {
		SharedPreferences.Editor editor = Prefs(ctx).edit();
		for (Map.Entry<String, ?> entry : Prefs(ctx).getAll().entrySet()) {
			// A row with no readable time gives 0 and is always dropped; a row saved 6 days ago
			// stays and one saved 8 days ago goes.
			if (Row(entry.getValue()).optLong("time") < System.currentTimeMillis() - VALID_TIME) {
				editor.remove(entry.getKey());
			}
		}
		editor.commit();
	}

	/**
	 * Turns a stored value back into JSON; unparsable text becomes an empty object, so one bad row
	 * does not stop the loops above.
	 */
	private static JSONObject Row(Object value) {
		try {
			return new JSONObject((String) value);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}
}
