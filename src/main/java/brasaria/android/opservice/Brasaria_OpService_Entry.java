/*
 * Opens the customer-service page configured at init in the SDK's full-screen web view. The work
 * is moved onto the UI thread of the activity last stored in Brasaria_Entry_Model.
 */
package brasaria.android.opservice;

import android.app.Activity;

import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_Entry_Model;

public class Brasaria_OpService_Entry {
	private static Brasaria_OpService_Entry mEntry;

	public static synchronized Brasaria_OpService_Entry getInstance() {
		if (mEntry == null) {
			mEntry = new Brasaria_OpService_Entry();
		}
		return mEntry;
	}

	/** Opens the customer-service page; callable from any thread. */
	public void EnterServiceQuestion() {
		// The activity is whichever one a getInstance call stored last; if none was stored, this
		// throws a NullPointerException.
		final Activity act = Brasaria_Entry_Model.mActivity;
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Service_Url stays empty until Brasaria_Init reads the manifest.
				Brasaria_Entry.getInstance(act).Brasaria_OpenSpecificWebView(Brasaria_Entry_Model.getInstance().netInitData.Service_Url);
			}
		});
	}
}
