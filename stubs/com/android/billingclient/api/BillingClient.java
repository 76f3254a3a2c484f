// Stand-in for Google Play Billing's BillingClient, as Brasaria_Google_Charging uses it. It answers
// unpaid: a launched flow is USER_CANCELED unless a test's own call has put a purchase for that sku
// (putPurchase, which only tests call); queryPurchases lists the put purchases and consumeAsync
// removes one. Listeners are called on the main thread, as Play does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
	public interface SkuType {
		String INAPP = "inapp";
	}

	public interface BillingResponseCode {
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
	}

	private static final List<Purchase> purchases = new ArrayList<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener listener;
	private boolean ready;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		/**
		 * Does nothing here; in Play Billing, build() throws unless this was called.
		 */
		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	/** A purchase that Play holds for its sku. Only tests call this. */
	public static void putPurchase(Purchase purchase) {
		synchronized (purchases) {
			purchases.add(purchase);
		}
	}

	private static BillingResult result(int code) {
		return BillingResult.newBuilder().setResponseCode(code).build();
	}

	public void startConnection(final BillingClientStateListener stateListener) {
		// Ready at once, before the listener runs; Play's client reports ready only after setup
		// finishes.
		ready = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	public void endConnection() {
		ready = false;
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
		final List<SkuDetails> details = new ArrayList<>();
		try {
			for (String sku : params.skus) {
				// Every sku is found, with its id as the title and no price, unlike Play, which
				// answers only for products it knows.
				details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.type).put("title", sku).toString()));
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
			}
		});
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		final List<Purchase> found = new ArrayList<>();
		for (Purchase purchase : queryPurchases(SkuType.INAPP).getPurchasesList()) {
			if (purchase.getSku().equals(params.skuDetails.getSku())) {
				found.add(purchase);
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (found.isEmpty()) {
					listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
				} else {
					listener.onPurchasesUpdated(result(BillingResponseCode.OK), found);
				}
			}
		});
		return result(BillingResponseCode.OK);
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
		boolean removed = false;
		synchronized (purchases) {
			for (Purchase purchase : purchases) {
				if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
					removed = purchases.remove(purchase);
					break;
				}
			}
		}
		final int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				consumeListener.onConsumeResponse(result(code), params.getPurchaseToken());
			}
		});
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		synchronized (purchases) {
			return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<>(purchases));
		}
	}
}
