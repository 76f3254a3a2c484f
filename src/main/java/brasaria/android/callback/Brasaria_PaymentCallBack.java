/*
 * Payment outcomes sent to the game, each with a result code, the server's order id and the game's
 * own ExtendParams string.
 */
package brasaria.android.callback;

public interface Brasaria_PaymentCallBack {
	void Brasaria_OrderSuccess(int code, String ssid, String pbid);

	void Brasaria_PaymentFail(int code, String ssid, String pbid);

	void Brasaria_PaymentSuccess(int code, String ssid, String pbid);
}
