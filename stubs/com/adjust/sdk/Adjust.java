// Stand-in for the Adjust SDK: a tracked event is written as one log line, tag "Adjust".
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
	/**
	 * Only logs; the real Adjust.trackEvent queues the event for sending to Adjust's servers.
	 */
	public static void trackEvent(AdjustEvent event) {
		Log.i("Adjust", "event " + event.eventToken + " revenue=" + event.revenue + " " + event.currency
				+ " orderId=" + event.orderId + " params=" + event.callbackParameters);
	}
}
