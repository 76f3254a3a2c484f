/*
 * Drives GATBasePlugin's static entry points as Unity would and checks what they do through
 * Robolectric. What Unity receives is read back as log lines tagged "Unity", pay callbacks as
 * lines tagged "DNYMU2", Adjust events as lines tagged "Adjust", and pages from the WebView in the
 * latest dialog. Before every test there is a fresh activity set as UnityPlayer.currentActivity, a
 * Brasaria_Server on the manifest's url, and an initialised SDK. Results that arrive from network
 * threads are awaited by polling the main looper through waitFor.
 */
package com.velrara.sdkmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static brasaria.android.uitls.Brasaria_LocaleUtils.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import brasaria.server.Brasaria_Server;
import brasaria.tools.android.logs.Logs;

/** The calls Unity makes on GATBasePlugin, each run from there to what Unity or the player gets. */
@RunWith(RobolectricTestRunner.class)
public class GATBasePluginTest {
    /**
     * A game's pay request as Unity sends it; its orderId G-1 is what the failure callback must
     * end with.
     */
    public static final String PAY = "{\"goodId\":\"3\",\"paymoney\":\"100\",\"diamondNum\":\"90\",\"CallbackUrl\":\"http://game/cb\",\"orderId\":\"G-1\",\"lv\":\"5\",\"vip\":\"1\"}";
    /**
     * Static so the static helpers can reach them; start() replaces both before each test.
     */
    public static Brasaria_Server server;
    public static Activity act;

