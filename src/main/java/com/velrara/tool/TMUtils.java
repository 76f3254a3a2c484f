/*
 * Reads the telephony device id through Unity's current activity.
 */
package com.velrara.tool;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

public class TMUtils {
    /** The device id of Unity's current activity; it throws where the device refuses it. */
    public static String IMEI() {
        TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs the phone-state permission, and newer Android versions refuse it with
        // a SecurityException; a null id becomes empty.
        String deviceId = tm.getDeviceId();
        return deviceId == null ? "" : deviceId;
    }
}
