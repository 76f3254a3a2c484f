/*
 * Holds the SDK's shared state in one lazily created instance plus a static activity: the manifest
 * settings that Brasaria_Init fills, the role that Brasaria_SetGameInfo sets, and the order of the
 * pay in progress. Brasaria_Entry writes this state; Brasaria_Statics, the service-code entry and
 * the debug-log sender read it.
 */
package brasaria.android.pay;

import android.app.Activity;

import org.json.JSONObject;

/** What the SDK holds while it runs: the activity, its settings, the role and the current order. */
public class Brasaria_Entry_Model {
	/**
	 * Static, and replaced by each getInstance(Activity) call of the entry classes; everything
	 * that shows UI or posts to the UI thread uses it.
	 */
	public static Activity mActivity;
	private static Brasaria_Entry_Model mModel;

	public Brasaria_NetInitData netInitData = new Brasaria_NetInitData();
	/**
	 * Null between pays and while an order is being created; Brasaria_Statics then reports an
	 * empty ssid.
	 */
	public Brasaria_ChargeInfo mChargeInfo;
	public JSONObject mGameInfo = new JSONObject();

	public static synchronized Brasaria_Entry_Model getInstance() {
		if (mModel == null) {
			mModel = new Brasaria_Entry_Model();
		}
		return mModel;
	}

	/** The order made at the server for the current payment. */
	public static class Brasaria_ChargeInfo {
		private final String orderId;

		public Brasaria_ChargeInfo(String orderId) {
			this.orderId = orderId;
		}

		public String getOrderId() {
			return orderId;
		}
	}

	/** The settings read from the manifest at init. */
	public static class Brasaria_NetInitData {
		/**
		 * All settings start empty, so IsNull treats every page as unconfigured until init reads
		 * the manifest.
		 */
		public String Billing_Url = "";
		public String Statistics_url = "";
		public String UserCenter_Url = "";
		public String ActivityNotice_Url = "";
		public String Service_Url = "";
		public String ServiceId = "";
		public String ChannelId = "";
		/**
		 * Debug logs are sent only while this is "1".
		 */
		public String LogSwitch = "0";

		public String getBilling_Url() {
			return Billing_Url;
		}

		public String getStatistics_url() {
			return Statistics_url;
		}

		public void setLogSwitch(String logSwitch) {
			LogSwitch = logSwitch;
		}
	}
}
