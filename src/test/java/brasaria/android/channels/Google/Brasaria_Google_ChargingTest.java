/*
 * Runs the Google channel under Robolectric on the host set up by GATBasePluginTest, starting pays
 * through GATBasePlugin.pay or through the channel itself, and reaching private fields and methods
 * by reflection. Purchases are put into the billing client's static list, and answers are pushed
 * straight into its PurchasesUpdatedListener. Outcomes are read back from the logged callback
 * lines, the latest toast, the saved rows and the Adjust log. Each test starts from host.start and
 * ends by stopping the host and emptying the purchase list.
 */
package brasaria.android.channels.Google;

import static com.velrara.sdkmgr.GATBasePluginTest.PAY;
import static com.velrara.sdkmgr.GATBasePluginTest.act;
import static com.velrara.sdkmgr.GATBasePluginTest.idle;
import static com.velrara.sdkmgr.GATBasePluginTest.logged;
import static com.velrara.sdkmgr.GATBasePluginTest.logs;
import static com.velrara.sdkmgr.GATBasePluginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.velrara.sdkmgr.GATBasePlugin;
import com.velrara.sdkmgr.GATBasePluginTest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.server.Brasaria_Server;

/** The Google channel's paths, from a pay that Unity starts to its result. */
@RunWith(RobolectricTestRunner.class)
public class Brasaria_Google_ChargingTest {
	private final GATBasePluginTest host = new GATBasePluginTest();

	@Before
	public void start() throws Exception {
		host.start();
	}

	@After
	public void stop() throws Exception {
		// The purchase list is static on BillingClient, so it is emptied after stopping; otherwise
		// purchases would carry into the next test.
		host.stop();
		((List<?>) field(null, BillingClient.class, "purchases")).clear();
	}

	/**
	 * Reads a private field; owner is null for a static one.
	 */
	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static Brasaria_Google_Charging channel() throws Exception {
		// The channel is the private mCharging created by Brasaria_Init.
		return (Brasaria_Google_Charging) field(Brasaria_Entry.getInstance(act), Brasaria_Entry.class, "mCharging");
	}

	private static BillingClient billingClient() throws Exception {
		return (BillingClient) field(channel(), Brasaria_Google_Charging.class, "billingClient");
	}

	private static Purchase put(String sku, int state) throws Exception {
		// purchaseState 0 is a completed purchase and 4 a pending one, as the tests below use
		// them; the signature does not verify, so the channel's signature check rejects it.
		Purchase purchase = new Purchase("{\"orderId\":\"GPA." + sku + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token." + sku
				+ "\",\"purchaseState\":" + state + "}", "c2lnbmF0dXJl");
		BillingClient.putPurchase(purchase);
		return purchase;
	}

	private static List<String> results(String kind) {
		List<String> results = new ArrayList<>();
		for (String message : logs("DNYMU2")) {
			// A callback line is the kind name, eleven '=' signs, then code|ssid|pbid; skipping
			// from the first '=' by 11 keeps that tail, so a PaymentFail line yields, for example,
			// 102|S1|G-1.
			if (message.startsWith("Ourpalm_" + kind + "===========")) {
				results.add(message.substring(message.indexOf('=') + 11));
			}
		}
		return results;
	}

	private static List<String> failCodes() {
		List<String> codes = new ArrayList<>();
		for (String result : results("PaymentFail")) {
			// The code is the text before the first '|'.
			codes.add(result.substring(0, result.indexOf('|')));
		}
		return codes;
	}

	private static BillingResult answer(int code) {
		return BillingResult.newBuilder().setResponseCode(code).build();
	}

