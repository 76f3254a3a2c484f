/*
 * Keeps at most one indeterminate progress dialog app-wide in a static field; Brasaria_Statics
 * hides it on every payment result.
 */
package brasaria.android.view;

import android.app.ProgressDialog;
import android.content.Context;

public class Brasaria_Loading {
	private static ProgressDialog mLoading;

	public static void show_Loading(Context ctx, String text, boolean cancelable) {
		// Showing a new loading first closes any that is still open.
		hide_Loading();
		mLoading = ProgressDialog.show(ctx, null, text, true, cancelable);
	}

	/**
	 * Does nothing when no loading is shown, so repeated calls have no effect.
	 */
	public static void hide_Loading() {
		if (mLoading != null) {
			mLoading.dismiss();
			mLoading = null;
		}
	}
}
