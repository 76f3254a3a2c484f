/*
 * Drives the SDK for the game. Brasaria_Init reads the server and page urls from the manifest into
 * Brasaria_Entry_Model and creates the Google channel, which sign-in, payment and exit then
 * consult first. Sign-in and order creation run on a new thread, call the billing server through
 * Brasaria_Go_Http, and come back on the UI thread to the listener or, for payment, to the channel
 * and Brasaria_Statics. The sign-in token is kept here and added to orders and to the user-center
 * page; getInstance must be called with the current activity before any other method.
 */
package brasaria.android.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.callback.Brasaria_CallBackListener;
import brasaria.android.callback.Brasaria_PaymentCallBack;
import brasaria.android.channels.Google.Brasaria_Google_Charging;
import brasaria.android.pay.gw.Brasaria_GW_ShowDialog;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;
import brasaria.tools.android.secret.DK_CreateSecret;

/**
 * The SDK's entry: init, sign-in, payment, exit and its web pages. Network runs off the UI thread;
 * the listener is called back on it.
 */
public class Brasaria_Entry {
	/**
	 * Paths appended to Billing_Url for sign-in, order creation and debug logs.
	 */
	private static final String Login_Url = "/user/login.do";
	private static final String Order_Url = "/palmBilling/order.do";
	private static final String Statistics_Url = "/statistics/debugLog.do";
	private static Brasaria_Entry mEntry;

	private Brasaria_CallBackListener mListener;
	private Brasaria_Google_Charging mCharging;
	private String mGameVersion;
	private String mTokenId;

	/**
	 * Every call stores act as the shared activity, so the last activity passed is the one all SDK
	 * classes use afterwards.
	 */
	public static synchronized Brasaria_Entry getInstance(Activity act) {
		if (mEntry == null) {
			mEntry = new Brasaria_Entry();
		}
		Brasaria_Entry_Model.mActivity = act;
		return mEntry;
	}

