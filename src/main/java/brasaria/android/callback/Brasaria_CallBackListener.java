/*
 * Callbacks the game implements to learn how init, sign-in, sign-out, account switching and exit
 * ended; each failure carries an integer code.
 */
package brasaria.android.callback;

public interface Brasaria_CallBackListener {
	void Brasaria_InitFail(int code);

	void Brasaria_InitSuccess();

	void Brasaria_LoginFail(int code);

	void Brasaria_LoginSuccess(String tokenId, String userInfo);

	void Brasaria_LogoutFail(int code);

	void Brasaria_LogoutSuccess();

	void Brasaria_SwitchingAccount(boolean flag, String tokenId, String userInfo);

	void Brasaria_ExitGame();
}
