/*
 * Plays one scripted session against a live Brasaria_Server rather than checking results: Init,
 * purchase, pages, language change, re-login and exit. After each call it prints the new log
 * lines. The field shown is a cursor into Robolectric's log list, so each step prints only what
 * was logged since the previous step. Those lines are filtered to Unity messages, Adjust events
 * and Ourpalm_ pay callbacks.
 */
package com.velrara.sdkmgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import brasaria.server.Brasaria_Server;

/**
 * Plays Unity's part: starts the SDK's server stand-in, calls GATBasePlugin's entries in a game's
 * order and prints every message Unity receives (with the pay callbacks and Adjust events).
 * Run it with: mvn -B -ntp test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Number of log lines already handled; step starts its printout at this index and moves it to
     * the end.
     */
    private int shown;

    @Test
    public void play() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = act;
        String serverUrl = act.getPackageManager().getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("Brasaria_Server_Url");
        Brasaria_Server server = Brasaria_Server.start(serverUrl);
        // The finally stops the server even when a step throws, freeing its port.
        try {
            step("Init", () -> GATBasePlugin.Init(act));
            step("Login", () -> GATBasePlugin.Login(act));
            step("SetGameInfo", () -> GATBasePlugin.SetGameInfo(act, "{\"serverName\":\"S1\",\"serverId\":\"1\",\"roleName\":\"Hero\",\"roleId\":\"42\",\"lv\":\"10\",\"vip\":\"2\"}", 1));
            // No purchase is put into the stub billing, so the flow is cancelled and the printed
            // pay callbacks are failures.
            step("pay", () -> GATBasePlugin.pay(act, "{\"goodId\":\"3\",\"paymoney\":\"100\",\"diamondNum\":\"\",\"CallbackUrl\":\"http://game/cb\",\"orderId\":\"G-1001\",\"lv\":\"10\",\"vip\":\"2\"}"));
            step("UserUpLevelCallBack", () -> GATBasePlugin.UserUpLevelCallBack(act, "{\"lv\":\"11\"}"));
            step("GetEnableInterface", () -> GATBasePlugin.GetEnableInterface());
            // These calls return their values rather than logging them, so the step prints them
            // itself.
            step("GetServiceId / GetChannelId / GetServiceCode", () -> System.out.println("  returned " + GATBasePlugin.GetServiceId(act)
                    + " / " + GATBasePlugin.GetChannelId(act) + " / " + GATBasePlugin.GetServiceCode(act)));
            step("ChangeSDKLanguage(th)", () -> GATBasePlugin.ChangeSDKLanguage("th"));
            // Printed outside a step because the locale change shows in no log line.
            System.out.println("  SDK locale now " + act.getResources().getConfiguration().getLocales().get(0));
            step("ShowUserCenter", () -> GATBasePlugin.ShowUserCenter(act, ""));
            // Each page opens in the latest dialog; printPage reads that dialog's WebView.
            printPage();
            step("OpenActivityNoticeWebView", () -> GATBasePlugin.OpenActivityNoticeWebView(act));
            printPage();
            step("EnterServiceQuestion", () -> GATBasePlugin.EnterServiceQuestion());
            printPage();
            step("OpenSpecificWebView", () -> GATBasePlugin.OpenSpecificWebView(act, serverUrl + "/news.html"));
            printPage();
            step("ReLogin", () -> GATBasePlugin.ReLogin(act));
            step("Logout", () -> GATBasePlugin.Logout(act));
            // The exit dialog appears only once the main looper runs, so it is idled before the
            // positive button is clicked.
            step("OnAppQuit, then the player picks Exit", () -> {
                GATBasePlugin.OnAppQuit(act);
                shadowOf(Looper.getMainLooper()).idle();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            });
            System.out.println("  activity finishing: " + act.isFinishing());
        } finally {
            server.stop();
        }
    }

    private static void printPage() {
        // Expects the WebView as the first child of the dialog's content view.
        WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("  a WebView opens " + shadowOf(page).getLastLoadedUrl());
    }

    private void step(String name, Runnable call) throws InterruptedException {
        System.out.println("Unity calls " + name);
        call.run();
        // Ten rounds of idling and 100 ms sleeps, about a second, give network threads time to
        // post; the last idle runs what arrived during the final sleep.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Only lines from index shown on, that is, those logged during this step.
        for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(shown, ShadowLog.getLogs().size())) {
            if (item.tag.equals("Unity") || item.tag.equals("Adjust") || item.msg.startsWith("Ourpalm_")) {
                System.out.println("  " + item.tag + ": " + item.msg);
            }
        }
        shown = ShadowLog.getLogs().size();
    }
}