	/**
	 * mCharging is only created here, and only on success, so Brasaria_Login, Brasaria_Pay and
	 * Brasaria_ExitGame need a successful init first.
	 */
	public void Brasaria_Init(String gameType, String gameVersion, String gameExtend, Brasaria_CallBackListener listener) {
		Logs.i("msg", "Brasaria_Entry, Brasaria_Init gameType == " + gameType + ", gameVersion == " + gameVersion + ", gameExtend == " + gameExtend);
		mListener = listener;
		mGameVersion = gameVersion;
		Activity act = Brasaria_Entry_Model.mActivity;
		Brasaria_Entry_Model.Brasaria_NetInitData netInitData = Brasaria_Entry_Model.getInstance().netInitData;
		try {
			// Reads the application's meta-data entries from the manifest; if the lookup fails,
			// every setting keeps its previous value.
			Bundle metaData = act.getPackageManager().getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA).metaData;
			netInitData.Billing_Url = ReadMetaData(metaData, "Brasaria_Server_Url");
			netInitData.ServiceId = ReadMetaData(metaData, "Brasaria_ServiceId");
			netInitData.ChannelId = ReadMetaData(metaData, "Brasaria_ChannelId");
			netInitData.UserCenter_Url = ReadMetaData(metaData, "Brasaria_UserCenter_Url");
			netInitData.ActivityNotice_Url = ReadMetaData(metaData, "Brasaria_ActivityNotice_Url");
			netInitData.Service_Url = ReadMetaData(metaData, "Brasaria_Service_Url");
		} catch (PackageManager.NameNotFoundException e) {
			Logs.e("msg", "Brasaria_Entry, read settings is error, e == " + e);
		}
		// A missing, blank or literal "null" server url fails init with -1, and no channel is
		// created.
		if (Brasaria_Statics.IsNull(netInitData.Billing_Url)) {
			listener.Brasaria_InitFail(-1);
			return;
		}
		// For a Billing_Url of base, the statistics url becomes base/statistics/debugLog.do.
		netInitData.Statistics_url = netInitData.Billing_Url + Statistics_Url;
		// Setting the switch to "0" keeps Brasaria_Statistics_SendDebugLogs from sending anything
		// after init.
		netInitData.setLogSwitch("0");
		mCharging = new Brasaria_Google_Charging();
		mCharging.Init();
		listener.Brasaria_InitSuccess();
	}

	// Numeric settings come as numbers from the manifest.
	private static String ReadMetaData(Bundle metaData, String name) {
		Object value = metaData == null ? null : metaData.get(name);
		return value == null ? "" : value.toString();
	}

	public void Brasaria_Login() {
		// If the channel's Login returns true, the channel has taken over sign-in; otherwise the
		// SDK signs in at its own server.
		if (!mCharging.Login()) {
			SignIn(false);
		}
	}

	/**
	 * Always goes to the server, whatever the channel does, and reports through
	 * Brasaria_SwitchingAccount.
	 */
	public void Brasaria_SwitchAccount() {
		SignIn(true);
	}

	private void SignIn(final boolean isSwitch) {
		final Activity act = Brasaria_Entry_Model.mActivity;
		final String url = Brasaria_Entry_Model.getInstance().netInitData.getBilling_Url() + Login_Url;
		// Concatenating with "" turns a null ANDROID_ID or game version into the text "null", so
		// URLEncoder always gets a value; the query is sent as a GET.
		final String params = "deviceId=" + URLEncoder.encode("" + Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID), StandardCharsets.UTF_8)
				+ "&gameVersion=" + URLEncoder.encode("" + mGameVersion, StandardCharsets.UTF_8);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String tokenId = null;
				String userInfo = null;
				try {
					// No answer (null), bad JSON or a missing tokenId all end here with tokenId
					// null. tokenId is read first, so a reply that has tokenId but no userInfo
					// still signs in, with userInfo null.
					JSONObject res = new JSONObject(new Brasaria_Go_Http(act).Get_HttpString(url, params, false, true, null, 0));
					tokenId = res.getString("tokenId");
					userInfo = res.getString("userInfo");
				} catch (Exception e) {
					Logs.e("msg", "Brasaria_Entry, sign in is error, e == " + e);
				}
				final String token = tokenId;
				final String info = userInfo;
				// The listener and mTokenId are only touched on the UI thread.
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A failed attempt keeps the token from the last successful sign-in.
						if (token != null) {
							mTokenId = token;
						}
						// A switch reports both success and failure through one callback, its flag
						// telling whether a token came back; a plain sign-in fails with -1.
						if (isSwitch) {
							mListener.Brasaria_SwitchingAccount(token != null, token, info);
						} else if (token != null) {
							mListener.Brasaria_LoginSuccess(token, info);
						} else {
							mListener.Brasaria_LoginFail(-1);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Sign-out is local only: it forgets the token without calling the server, and fails with -1
	 * when no one is signed in.
	 */
	public void Brasaria_Logout() {
		if (mTokenId == null) {
			mListener.Brasaria_LogoutFail(-1);
			return;
		}
		mTokenId = null;
		mListener.Brasaria_LogoutSuccess();
	}

	public void Brasaria_Pay(String propId, String chargeCash, String currencyType, String propName, String propCount, String propDes,
			String Gameurl, String ExtendParams, Brasaria_PaymentCallBack callBack, String rolelv, String roleviplv) {
		final Activity act = Brasaria_Entry_Model.mActivity;
		final Brasaria_Entry_Model model = Brasaria_Entry_Model.getInstance();
		// Kept statically so Brasaria_Statics can report this pay later from any thread; starting
		// another pay replaces them.
		Brasaria_Statics.mPaymentCallBack = callBack;
		Brasaria_Statics.mExtendParams = ExtendParams;
		// Cleared so that a failure before the order answer reports an empty ssid instead of the
		// previous order's.
		model.mChargeInfo = null;
		// The dialog stays up during the request; this method closes it on failure, and otherwise
		// hands it to mCharging.Pay.
		final Brasaria_GW_ShowDialog dialog = new Brasaria_GW_ShowDialog(act);
		dialog.show();
		JSONObject data = new JSONObject();
		try {
			data.put("propId", propId);
			data.put("chargeCash", chargeCash);
			data.put("currencyType", currencyType);
			data.put("propName", propName);
			data.put("propCount", propCount);
			data.put("propDes", propDes);
			data.put("Gameurl", Gameurl);
			data.put("ExtendParams", ExtendParams);
			data.put("rolelv", rolelv);
			data.put("roleviplv", roleviplv);
			// mGameInfo is an empty object until Brasaria_SetGameInfo is called; a null mTokenId
			// makes put drop the tokenId key altogether.
			data.put("roleInfo", model.mGameInfo);
			data.put("tokenId", mTokenId);
		} catch (JSONException e) {
			Logs.e("msg", "Brasaria_Entry, Brasaria_Pay create order json is error, e == " + e);
		}
		final String url = model.netInitData.getBilling_Url() + Order_Url;
		// The order JSON is sent DES-encrypted as hex in jsonStr, with dk beside it; the request
		// is a GET.
		final String params = "jsonStr=" + DK_CreateSecret.EncryptByDESFromStringKey(data.toString(), Brasaria_Statics.SecretKey) + "&dk=" + Brasaria_Statics.SecretDK;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// res is null when the request fails, which makes the JSONObject constructor below
				// throw and the pay fail with -4.
				final String res = new Brasaria_Go_Http(act).Get_HttpString(url, params, false, true, null, 0);
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject order = new JSONObject(res);
							// The order's ssid is stored before the channel starts, so every later
							// result reports it.
							model.mChargeInfo = new Brasaria_Entry_Model.Brasaria_ChargeInfo(order.getString("ssid"));
							mCharging.Pay(order, dialog);
						} catch (Exception e) {
							Logs.e("msg", "Brasaria_Entry, Brasaria_Pay order is error, e == " + e);
							dialog.closeDialog();
							Brasaria_Statics.PaymentFail(-4);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Replaces the whole role record on each call; Brasaria_Pay sends it as roleInfo, and
	 * Brasaria_ServiceCode_Entry reads its serverId and roleId.
	 */
	public void Brasaria_SetGameInfo(int type, String ServerName, String ServerId, String RoleName, String RoleId, String RoleLv, String RoleVipLv) {
		JSONObject gameInfo = new JSONObject();
		try {
			gameInfo.put("type", type);
			gameInfo.put("serverName", ServerName);
			gameInfo.put("serverId", ServerId);
			gameInfo.put("roleName", RoleName);
			gameInfo.put("roleId", RoleId);
			gameInfo.put("roleLv", RoleLv);
			gameInfo.put("roleVipLv", RoleVipLv);
		} catch (JSONException e) {
			Logs.e("msg", "Brasaria_Entry, Brasaria_SetGameInfo is error, e == " + e);
		}
		Brasaria_Entry_Model.getInstance().mGameInfo = gameInfo;
	}

	public void Brasaria_ExitGame(boolean showDialog) {
		// If the channel's Exit returns true, the channel handles exit itself and nothing more
		// happens here.
		if (mCharging.Exit()) {
			return;
		}
		if (!showDialog) {
			mListener.Brasaria_ExitGame();
			return;
		}
		Activity act = Brasaria_Entry_Model.mActivity;
		// Only the positive button reaches the listener; cancel just closes the dialog.
		new AlertDialog.Builder(act)
				.setMessage(Brasaria_GetResId.GetString(act, "brasaria_exit_message"))
				.setPositiveButton(Brasaria_GetResId.GetString(act, "brasaria_exit"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.Brasaria_ExitGame();
					}
				})
				.setNegativeButton(Brasaria_GetResId.GetString(act, "brasaria_cancel"), null)
				.show();
	}

	/** Which SDK pages are configured: "1" or "0" for each. */
	public String Brasaria_GetEnableInterface() {
		Brasaria_Entry_Model.Brasaria_NetInitData netInitData = Brasaria_Entry_Model.getInstance().netInitData;
		JSONObject enable = new JSONObject();
		try {
			enable.put("userCenter", Brasaria_Statics.IsNull(netInitData.UserCenter_Url) ? "0" : "1");
			enable.put("activityNotice", Brasaria_Statics.IsNull(netInitData.ActivityNotice_Url) ? "0" : "1");
			enable.put("customerService", Brasaria_Statics.IsNull(netInitData.Service_Url) ? "0" : "1");
		} catch (JSONException e) {
			Logs.e("msg", "Brasaria_Entry, Brasaria_GetEnableInterface is error, e == " + e);
		}
		return enable.toString();
	}

	public void Brasaria_GoCenter() {
		// The token is appended unencoded; when no one is signed in, the url ends in tokenId=null.
		Brasaria_OpenSpecificWebView(Brasaria_Entry_Model.getInstance().netInitData.UserCenter_Url + "?tokenId=" + mTokenId);
	}

	public void Brasaria_OpenActivityNoticeWebView() {
		Brasaria_OpenSpecificWebView(Brasaria_Entry_Model.getInstance().netInitData.ActivityNotice_Url);
	}

	/**
	 * Builds views and a dialog, so it must run on the UI thread; the WebViewClient keeps link
	 * navigation inside this view instead of handing it to a browser.
	 */
	public void Brasaria_OpenSpecificWebView(String url) {
		Logs.i("msg", "Brasaria_Entry, open web view, url == " + url);
		WebView webView = new WebView(Brasaria_Entry_Model.mActivity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		Dialog dialog = new Dialog(Brasaria_Entry_Model.mActivity, android.R.style.Theme_NoTitleBar_Fullscreen);
		dialog.setContentView(webView);
		dialog.show();
	}

	public String getServiceId() {
		return Brasaria_Entry_Model.getInstance().netInitData.ServiceId;
	}

	public String getChannelId() {
		return Brasaria_Entry_Model.getInstance().netInitData.ChannelId;
	}
}
