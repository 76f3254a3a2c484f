/*
 * Holds the details of one Google purchase (sku, order ids, purchase data and signatures, result,
 * price, sync url) as a JSON object. It stores that object in private shared preferences under its
 * ssid until the server check answers. save and delete each change one row, committed
 * synchronously; getSaveResult hands back any one remaining row for the resend loop to try again.
 */
package brasaria.android.channels.Google;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.tools.android.logs.Logs;

/** A Google purchase whose server check has not answered yet, kept on the device for the resend loop. */
public class Brasaria_Google_SaveResult {
	private static final String PREFS = "brasaria_google_save";
	/**
	 * Every setter writes into this object and every getter reads from it, so the stored text is
	 * exactly this JSON.
	 */
	private JSONObject data = new JSONObject();

	private void put(String name, String value) {
		try {
			data.put(name, value);
		} catch (JSONException e) {
			Logs.e("msg", "Brasaria_Google_SaveResult, put " + name + " is error, e == " + e);
		}
	}

	public void setGoodid(String goodid) { put("goodid", goodid); }
	public void setOther_ssid(String other_ssid) { put("other_ssid", other_ssid); }
	public void setPurchase_Info(String purchase_Info) { put("purchase_Info", purchase_Info); }
	public void setPurchase_sign(String purchase_sign) { put("purchase_sign", purchase_sign); }
	public void setResult(String result) { put("result", result); }
	public void setSign(String sign) { put("sign", sign); }
	public void setssid(String ssid) { put("ssid", ssid); }
	public void setSynok_url(String synok_url) { put("synok_url", synok_url); }
	public void setPrice(String price) { put("price", price); }

	/**
	 * Getters use optString, so a field that was never set reads as empty instead of throwing.
	 */
	public String getGoodid() { return data.optString("goodid"); }
	public String getOther_ssid() { return data.optString("other_ssid"); }
	public String getPurchase_Info() { return data.optString("purchase_Info"); }
	public String getPurchase_sign() { return data.optString("purchase_sign"); }
	public String getResult() { return data.optString("result"); }
	public String getSign() { return data.optString("sign"); }
	public String getssid() { return data.optString("ssid"); }
	public String getPrice() { return data.optString("price"); }

	private static SharedPreferences Prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void save(Context ctx, Brasaria_Google_SaveResult saveResult) {
		// Keyed by the ssid field, so saving a second result with the same ssid replaces the
		// first.
		Prefs(ctx).edit().putString(saveResult.getssid(), saveResult.data.toString()).commit();
	}

	public static void delete(Context ctx, String ssid) {
		Prefs(ctx).edit().remove(ssid).commit();
	}

	/** One saved result, or null when none is left. */
	public static Brasaria_Google_SaveResult getSaveResult(Context ctx) {
		// getAll gives no set order, so which row comes back is not fixed; a row that fails to
		// parse is logged and skipped but stays stored.
		for (Object value : Prefs(ctx).getAll().values()) {
			try {
				Brasaria_Google_SaveResult saveResult = new Brasaria_Google_SaveResult();
				// The parsed text replaces data wholesale, so every getter then reads the stored
				// fields.
				saveResult.data = new JSONObject((String) value);
				return saveResult;
			} catch (JSONException e) {
				Logs.e("msg", "Brasaria_Google_SaveResult, getSaveResult is error, e == " + e);
			}
		}
		return null;
	}
}
