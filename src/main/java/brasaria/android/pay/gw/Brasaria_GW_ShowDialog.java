/*
 * A plain, non-cancellable dialog with the ordering text, shown by Brasaria_Pay while the order is
 * created and closed either on failure or by the channel.
 */
package brasaria.android.pay.gw;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import brasaria.android.pay.Brasaria_GetResId;

/** The gateway dialog shown while the order is made at the server. */
public class Brasaria_GW_ShowDialog extends Dialog {
	public Brasaria_GW_ShowDialog(Context context) {
		super(context);
		TextView text = new TextView(context);
		text.setPadding(48, 48, 48, 48);
		text.setText(Brasaria_GetResId.GetString(context, "brasaria_tip_ordering"));
		setContentView(text);
		// Back presses and outside taps do nothing; only closeDialog or dismiss remove it.
		setCancelable(false);
	}

	/**
	 * Calling this when the dialog is already gone does nothing.
	 */
	public void closeDialog() {
		if (isShowing()) {
			dismiss();
		}
	}
}
