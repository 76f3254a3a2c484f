/*
 * Holds the order-encryption key, the current pay's callback and extension text, and a
 * blank-string test. It also turns channel outcomes into calls on the game's payment callback, on
 * the UI thread.
 */
package brasaria.android.pay;

import brasaria.android.callback.Brasaria_PaymentCallBack;
import brasaria.android.view.Brasaria_Loading;

public class Brasaria_Statics {
	/**
	 * Brasaria_Pay encrypts the order with SecretKey (DES uses its first 8 bytes) and sends
	 * SecretDK as the dk parameter.
	 */
	public static final String SecretKey = "Br4s@ria_pay_k3y";
	public static final String SecretDK = "brasaria_dk_1";

	/** The current pay's callback and the game's order (ExtendParams), kept by Brasaria_Entry.Brasaria_Pay. */
	public static Brasaria_PaymentCallBack mPaymentCallBack;
	public static String mExtendParams = "";

	/**
	 * True for null, whitespace-only text and the literal "null"; "0" counts as set.
	 */
	public static boolean IsNull(String s) {
		return s == null || s.trim().length() == 0 || s.equals("null");
	}

	/**
	 * Result kinds passed on are 0 for order made, 1 for paid and 2 for failed with a code; the
	 * first two always carry code 0.
	 */
	public static void PaymentOrderSuccess() {
		PaymentResult(0, 0);
	}

	public static void PaymentSuccess() {
		PaymentResult(1, 0);
	}

	public static void PaymentFail(int code) {
		PaymentResult(2, code);
	}

	// Results may come from any thread: the loading closes and the callback runs on the UI thread.
	private static void PaymentResult(final int result, final int code) {
		Brasaria_Entry_Model.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The loading is closed even when no callback is registered.
				Brasaria_Loading.hide_Loading();
				Brasaria_Entry_Model.Brasaria_ChargeInfo chargeInfo = Brasaria_Entry_Model.getInstance().mChargeInfo;
				String ssid = chargeInfo == null ? "" : chargeInfo.getOrderId();
				if (mPaymentCallBack == null) {
					return;
				}
				if (result == 0) {
					mPaymentCallBack.Brasaria_OrderSuccess(code, ssid, mExtendParams);
				} else if (result == 1) {
					mPaymentCallBack.Brasaria_PaymentSuccess(code, ssid, mExtendParams);
				} else {
					mPaymentCallBack.Brasaria_PaymentFail(code, ssid, mExtendParams);
				}
			}
		});
	}
}
