/*
 * Builds the code a player quotes to customer service from the manifest ids and the role last set
 * through Brasaria_SetGameInfo, and switches SDK logging on or off.
 */
package brasaria.android.servicecode.entry;

import android.app.Activity;

import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.logs.Logs;

public class Brasaria_ServiceCode_Entry {
	private static Brasaria_ServiceCode_Entry mEntry;

	public static synchronized Brasaria_ServiceCode_Entry getInstance(Activity act) {
		if (mEntry == null) {
			mEntry = new Brasaria_ServiceCode_Entry();
		}
		// Like Brasaria_Entry.getInstance, this replaces the shared activity.
		Brasaria_Entry_Model.mActivity = act;
		return mEntry;
	}

	public void SetLogs(boolean flag) {
		Logs.SetLogs(flag);
	}

	/** The code a player gives customer service: service id, channel id, server id and role id (and extra). */
	public String Brasaria_getServiceCode(String extra) {
		Brasaria_Entry_Model model = Brasaria_Entry_Model.getInstance();
		JSONObject gameInfo = model.mGameInfo;
		// With ServiceId 7, ChannelId 2, serverId s1 and roleId r9, the code is 7-2-s1-r9; before
		// SetGameInfo the last two parts are empty, giving 7-2--.
		String code = model.netInitData.ServiceId + "-" + model.netInitData.ChannelId + "-" + gameInfo.optString("serverId") + "-" + gameInfo.optString("roleId");
		// An extra of x gives 7-2-s1-r9-x; a blank or "null" extra adds nothing.
		return Brasaria_Statics.IsNull(extra) ? code : code + "-" + extra;
	}
}
