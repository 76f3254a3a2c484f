/*
 * Wraps android.util.Log behind one process-wide switch, on by default, which
 * Brasaria_ServiceCode_Entry.SetLogs flips; when it is off, errors are silenced too.
 */
package brasaria.tools.android.logs;

import android.util.Log;

public class Logs {
	private static boolean isLog = true;

	public static void SetLogs(boolean flag) {
		isLog = flag;
	}

	public static void i(String tag, String msg) {
		if (isLog) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (isLog) {
			Log.e(tag, msg);
		}
	}
}