    /** What the tests share: the server stand-in and an activity that Unity has started the SDK in. */
    @Before
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so it can host the SDK's
        // dialogs.
        act = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before Init, as Unity would have it set when the plug-in is first called.
        UnityPlayer.currentActivity = act;
        // The server listens on the host and port of the manifest's Brasaria_Server_Url.
        server = Brasaria_Server.start(serverUrl());
        GATBasePlugin.Init(act);
        // Runs what Init posted to the paused main looper, so every test begins after it.
        idle();
    }

    @After
    public void stop() {
        // Frees the port, so the next test's start() can bind the same address again.
        server.stop();
    }

    public static String serverUrl() throws PackageManager.NameNotFoundException {
        // Null when the manifest lacks the entry, and Brasaria_Server.start then fails on the url.
        return act.getPackageManager().getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("Brasaria_Server_Url");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for five seconds at most: the network runs on other threads. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Idles before each check, so work a finished network thread posted is run first; gives
        // false after the 100th try.
        for (int i = 0; i < 100; i++) {
            idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        // ShadowLog keeps every android.util.Log call in order, so the messages come oldest first.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static boolean logged(String tag, String message) {
        // Needs the whole message to match, not a prefix.
        return logs(tag).contains(message);
    }

    private static String lastPage() {
        // Expects the page as the first child of the latest dialog's content view; another layout
        // fails here with a cast or null error.
        WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void init_startsTheChannelAndTurnsSdkLogsOff() throws Exception {
        // Logging is turned on first, so a missing "after init" line proves Init turned it off
        // again.
        Logs.SetLogs(true);
        // Init already ran in start(); a second call must still work and log its start line.
        GATBasePlugin.Init(act);
        idle();
        assertTrue(logged("msg", "Brasaria_Google_Charging, Init start..."));
        Logs.i("msg", "after init");
        assertFalse(logged("msg", "after init"));
    }

    @Test
    public void login_sendsTheLoginJsonThenTheDeepLink() throws Exception {
        Thread.sleep(300); // Init reads the advertising id on its own thread
        // Read here to compare with the deviceID the login JSON carries.
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(act).getId();
        GATBasePlugin.Login(act);
        // Two messages are expected: the login JSON, then the deep-link call.
        assertTrue(waitFor(() -> logs("Unity").size() == 2));
        String login = logs("Unity").get(0);
        assertTrue(login.startsWith("SDKManager.OnLoginSuccess("));
        // The JSON is the text between the first '(' and the last character, so
        // SDKManager.OnLoginSuccess({...}) gives {...}.
        JSONObject obj = new JSONObject(login.substring(login.indexOf('(') + 1, login.length() - 1));
        assertFalse(obj.getString("sid").isEmpty());
        assertEquals("brasaria", obj.getString("strPlatName"));
        assertEquals("1", obj.getString("strAppId"));
        assertEquals(adId, obj.getString("deviceID"));
        assertEquals("Android", obj.getString("deviceOS"));
        // imei must be present but empty.
        assertEquals("", obj.getString("imei"));
        assertEquals("SDKManager.OnDeeplink()", logs("Unity").get(1));
    }

    @Test
    public void logout_sendsLogoutOnlyWhileSignedIn() throws Exception {
        GATBasePlugin.Login(act);
        assertTrue(waitFor(() -> logs("Unity").size() == 2));
        GATBasePlugin.Logout(act);
        idle();
        // Index 2, after the login's two messages.
        assertEquals("SDKManager.OnLogout()", logs("Unity").get(2));
        GATBasePlugin.Logout(act);
        idle();
        // Still three: a second Logout while signed out sends nothing.
        assertEquals(3, logs("Unity").size());
    }

    @Test
    public void reLogin_sendsLogoutThenANewLogin() throws Exception {
        GATBasePlugin.Login(act);
        assertTrue(waitFor(() -> logs("Unity").size() == 2));
        GATBasePlugin.ReLogin(act);
        assertTrue(waitFor(() -> logs("Unity").size() == 4));
        assertEquals("SDKManager.OnLogout()", logs("Unity").get(2));
        assertTrue(logs("Unity").get(3).startsWith("SDKManager.OnLoginSuccess("));
        // The new login message must differ from the first, so it is not a repeat.
        assertNotEquals(logs("Unity").get(0), logs("Unity").get(3));
    }

    @Test
    public void signInWithTheServerDown_sendsNothing() throws Exception {
        server.stop();
        GATBasePlugin.Login(act);
        GATBasePlugin.ReLogin(act);
        // There is no condition to wait for, so a fixed second lets the failed requests finish
        // before checking that nothing arrived.
        Thread.sleep(1000);
        idle();
        assertEquals(0, logs("Unity").size());
        // Started again because @After stops whatever server this field holds.
        server = Brasaria_Server.start(serverUrl());
    }

    @Test
    public void pay_unpaidEndsInPaymentFailWithTheGamesOrder() throws Exception {
        GATBasePlugin.pay(act, PAY);
        // Unpaid because no test put a purchase into the stub BillingClient, so the launched flow
        // is cancelled; the 103 failure line must end with the game's orderId.
        assertTrue(waitFor(() -> logs("DNYMU2").stream().anyMatch(m -> m.startsWith("Ourpalm_PaymentFail===========103|") && m.endsWith("|G-1"))));
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the loading, shown after the order dialog
        // A failed payment tracks no Adjust event.
        assertTrue(logs("Adjust").isEmpty());
    }

    @Test
    public void pay_fillsTheItemFromTheGamesJson() throws Exception {
        // goodId 12 with an empty diamondNum must give count 14 and a "14_Diamonds Gift box" item;
        // goodId 32 below gives a monthly card with count 1.
        GATBasePlugin.pay(act, "{\"goodId\":\"12\",\"paymoney\":\"15\",\"diamondNum\":\"\",\"CallbackUrl\":\"\",\"orderId\":\"G-2\",\"lv\":\"5\",\"vip\":\"1\"}");
        idle();
        assertTrue(logged("DNYMU2", "propCount==========14"));
        assertTrue(logged("DNYMU2", "propDes==========14_Diamonds Gift box"));
        GATBasePlugin.pay(act, "{\"goodId\":\"32\",\"paymoney\":\"30\",\"diamondNum\":\"300\",\"CallbackUrl\":\"\",\"orderId\":\"G-3\",\"lv\":\"5\",\"vip\":\"1\"}");
        idle();
        assertTrue(logged("DNYMU2", "propDes==========1_Monthly card"));
        // a missing key keeps the later defaults, and the payment is still asked for
        GATBasePlugin.pay(act, "{\"goodId\":\"7\",\"paymoney\":\"20\"}");
        idle();
        // With no diamondNum the count part is empty, giving "_Diamonds".
        assertTrue(logged("DNYMU2", "propDes==========_Diamonds"));
        assertTrue(logged("DNYMU2", "ExtendParams=========="));
        // With no orderId the failure line ends in an empty last field.
        assertTrue(waitFor(() -> logs("DNYMU2").stream().anyMatch(m -> m.startsWith("Ourpalm_PaymentFail===========103|") && m.endsWith("|"))));
    }

    @Test
    public void setGameInfo_reachesTheServiceCodeOnlyWithARoleName() throws Exception {
        GATBasePlugin.SetGameInfo(act, "{\"serverName\":\"S7\",\"serverId\":\"7\",\"roleName\":\"Hero\",\"roleId\":\"42\",\"lv\":\"3\",\"vip\":\"0\"}", 1);
        idle();
        assertEquals("1001", GATBasePlugin.GetServiceId(act));
        assertEquals("2001", GATBasePlugin.GetChannelId(act));
        // Service id, channel id, serverId and roleId joined by dashes: 1001, 2001, 7 and 42 give
        // 1001-2001-7-42.
        assertEquals("1001-2001-7-42", GATBasePlugin.GetServiceCode(act));
        // An empty roleName and a missing one must both leave the earlier code unchanged.
        GATBasePlugin.SetGameInfo(act, "{\"serverName\":\"S8\",\"serverId\":\"8\",\"roleName\":\"\",\"roleId\":\"43\",\"lv\":\"3\",\"vip\":\"0\"}", 2);
        GATBasePlugin.SetGameInfo(act, "{\"serverName\":\"S9\",\"serverId\":\"9\"}", 2);
        idle();
        assertEquals("1001-2001-7-42", GATBasePlugin.GetServiceCode(act));
    }

    @Test
    public void userUpLevel_tracksTheLevel() {
        GATBasePlugin.UserUpLevelCallBack(act, "{\"lv\":\"12\"}");
        idle();
        // The stub Adjust prints the callback parameters as a map, so lv 12 shows as {lv=12}.
        assertTrue(logs("Adjust").get(0).endsWith("params={lv=12}"));
    }

    @Test
    public void onAppQuit_exitFinishesTheActivity() {
        GATBasePlugin.OnAppQuit(act);
        idle();
        // The exit dialog alone leaves the activity running; only its positive button finishes it.
        assertFalse(act.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(act.isFinishing());
    }

    @Test
    public void getEnableInterface_sendsTheConfiguredPages() {
        GATBasePlugin.GetEnableInterface();
        // Read with no idle, so the message is sent during the call itself.
        assertEquals("SDKManager.OnEnableInterface({\"userCenter\":\"1\",\"activityNotice\":\"1\",\"customerService\":\"1\"})", logs("Unity").get(0));
    }

    @Test
    public void pages_openInAWebView() throws Exception {
        GATBasePlugin.Login(act);
        assertTrue(waitFor(() -> logs("Unity").size() == 2));
        String login = logs("Unity").get(0);
        String token = new JSONObject(login.substring(login.indexOf('(') + 1, login.length() - 1)).getString("sid");
        GATBasePlugin.ShowUserCenter(act, "");
        idle();
        // The user center url carries the login's sid as tokenId; the other pages are plain server
        // paths, and OpenSpecificWebView loads its url unchanged.
        assertEquals(serverUrl() + "/user/center.do?tokenId=" + token, lastPage());
        GATBasePlugin.OpenActivityNoticeWebView(act);
        idle();
        assertEquals(serverUrl() + "/notice/activity.do", lastPage());
        GATBasePlugin.EnterServiceQuestion();
        idle();
        assertEquals(serverUrl() + "/service/question.do", lastPage());
        GATBasePlugin.OpenSpecificWebView(act, "http://game/news");
        idle();
        assertEquals("http://game/news", lastPage());
    }

    @Test
    public void changeSdkLanguage_switchesToTheMappedLocale() {
        Locale device = Locale.getDefault();
        // Each case is {code passed, default country, expected locale}: "en" gives LOCALE_SG when
        // the country is SG but LOCALE_English under US, and "EN" is expected to give the same
        // locale as "fil".
        Object[][] cases = {{"zh", "US", LOCALE_MY}, {"en", "SG", LOCALE_SG}, {"en", "PH", LOCALE_PH}, {"en", "US", LOCALE_English},
                {"th", "US", LOCALE_TH}, {"ina", "US", LOCALE_IND}, {"ru", "US", LOCALE_RS}, {"fil", "US", LOCALE_TL}, {"EN", "US", LOCALE_TL}};
        try {
            for (Object[] c : cases) {
                // Only the default locale's country varies; its language stays en.
                Locale.setDefault(new Locale("en", (String) c[1]));
                GATBasePlugin.ChangeSDKLanguage((String) c[0]);
                // The case's code is the failure message; the SDK's locale is read back from the
                // activity's resources.
                assertEquals((String) c[0], c[2], act.getResources().getConfiguration().getLocales().get(0));
            }
        } finally {
            // Restores the JVM-wide default so later tests do not run under another country.
            Locale.setDefault(device);
        }
    }
}
