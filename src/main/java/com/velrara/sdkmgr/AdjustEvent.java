/*
 * Parses the game's JSON and sends one Adjust event per purchase or level-up; malformed input is
 * logged under DNYMU2 and sends nothing.
 */
package com.velrara.sdkmgr;

import android.util.Log;

import com.adjust.sdk.Adjust;

import org.json.JSONException;
import org.json.JSONObject;

/** Adjust events for the game's purchases and level-ups, built from the JSON the game passes. */
public class AdjustEvent {
    private static final String TAG = "DNYMU2";
    private static final String PURCHASE_TOKEN = "p8k2rx";
    private static final String LEVEL_UP_TOKEN = "l4v9up";

    public static void PurchaseLog(String args) {
        try {
            JSONObject json = new JSONObject(args);
            com.adjust.sdk.AdjustEvent event = new com.adjust.sdk.AdjustEvent(PURCHASE_TOKEN);
            // {"paymoney":100,"orderId":"G-1"} sends revenue 100.0 USD with order id G-1; the
            // currency is always USD.
            event.setRevenue(json.getDouble("paymoney"), "USD");
            event.setOrderId(json.getString("orderId"));
            Adjust.trackEvent(event);
        } catch (JSONException e) {
            Log.d(TAG, "PurchaseLog异常信息:" + Log.getStackTraceString(e));
        }
    }

    public static void LevelUpLog(String args) {
        try {
            JSONObject json = new JSONObject(args);
            com.adjust.sdk.AdjustEvent event = new com.adjust.sdk.AdjustEvent(LEVEL_UP_TOKEN);
            // getString also accepts a number, so {"lv":5} sends lv 5 as a callback parameter.
            event.addCallbackParameter("lv", json.getString("lv"));
            Adjust.trackEvent(event);
        } catch (JSONException e) {
            Log.d(TAG, "LevelUpLog异常信息:" + Log.getStackTraceString(e));
        }
    }
}
