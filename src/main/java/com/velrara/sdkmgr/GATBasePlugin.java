/*
 * Connects Unity calls to the Brasaria SDK through static methods. Init registers one listener for
 * the whole session, and its login and account-switch callbacks build a JSON session payload and
 * push it to Unity, so Init has to run before Login or ReLogin for Unity to get their results.
 * Static fields hold what those callbacks need: the latest token, an advertising id filled in by a
 * background thread, and a deeplink id that code outside this class sets. pay and SetGameInfo read
 * a JSON string from Unity, turn it into positional SDK arguments and fall back to defaults for
 * any field they fail to read.
 */
package com.velrara.sdkmgr;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.velrara.tool.TMUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.callback.Brasaria_CallBackListener;
import brasaria.android.callback.Brasaria_PaymentCallBack;
import brasaria.android.opservice.Brasaria_OpService_Entry;
import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.servicecode.entry.Brasaria_ServiceCode_Entry;
import brasaria.android.uitls.Brasaria_LocaleUtils;

/**
 * Static bridge between Unity and the Brasaria SDK. Most entry points post their SDK call to the
 * activity's UI thread and return at once. Results go back to Unity through UnitySendMessage on
 * TmskConfig._BackUnityObject.
 */
public class GATBasePlugin {
    private static final String TAG = "DNYMU2";

    /**
     * Overwritten on each LoginSuccess and each successful account switch, and read only to build
     * the payload right after it is set.
     */
    private static String Brasaria_Token = "";
    /**
     * Set by the background thread started in Init. It stays "" until that lookup succeeds, so a
     * login that finishes first sends an empty deviceID.
     */
    private static String advertisingId = "";          // 设备广告ID
    /**
     * Nothing in this class writes it. Its current value, even "", is sent to Unity after every
     * LoginSuccess.
     */
    public static String deeplinkId = "";