	@Test
	public void pay_eachFailureAnswerReachesThePaymentCallback() throws Exception {
		// A first pay on this host ends in one failure on its own (code 103 in the list below),
		// which is awaited before the listener is driven by hand.
		GATBasePlugin.pay(act, PAY);
		assertTrue(waitFor(() -> failCodes().size() == 1));
		PurchasesUpdatedListener listener = (PurchasesUpdatedListener) field(billingClient(), BillingClient.class, "listener");
		// ITEM_ALREADY_OWNED is response code 7; the expected list below gives it code 102, and
		// its toast shows the 7.
		listener.onPurchasesUpdated(answer(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
		idle();
		assertEquals("Payment failed:[7]", ShadowToast.getTextOfLatestToast());
		// Response code 6 and a null result each fail with -4.
		listener.onPurchasesUpdated(answer(6), null);
		listener.onPurchasesUpdated(null, null);
		// With no order stored, Pay fails with 100.
		Brasaria_Entry_Model.getInstance().mChargeInfo = null;
		channel().Pay();
		idle();
		// Codes in call order: the first pay, response 7, response 6, the null result, then Pay
		// without an order.
		assertEquals(List.of("103", "102", "-4", "-4", "100"), failCodes());
	}

	@Test
	public void pay_aPutPurchaseFailsTheSignatureCheckAndAPendingOneIsOrdered() throws Exception {
		// A completed purchase that fails the signature check ends the pay with -4 and is not
		// consumed, so it is still listed afterwards.
		Purchase purchase = put("brasaria.3", 0);
		GATBasePlugin.pay(act, PAY);
		assertTrue(waitFor(() -> failCodes().size() == 1));
		assertEquals("-4", failCodes().get(0));
		assertTrue(billingClient().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().contains(purchase));
		put("brasaria.4", 4);
		// Replacing the quoted 3 in PAY with 4 aims the pay at brasaria.4, already put as pending,
		// which ends in an order success and the pending toast instead of a payment.
		GATBasePlugin.pay(act, PAY.replace("\"3\"", "\"4\""));
		assertTrue(waitFor(() -> results("OrderSuccess").size() == 1));
		assertEquals("Your payment is pending. The item arrives once it is completed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverCheck_answersEndThePayAndTheLoopResendsWhatIsLeft() throws Exception {
		GATBasePlugin.pay(act, PAY);
		assertTrue(waitFor(() -> failCodes().size() == 1));
		// The first pay's order id, reused by every server check below.
		String ssid = Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId();
		Purchase purchase = put("brasaria.3", 0);
		// server_check is private, so it is invoked by reflection with the ssid, the purchase and
		// "1".
		Method serverCheck = Brasaria_Google_Charging.class.getDeclaredMethod("server_check", String.class, Purchase.class, String.class);
		serverCheck.setAccessible(true);

		// unpaid at the server: fail, and the saved result goes
		serverCheck.invoke(channel(), ssid, purchase, "1");
		assertTrue(waitFor(() -> failCodes().size() == 2));
		assertEquals("102", failCodes().get(1));
		assertNull(Brasaria_Google_SaveResult.getSaveResult(act));

		// server down: fail, and the saved result stays for the loop
		GATBasePluginTest.server.stop();
		serverCheck.invoke(channel(), ssid, purchase, "1");
		assertTrue(waitFor(() -> failCodes().size() == 3));
		assertEquals("102", failCodes().get(2));
		assertNotNull(Brasaria_Google_SaveResult.getSaveResult(act));

		// the loop re-sends it once the server is back
		GATBasePluginTest.server = Brasaria_Server.start(GATBasePluginTest.serverUrl());
		GATBasePluginTest.server.markPaid(ssid);
		// mRunnable_paydata is a static field holding the resend loop; calling its net_run
		// directly runs one pass at once.
		Object loop = field(null, Brasaria_Google_Charging.class, "mRunnable_paydata");
		Method netRun = loop.getClass().getDeclaredMethod("net_run");
		netRun.setAccessible(true);
		netRun.invoke(loop);
		assertNull(Brasaria_Google_SaveResult.getSaveResult(act));

		// paid: success, with the game's purchase event
		serverCheck.invoke(channel(), ssid, purchase, "1");
		assertTrue(waitFor(() -> results("PaymentSuccess").size() == 1));
		// The success line holds code 0, the order's ssid and G-1, the ExtendParams that this pay
		// carried.
		assertEquals("0|" + ssid + "|G-1", results("PaymentSuccess").get(0));
		// The Adjust log shows a purchase event of 100.0 USD for order G-1.
		assertTrue(logged("Adjust", "event p8k2rx revenue=100.0 USD orderId=G-1 params={}"));
		assertNull(Brasaria_Google_SaveResult.getSaveResult(act));
	}

	@Test
	public void onResume_rechecksOwnedPurchasesUntilDestroyed() throws Exception {
		put("brasaria.5", 0);
		Thread.sleep(500); // the check that Init started may see it too
		// Baseline count of signature checks, each of which is logged under IABUtil/Security.
		int checks = logs("IABUtil/Security").size();
		// onResume while connected checks owned purchases once more.
		channel().onResume();
		assertTrue(waitFor(() -> logs("IABUtil/Security").size() == checks + 1));
		BillingClient billingClient = billingClient();
		// Destroyed ends the billing connection, after which onResume starts no check.
		channel().Destroyed();
		assertTrue(!billingClient.isReady());
		channel().onResume();
		// Gives any late check time to be logged before the count is compared.
		Thread.sleep(300);
		assertEquals(checks + 1, logs("IABUtil/Security").size());
	}

	@Test
	@Config(instrumentedPackages = "brasaria.android.channels.Google") // so that SystemClock moves its clock
	public void deleteInvalidData_dropsOnlyRowsOlderThanSevenDays() {
		long day = 24 * 60 * 60 * 1000L;
		// now is the start; the clock is then moved forward by whole days.
		long now = ShadowSystem.currentTimeMillis();
		Brasaria_GooglePurchase_QueryResult row = new Brasaria_GooglePurchase_QueryResult();
		row.setGoodid("old.sku");
		row.setssid("S-old");
		Brasaria_GooglePurchase_QueryResult.save(act, row);
		// Six days on, a second row is saved under another ssid, so both rows exist.
		SystemClock.setCurrentTimeMillis(now + 6 * day);
		row.setGoodid("new.sku");
		row.setssid("S-new");
		Brasaria_GooglePurchase_QueryResult.save(act, row);
		// At six days the old row is under the seven-day limit and stays.
		Brasaria_GooglePurchase_QueryResult.deleteInvalidData(act);
		assertEquals("S-old", Brasaria_GooglePurchase_QueryResult.querySsid(act, "old.sku"));
		// At eight days the old row is past the limit and goes, while the new one, two days old,
		// stays.
		SystemClock.setCurrentTimeMillis(now + 8 * day);
		Brasaria_GooglePurchase_QueryResult.deleteInvalidData(act);
		assertNull(Brasaria_GooglePurchase_QueryResult.querySsid(act, "old.sku"));
		assertEquals("S-new", Brasaria_GooglePurchase_QueryResult.querySsid(act, "new.sku"));
	}
}
