/*
 * Fixed names the plug-in reports results to in Unity, plus the app's version name, platform name
 * and game id.
 */
package com.velrara.sdkmgr;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

/** The Unity object and methods that receive the plug-in's results, and the game's ids. */
public class TmskConfig {
    public static final String _BackUnityObject = "SDKManager";
    public static final String _unityLoginFunc = "OnLoginSuccess";
    public static final String _unitydeeplinkCallback = "OnDeeplink";
    public static final String _unityLoginOutFunc = "OnLogout";
    public static final String _unityEnableInterfaceFunc = "OnEnableInterface";

    public static String GetVersion(Activity act) {
        try {
            // versionName is the manifest's android:versionName; a failed package lookup gives an
            // empty string.
            return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("KLP", "GetVersion异常信息:" + Log.getStackTraceString(e));
            return "";
        }
    }

    public static String GetPlatName() {
        return "brasaria";
    }

    public static String GetGameId() {
        return "1";
    }
}