    /**
     * The SDK init is posted to the UI thread and the advertising-id lookup runs on a new thread,
     * so the two run side by side and Init returns before either is done.
     */
    public static void Init(Activity act) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 初始化SDK
                Brasaria_Entry.getInstance(act).Brasaria_Init("1", TmskConfig.GetVersion(act), "", new Brasaria_CallBackListener() {
                    @Override
                    // InitFail: 初始化失败
                    public void Brasaria_InitFail(int code) {
                    }

                    @Override
                    // InitSuccess: 初始化成功
                    public void Brasaria_InitSuccess() {
                        // SDK logging is turned off only after a successful init. InitFail ignores
                        // its code and sends nothing to Unity.
                        Brasaria_ServiceCode_Entry.getInstance(act).SetLogs(false);   //关闭日志
                    }

                    @Override
                    // LoginFail: 登录失败
                    public void Brasaria_LoginFail(int code) {
                    }

                    @Override
                    // LoginSuccess: 登录成功
                    public void Brasaria_LoginSuccess(String tokenId, String userInfo) {
                        // Builds the same six-key payload as the account-switch branch below (sid,
                        // strPlatName, strAppId, deviceID, deviceOS, imei), so Unity parses one
                        // format for both.
                        String cp_platname = TmskConfig.GetPlatName(); //游戏CP平台名字
                        String cp_gameid = TmskConfig.GetGameId();
                        Brasaria_Token = tokenId;
                        String imei = "";
                        // If the IMEI read fails, the error is only logged and imei stays "", so
                        // login still reaches Unity.
                        try {
                            imei = TMUtils.IMEI();
                        } catch (Exception e) {
                            Log.d("KLP", "IMEI异常信息:" + Log.getStackTraceString(e));
                        }
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("sid", Brasaria_Token);
                            obj.put("strPlatName", cp_platname);
                            obj.put("strAppId", cp_gameid);
                            obj.put("deviceID", advertisingId);
                            obj.put("deviceOS", "Android");
                            obj.put("imei", imei);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The login payload is sent before the deeplink message, so Unity always
                        // gets its session before the deeplink id.
                        UnityPlayer.UnitySendMessage(TmskConfig._BackUnityObject, TmskConfig._unityLoginFunc, obj.toString());
                        UnityPlayer.UnitySendMessage(TmskConfig._BackUnityObject, TmskConfig._unitydeeplinkCallback, deeplinkId);
                    }

                    @Override
                    // LogoutFail:注销失败
                    public void Brasaria_LogoutFail(int code) {
                    }

                    @Override
                    // LogoutSuccess:注销成功
                    public void Brasaria_LogoutSuccess() {
                        // An empty string is sent because the logout message carries no data.
                        UnityPlayer.UnitySendMessage(TmskConfig._BackUnityObject, TmskConfig._unityLoginOutFunc, "");
                    }

                    @Override
                    // SwitchingAccount:切换账号
                    public void Brasaria_SwitchingAccount(boolean flag, String tokenId, String userInfo) {
                        // On success, Unity first gets a logout and then a login with the new
                        // token, and unlike LoginSuccess no deeplink message follows. When flag is
                        // false, Unity gets nothing at all.
                        if (flag) {     //切换账号成功，重新登录
                            UnityPlayer.UnitySendMessage(TmskConfig._BackUnityObject, TmskConfig._unityLoginOutFunc, "");
                            String cp_platname = TmskConfig.GetPlatName(); //游戏CP平台名字
                            String cp_gameid = TmskConfig.GetGameId();
                            Brasaria_Token = tokenId;
                            String imei = "";
                            try {
                                imei = TMUtils.IMEI();
                            } catch (Exception e) {
                                Log.d("KLP", "IMEI异常信息:" + Log.getStackTraceString(e));
                            }
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("sid", Brasaria_Token);
                                obj.put("strPlatName", cp_platname);
                                obj.put("strAppId", cp_gameid);
                                obj.put("deviceID", advertisingId);
                                obj.put("deviceOS", "Android");
                                obj.put("imei", imei);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            UnityPlayer.UnitySendMessage(TmskConfig._BackUnityObject, TmskConfig._unityLoginFunc, obj.toString());

                        }
                    }

                    @Override
                    // 点击退出界面上的退出按钮
                    public void Brasaria_ExitGame() {
                        // Finishes the activity that was passed to Init, which is not necessarily
                        // the current one.
                        act.finish();
                    }
                });
            }
        });

        // 获取设备的广告id
        new Thread(new Runnable() {
            // The advertising-id lookup does blocking work, and Google Play services does not
            // allow it on the main thread, so it runs here instead of inside the UI-thread
            // runnable.
            @Override
            public void run() {
                try {
                    // Any failure, such as Play services being unavailable, is only logged and
                    // leaves advertisingId as it was.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(act);
                    advertisingId = adInfo.getId();

                } catch (Exception e) {
                    Log.d("KLP", "异常信息:" + Log.getStackTraceString(e));
                }
            }
        }).start();

    }

    /**
     * Returns nothing. The outcome reaches Unity only through the listener registered in Init.
     */
    public static void Login(Activity act) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 登录
                Brasaria_Entry.getInstance(act).Brasaria_Login();
            }
        });
    }

    public static void Logout(Activity act) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 注销
                Brasaria_Entry.getInstance(act).Brasaria_Logout();
            }
        });
    }

    /**
     * The outcome arrives later through Brasaria_SwitchingAccount in Init's listener, which sends
     * nothing unless its flag is true.
     */
    public static void ReLogin(Activity act) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 切换账号。启动账号切换流程
                Brasaria_Entry.getInstance(act).Brasaria_SwitchAccount();
            }
        });
    }

    /**
     * Expects JSON with goodId, paymoney, diamondNum, CallbackUrl, orderId, lv and vip, read in
     * that order. getString throws on the first missing key, so every field after it keeps its
     * default, and Brasaria_Pay is still called even when args is not valid JSON.
     */
    public static void pay(final Activity act, final String args) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "SDK_PAY args ==========" + args);
                String propId = "";//道具ID
                String chargeCash = "";   //充值金额
                // The currency type is fixed at "2" for every purchase. The name defaults to
                // "Diamonds" unless the goodId checks below change it.
                String currencyType = "2";    //货币类型
                String propName = "Diamonds"; // 道具名称
                String propCount = "";   //道具数量
                String Gameurl = "";   //游戏服务器回调接口
                String ExtendParams = "";   //游戏服务器回调透传参数
                String rolelv = "";//角色等级
                String roleviplv = "";//VIP等级

                try {
                    JSONObject json = new JSONObject(args);
                    propId = json.getString("goodId");  //道具Id
                    chargeCash = json.getString("paymoney"); // 充值金额
                    propCount = json.getString("diamondNum");// 充值获得的道具数量
                    Gameurl = json.getString("CallbackUrl");// 充值回调地址
                    ExtendParams = json.getString("orderId"); // 透传消息，代表的是游戏订单号
                    rolelv = json.getString("lv");   //角色等级
                    roleviplv = json.getString("vip");//vip等级
                    // paymoney is read again as an int, and propCount becomes ceil(paymoney ×
                    // 0.9). For example, 99 gives 89.1, which rounds up to "90". If that read
                    // throws, propCount stays "".
                    if (propCount.isEmpty()) {
                        // 未给出道具数量时按金额的九成向上取整
                        propCount = "" + (int) Math.ceil(json.getInt("paymoney") * 0.9F);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //判断一下道具ID
                if (propId.equals("10") || propId.equals("11") || propId.equals("12") || propId.equals("13") || propId.equals("14") || propId.equals("15") || propId.equals("16")) {
                    propName = "Diamonds Gift box";
                }
                // A monthly card always counts as 1, whatever diamondNum or the 90% fallback gave.
                if (propId.equals("32")) {
                    propName = "Monthly card";
                    propCount = "1";
                }
                // Joins count and name with "_", giving for example "90_Diamonds" or "1_Monthly
                // card".
                String propDes = propCount + "_" + propName;// 道具描述
                //提示信息
                Log.d(TAG, "propId==========" + propId);
                Log.d(TAG, "chargeCash ==========" + chargeCash);
                Log.d(TAG, "currencyType ==========" + currencyType);
                Log.d(TAG, "propName ==========" + propName);
                Log.d(TAG, "propCount==========" + propCount);
                Log.d(TAG, "propDes==========" + propDes);
                Log.d(TAG, "Gameurl==========" + Gameurl);
                Log.d(TAG, "ExtendParams==========" + ExtendParams);
                Log.d(TAG, "rolelv==========" + rolelv);
                Log.d(TAG, "roleviplv==========" + roleviplv);

                // The two role values go after the callback, at the end of the argument list.
                Brasaria_Entry.getInstance(act).Brasaria_Pay(propId, chargeCash, currencyType, propName, propCount, propDes, Gameurl, ExtendParams, new Brasaria_PaymentCallBack() {
                    @Override
                    // OrderSuccess
                    // 订单生成成功
                    public void Brasaria_OrderSuccess(int code, String ssid, String pbid) {
                        // Order creation and payment failure are only logged, and nothing is sent
                        // back to Unity from this callback.
                        Log.d(TAG, "Ourpalm_OrderSuccess===========" + code + "|" + ssid + "|" + pbid);
                    }

                    @Override
                    // 计费失败
                    public void Brasaria_PaymentFail(int code, String ssid, String pbid) {
                        Log.d(TAG, "Ourpalm_PaymentFail===========" + code + "|" + ssid + "|" + pbid);

                    }


                    @Override
                    // 计费成功
                    public void Brasaria_PaymentSuccess(int code, String ssid, String pbid) {
                        Log.d(TAG, "Ourpalm_PaymentSuccess===========" + code + "|" + ssid + "|" + pbid);
                        // Only a successful payment forwards the original args string, unparsed,
                        // to AdjustEvent.PurchaseLog.
                        AdjustEvent.PurchaseLog(args);
                    }
                }, rolelv, roleviplv);
            }
        });
    }

    /**
     * args is ignored, and this makes the same SDK call as GoCenter.
     */
    public static void ShowUserCenter(Activity act, String args) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Brasaria_Entry.getInstance(act).Brasaria_GoCenter();
            }
        });
    }

    /**
     * type is passed through unchanged. The SDK is called only if parsing reached roleName and it
     * is not empty. For example, a missing "serverId" stops parsing before roleName is read, so
     * the call is skipped.
     */
    public static void SetGameInfo(Activity act, String args, int type) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "type的值??=" + type);
                Log.d(TAG, "SetGameInfo args的值??=" + args);

                String ServerName = "";
                String ServerId = "";
                String RoleName = "";
                String RoleId = "";
                String RoleLv = "";
                String RoleVipLv = "";

                try {
                    JSONObject json = new JSONObject(args);
                    ServerName = json.getString("serverName");
                    ServerId = json.getString("serverId");
                    RoleName = json.getString("roleName");
                    RoleId = json.getString("roleId");
                    RoleLv = json.getString("lv");
                    RoleVipLv = json.getString("vip");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An empty role name also covers input that is invalid or cut short, since
                // RoleName is set only after serverName and serverId have been read.
                if (!RoleName.isEmpty()) {
                    Brasaria_Entry.getInstance(act).Brasaria_SetGameInfo(type, ServerName, ServerId, RoleName, RoleId, RoleLv, RoleVipLv);
                }
            }
        });
    }

    /**
     * Makes no SDK call. It only forwards the raw JSON to AdjustEvent.LevelUpLog on the UI thread.
     */
    public static void UserUpLevelCallBack(Activity act, String args) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "UserUpLevelCallBack args的值??=" + args);
                AdjustEvent.LevelUpLog(args);
            }
        });
    }

    public static void OnAppQuit(Activity act) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The true flag is passed through unchanged to the SDK's exit call.
                Brasaria_Entry.getInstance(act).Brasaria_ExitGame(true);
            }
        });
    }

    /**
     * Unlike most methods here, this runs on the caller's thread and uses
     * UnityPlayer.currentActivity rather than a parameter. It sends its result to Unity instead of
     * returning it.
     */
    public static void GetEnableInterface() {
        Log.d(TAG, "SDK_GetEnableInterface");
        String enable = Brasaria_Entry.getInstance(UnityPlayer.currentActivity).Brasaria_GetEnableInterface();
        Log.d(TAG, "enable======" + enable);
        UnityPlayer.UnitySendMessage(TmskConfig._BackUnityObject, TmskConfig._unityEnableInterfaceFunc, enable);
    }

    public static void EnterServiceQuestion() {
        // Runs on the caller's thread and uses no activity.
        Brasaria_OpService_Entry.getInstance().EnterServiceQuestion();//进入客服中心
    }

    public static void OpenActivityNoticeWebView(Activity act) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Brasaria_Entry.getInstance(act).Brasaria_OpenActivityNoticeWebView();
            }
        });
    }

    public static void GoCenter(Activity act) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Brasaria_Entry.getInstance(act).Brasaria_GoCenter();
            }
        });
    }

    public static void OpenSpecificWebView(Activity act, final String webUrl) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Brasaria_Entry.getInstance(act).Brasaria_OpenSpecificWebView(webUrl);
            }
        });
    }

    public static String GetServiceId(Activity act) {
        // Returns synchronously on the caller's thread, with no UI-thread post. The same holds for
        // GetChannelId and GetServiceCode.
        return Brasaria_Entry.getInstance(act).getServiceId();
    }

    public static String GetChannelId(Activity act) {
        return Brasaria_Entry.getInstance(act).getChannelId();
    }

    public static String GetServiceCode(Activity act) {
        // Always passes an empty string as the argument.
        return Brasaria_ServiceCode_Entry.getInstance(act).Brasaria_getServiceCode("");
    }

    /**
     * Maps Unity language codes to SDK locale constants on the caller's thread. A code not listed
     * here leaves the locale unchanged, and a null language throws NullPointerException at the
     * first equals.
     */
    public static void ChangeSDKLanguage(String language) {
        Log.d(TAG, "language===" + language);
        if (language.equals("zh")) {
            Log.d(TAG, "zh");
            Brasaria_LocaleUtils.updateLocale(UnityPlayer.currentActivity,
                    Brasaria_LocaleUtils.LOCALE_MY);
        } else if (language.equals("en")) {
            Log.d(TAG, "en");
            // For "en", the device's default country picks the locale: "SG" and "PH" get their own
            // constants, and any other country gets LOCALE_English.
            if (Locale.getDefault().getCountry().equals("SG")) {
                Log.d(TAG, "SG");
                Brasaria_LocaleUtils.updateLocale(UnityPlayer.currentActivity,
                        Brasaria_LocaleUtils.LOCALE_SG);
            } else if (Locale.getDefault().getCountry().equals("PH")) {
                Log.d(TAG, "PH");
                Brasaria_LocaleUtils.updateLocale(UnityPlayer.currentActivity,
                        Brasaria_LocaleUtils.LOCALE_PH);
            } else {
                Log.d(TAG, "English");
                Brasaria_LocaleUtils.updateLocale(UnityPlayer.currentActivity,
                        Brasaria_LocaleUtils.LOCALE_English);
            }

        } else if (language.equals("th")) {
            Log.d(TAG, "th");
            Brasaria_LocaleUtils.updateLocale(UnityPlayer.currentActivity,
                    Brasaria_LocaleUtils.LOCALE_TH);
        } else if (language.equals("ina")) {
            Log.d(TAG, "ina");
            Brasaria_LocaleUtils.updateLocale(UnityPlayer.currentActivity,
                    Brasaria_LocaleUtils.LOCALE_IND);
        } else if (language.equals("ru")) {
            Log.d(TAG, "ru");
            Brasaria_LocaleUtils.updateLocale(UnityPlayer.currentActivity,
                    Brasaria_LocaleUtils.LOCALE_RS);
        } else if (language.equals("fil")) {
            Log.d(TAG, "fil");
            Brasaria_LocaleUtils.updateLocale(UnityPlayer.currentActivity,
                    Brasaria_LocaleUtils.LOCALE_TL);
        }
    }
}
