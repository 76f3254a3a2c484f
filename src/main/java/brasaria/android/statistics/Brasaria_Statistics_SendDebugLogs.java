/*
 * Posts a typed debug line to the statistics url built at init, on a new thread, and only while
 * the shared log switch is "1".
 */
package brasaria.android.statistics;

import android.content.Context;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.tools.android.http.Brasaria_Go_Http;

public class Brasaria_Statistics_SendDebugLogs {
	private final Context mContext;

	public Brasaria_Statistics_SendDebugLogs(Context context) {
		mContext = context;
	}

	/** Sends one debug line to the statistics url, off the UI thread, while the log switch is "1". */
	public void SendLog(String type, String text) {
		final Brasaria_Entry_Model.Brasaria_NetInitData netInitData = Brasaria_Entry_Model.getInstance().netInitData;
		// Brasaria_Init sets the switch to "0", so nothing is sent unless the switch is later set
		// to "1".
		if (!"1".equals(netInitData.LogSwitch)) {
			return;
		}
		// Both values are URL-encoded as UTF-8 into a form body.
		final String params = "type=" + URLEncoder.encode(type, StandardCharsets.UTF_8) + "&text=" + URLEncoder.encode(text, StandardCharsets.UTF_8);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A POST in UTF-8 with the default timeout; the answer, or null on failure, is
				// ignored.
				new Brasaria_Go_Http(mContext).Get_HttpString(netInitData.getStatistics_url(), params, true, true, null, 0);
			}
		}).start();
	}
}
