/*
 * Runs an in-app purchase through the Play Billing client, then confirms it with a billing server.
 * Init reads the verification key, builds and connects the client, and starts a retry loop. Pay
 * looks up the product, saves the order id for its SKU, and launches the billing flow. Live
 * results and purchases found by queries both go to handlePurchase, which verifies, consumes, then
 * calls server_check to save a signed record and post it encrypted. Result turns the reply into
 * success or failure through the static handler. Records stay saved until the server answers OK or
 * fail, so the loop can resend them.
 */
package brasaria.android.channels.Google;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.billingclient.util.BillingHelper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.pay.gw.Brasaria_GW_ShowDialog;
import brasaria.android.statistics.Brasaria_Statistics_SendDebugLogs;
import brasaria.android.view.Brasaria_Loading;
import brasaria.android.view.Brasaria_Toast;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;
import brasaria.tools.android.secret.DK_CreateMD5;
import brasaria.tools.android.secret.DK_CreateSecret;

public class Brasaria_Google_Charging{
	/**
	 * Path appended to the server billing URL from netInitData to build SYNOK_URL for every
	 * confirmation request.
	 */
	private static final String App_Url = "/palmBilling/googlePlayPay/query.do?";
	/**
	 * Manifest meta-data key that ReadMetaData reads to get the Base64 public key used for
	 * signature checks.
	 */
	private static final String App_KEY = "EncodedPublicKey";
	/**
	 * Stays null if the metadata lookup throws NameNotFoundException; verifyPurchase then treats
	 * every purchase as missing data and returns false.
	 */
	private String base64EncodedPublicKey;
	/**
	 * Rebuilt before each request by both server_check and net_run, and read from their background
	 * threads.
	 */
	private String SYNOK_URL;
	/**
	 * Written by server_check just before it starts the request thread that reads it.
	 */
	private String reqdata;
	private Brasaria_Statistics_SendDebugLogs mSendDebugLogs;
	/**
	 * Product id of the current order, set by Pay(JSONObject, ...) or Analysis_ChargrInfo; product
	 * details and live purchase updates are filtered against it.
	 */
	private String SKU;
	private BillingClient billingClient;
	/**
	 * Static, so one retry loop is shared by the whole process; Init replaces it and Destroyed
	 * stops and clears it.
	 */
	private static Runnable_paydata mRunnable_paydata;
	/**
	 * The retry thread; start() only creates a new one while this is null.
	 */
	private static Thread mThread;
	/**
	 * Set by Pay and read by the connection callbacks, which use it to choose between calling Pay
	 * again and only querying purchases, and to decide whether a lost connection counts as a
	 * payment failure.
	 */
	private boolean isPaying;
	/**
	 * True only after setup finishes with OK; Pay reconnects while it is false and onResume
	 * queries only while it is true.
	 */
	private boolean isConnected;
	
	/**
	 * Result and the consume callback run off the calling thread, so they send message codes here
	 * and the outcome is reported from this handler's looper.
	 */
	private static Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				
				// 10000 means the server confirmed the purchase, 10001 that the server rejected it
				// or gave no usable answer, 10002 that the item is already owned, and 10003 that
				// the purchase is pending.
				switch (msg.what) {
					case 10000:
						// Re-enables the retry loop that server_check paused before sending its
						// request.
						mRunnable_paydata.resume();
						Brasaria_Statics.PaymentSuccess();
						break;
					case 10001:
						mRunnable_paydata.resume();
						Brasaria_Statics.PaymentFail(102);
						break;
					case 10002:
						Brasaria_Toast
						.makeText(
								Brasaria_Entry_Model.mActivity,
								Brasaria_GetResId.GetString(Brasaria_Entry_Model.mActivity,
										"brasaria_pay_fail")+":[7]",
								Toast.LENGTH_SHORT);
						Brasaria_Statics.PaymentFail(102);
						break;
					case 10003:
						Brasaria_Toast
						.makeText(
								Brasaria_Entry_Model.mActivity,
								Brasaria_GetResId.GetString(Brasaria_Entry_Model.mActivity,
										"brasaria_googlelib_string_pay_pending"),
								Toast.LENGTH_SHORT);
						// A pending purchase is reported as an order success, not a payment
						// success; payment is confirmed later, when the purchase becomes PURCHASED
						// and is found by a query.
						Brasaria_Statics.PaymentOrderSuccess();
						break;
					default:
						break;
				}
			}

	};
	
	//----------------------------------------------------------------------------
	
	
	/************************************************************************************************
	  * 实现：SDK初始化接口
	  * @param null
	  * @return void
	************************************************************************************************/
	public void Init() {
		// The order matters: the key must be loaded before any purchase is verified, and the
		// client must be built before ConnectionGoogle calls startConnection. Because isPaying is
		// false here, a successful connection only runs QueryPurchase.
		Logs.i("msg", "Brasaria_Google_Charging, Init start...");
		
    	isConnected = false;
    	isPaying = false;
    	
    	//1.get PublicKey
    	ReadMetaData();
    	
    	//2.Initialize
    	InitGoogle();
    	
    	//3.connect to Google Play billing
    	ConnectionGoogle();
    	
    	// Started after connecting; every three minutes it resends one saved confirmation record,
    	// if there is one.
    	mRunnable_paydata = new Runnable_paydata();
    	mRunnable_paydata.start();
    	
    	// Runs the local order store's cleanup at startup, before any new order is recorded.
    	Brasaria_GooglePurchase_QueryResult.deleteInvalidData(Brasaria_Entry_Model.mActivity);
	}
	
	@SuppressLint("SimpleDateFormat")
	private void testPurchaseQuery()
	{
	}
	
	/**
	 * Reads the key from the application's meta-data; a lookup failure is only logged and leaves
	 * the key unchanged.
	 */
	private void ReadMetaData()
	{
    	try {
			ApplicationInfo appInfo = Brasaria_Entry_Model.mActivity
					.getPackageManager().getApplicationInfo(
							Brasaria_Entry_Model.mActivity.getPackageName(),
							PackageManager.GET_META_DATA);
			base64EncodedPublicKey = appInfo.metaData.getString(App_KEY);
		} catch (PackageManager.NameNotFoundException e) {
			Logs.e("msg", "Brasaria_Google_Charging, ReadMetaData get base64EncodedPublicKey is error, e == "+e);
		}
    	Logs.i("msg", "Brasaria_Google_Charging, ReadMetaData base64EncodedPublicKey == "+base64EncodedPublicKey);
    }
	
	/**
	 * The listener set here gets the outcome of every billing flow that googlePurchase launches.
	 * Pending purchases must be enabled, or PENDING states would not be delivered to
	 * handlePurchase.
	 */
	private void InitGoogle()
	{
		try {
			billingClient = BillingClient.newBuilder(Brasaria_Entry_Model.mActivity)
		            .enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
						@Override
						public void onPurchasesUpdated(BillingResult billingResult,
								List<Purchase> purchases) {
							
							// A missing result is treated as a generic failure, and the saved
							// SKU-to-order record is deleted so that no later query resumes this
							// order.
							if (billingResult == null) {
								Logs.i("msg", "Brasaria_Google_Charging, onPurchasesUpdated other error billingResult is null");
								Brasaria_GooglePurchase_QueryResult.delete(Brasaria_Entry_Model.mActivity, Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId());
								Brasaria_Statics.PaymentFail(-4);
								return;
							}
							
							int code = billingResult.getResponseCode();
							Logs.i("msg", "Brasaria_Google_Charging, onPurchasesUpdated code ="+code);

				            // Only purchases for the current SKU are handled here, with the
				            // current order id and flag "1" so failures reach the caller. A
				            // purchase for any other SKU in the same update is skipped;
				            // QueryPurchase can process it later.
				            if (code == BillingResponseCode.OK && purchases != null) {
				            	Logs.i("msg", "Brasaria_Google_Charging, onPurchasesUpdated BillingResponseCode.OK...");
				            	for (Purchase purchase : purchases) {
				            		if(purchase.getSku().equals(SKU))
				            		{
				            			handlePurchase(Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId(), purchase, "1");
				            		}
						        }
				            }else if (code == BillingResponseCode.USER_CANCELED) {
				            	// Handle an error caused by a user cancelling the purchase flow.
				            	Logs.i("msg", "Brasaria_Google_Charging, onPurchasesUpdated BillingResponseCode.USER_CANCELED...");
				            	// On cancel the saved order record is dropped and failure code 103
				            	// is reported.
				            	Brasaria_GooglePurchase_QueryResult.delete(Brasaria_Entry_Model.mActivity, Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId());
				            	Brasaria_Statics.PaymentFail(103);
				            } else {
				            	Logs.i("msg", "Brasaria_Google_Charging, onPurchasesUpdated other error codes...BillingResponseCode == "+billingResult.getResponseCode());
				            	// Handle any other error codes.
				            	Brasaria_GooglePurchase_QueryResult.delete(Brasaria_Entry_Model.mActivity, Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId());
				            	// Already-owned goes through the handler, which shows a toast and
				            	// reports 102. Every other error code reports -4 directly.
				            	if(code == BillingResponseCode.ITEM_ALREADY_OWNED)
				            	{
				            		mHandler.sendEmptyMessage(10002);
				            	}else{
				            		Brasaria_Statics.PaymentFail(-4);
				            	}
				            }
						}
			        }).build();
		} catch (Exception e) {
			Logs.e("msg", "Brasaria_Google_Charging, InitGoogle is error, e == "+e);
		}
        
	}
	
	/**
	 * Each call starts a new connection attempt. On OK it sets isConnected, then either continues
	 * a payment in progress or scans owned purchases. A setup error, a disconnect or a thrown
	 * exception clears isConnected and reports -4 only while a payment is in progress. Nothing
	 * here reconnects automatically; the next Pay call does.
	 */
	private void ConnectionGoogle()
	{
		try {
			billingClient.startConnection(new BillingClientStateListener() {
	            @Override
	            public void onBillingSetupFinished(BillingResult billingResult) {
	            	if (billingResult.getResponseCode() ==  BillingResponseCode.OK) {
	            		Logs.i("msg", "Brasaria_Google_Charging, startConnection onBillingSetupFinished, BillingResponseCode.OK...");
	            		isConnected = true;
	            		if(isPaying)
	            		{
	            			// Re-enters Pay because the earlier Pay call returned right after
	            			// starting this connection.
	            			Pay();
	            		}else{
	            			QueryPurchase();
	            		}
	            	}
	            	else
	            	{
	            		Logs.i("msg", "Brasaria_Google_Charging, startConnection onBillingSetupFinished, other error code...");
	            		isConnected = false;
	            		if(isPaying)
	            		{
	            			Brasaria_Statics.PaymentFail(-4);
	            		}
	            	}
	            }
	            @Override
	            public void onBillingServiceDisconnected() {
	            	Logs.i("msg", "Brasaria_Google_Charging, startConnection onBillingServiceDisconnected...");
	            	isConnected = false;
	            	if(isPaying)
            		{
            			Brasaria_Statics.PaymentFail(-4);
            		}
	            }
	        });
		} catch (Exception e) {
			// Also catches the case where InitGoogle failed and billingClient is still null.
			Logs.e("msg", "Brasaria_Google_Charging, ConnectionGoogle is error, e == "+e);
			isConnected = false;
			if(isPaying)
    		{
    			Brasaria_Statics.PaymentFail(-4);
    		}
		}
	}
	
	/************************************************************************************************
	  * 实现：SDK支付接口
	  * @param null
	  * @return boolean
	************************************************************************************************/
	public boolean Pay() {
		// Always returns true; the real outcome is reported later through Brasaria_Statics.
		// isPaying is set first so that a connection started below leads back into Pay when setup
		// succeeds.
		isPaying = true;
		Logs.i("msg", "Brasaria_Google_Charging Pay start...");
		
		// Without order info there is no order id to track, so the call fails at once with code
		// 100.
		if(Brasaria_Entry_Model.getInstance().mChargeInfo == null)
        {
        	Logs.i("msg", "Brasaria_Google_Charging, SKU is error...");
        	Brasaria_Statics.PaymentFail(100);
        }else{
        	// If the client is not connected or not ready, Pay only starts a connection here;
        	// onBillingSetupFinished calls Pay again.
        	if(!isConnected || (billingClient != null && !billingClient.isReady()))
        	{
        		Logs.i("msg", "Brasaria_Google_Charging, billingClient is not ready...");
        		ConnectionGoogle();
        	}else{
        		Brasaria_Loading.show_Loading(Brasaria_Entry_Model.mActivity, Brasaria_GetResId.GetString(Brasaria_Entry_Model.mActivity, "brasaria_tip_paying"), false);
            	try {
            		// Any exception thrown while building or sending the product query is reported
            		// as -4.
            		querySkuDetailsAndPay();
                } catch (Exception e) {
                	Logs.e("msg", "Brasaria_Google_Charging, querySkuDetailsAndPay is error, e == "+e);
                	Brasaria_Statics.PaymentFail(-4);
                }
        	}
        }
        
        return true;
	}

	/**
     * 能获取到的商品列表
     */
    private void querySkuDetailsAndPay() {
        // Asks for details of the single current SKU as an INAPP product, then launches the
        // purchase from the callback. An OK response whose list has no matching SKU launches
        // nothing and reports nothing.
        List<String> skuList = new ArrayList<> ();
        skuList.add(SKU);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            	Logs.i("msg", "querySkuDetailsAsync onSkuDetailsResponse, ResponseCode == "+billingResult.getResponseCode());
            	if (billingResult.getResponseCode() == BillingResponseCode.OK && skuDetailsList != null) {
            		// 获取商品的详细信息
                    for (SkuDetails skuDetails:skuDetailsList) {
                        String sku = skuDetails.getSku();
                        String price = skuDetails.getPrice();
                        String PriceCurrencyCode = skuDetails.getPriceCurrencyCode();
                        String Description = skuDetails.getDescription();
                        String OriginalPrice = skuDetails.getOriginalPrice();
                        String Title = skuDetails.getTitle();
                        String Type = skuDetails.getType();
                        Logs.i("msg", "getSkuDetails, sku == "+sku+", price == "+price+", PriceCurrencyCode == "+PriceCurrencyCode+", Description == "+Description+", OriginalPrice == "+OriginalPrice+", Title == "+Title+", Type == "+Type);
                        if(SKU.equals(sku)){
                        	googlePurchase(skuDetails);
                        } 
                    }
				} else {
					Logs.i("msg", "Brasaria_Google_Charging, querySkuDetailsAsync onSkuDetailsResponse other error code...");
					// Sends the response code and order id to the debug log before reporting
					// failure -4.
					SendDebugLogs("Brasaria_Google_Charging querySkuDetailsAndPay is error, ResponseCode == "+billingResult.getResponseCode()+", brasaria_order == "+Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId());
					Brasaria_Statics.PaymentFail(-4);
				}
            }
        });
    }
    
	/**
	 * Saves a record that pairs the SKU with the current order id before launching, so a purchase
	 * later found by QueryPurchase can be traced to its order through querySsid. The launch result
	 * is only logged; the outcome arrives in onPurchasesUpdated. If this throws, the record is
	 * deleted and -4 is reported.
	 */
	private void googlePurchase(SkuDetails skuDetails) {
		try {
			Brasaria_GooglePurchase_QueryResult queryResult_tmp = new Brasaria_GooglePurchase_QueryResult();
			queryResult_tmp.setGoodid(SKU);
			queryResult_tmp.setssid(Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId());
			Brasaria_GooglePurchase_QueryResult.save(Brasaria_Entry_Model.mActivity, queryResult_tmp);
			
			SendDebugLogs("Brasaria_Google_Charging start googlePurchase, brasaria_order == "+Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId());
			
			BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
			BillingResult billingResult = billingClient.launchBillingFlow(Brasaria_Entry_Model.mActivity, flowParams);
			
			Logs.i("msg", "Brasaria_Google_Charging, launchBillingFlow BillingResult responseCode == "+billingResult.getResponseCode());
		} catch (Exception e) {
			Logs.e("msg", "Brasaria_Google_Charging, googlePurchase is error, e == "+e);
			SendDebugLogs("Brasaria_Google_Charging start googlePurchase is error, e == "+e+", brasaria_order == "+Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId());
			Brasaria_GooglePurchase_QueryResult.delete(Brasaria_Entry_Model.mActivity, Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId());
			Brasaria_Statics.PaymentFail(-4);
		}
	}


	/**
	 * ssid is this SDK's order id. flag is "1" only for the live purchase flow, and only then are
	 * failure and pending results sent to the caller; queried purchases use "0" and stay silent. A
	 * PURCHASED purchase is verified, consumed, and then checked by the server.
	 */
	private void handlePurchase(final String ssid, final Purchase purchase, final String flag)
  	{
		if(purchase == null)
		{
			Logs.i("msg", "Brasaria_Google_Charging handlePurchase purchase is null...");
			SendDebugLogs("Brasaria_Google_Charging handlePurchase purchase is null..., brasaria_order == "+ssid);
			if(flag.equals("1"))
    		{
    			Brasaria_Statics.PaymentFail(-4);
    		}
			return;
		}
  		Logs.i("msg", "Brasaria_Google_Charging handlePurchase ssid ="+ssid+", purchase ="+purchase.toString()+", flag ="+flag);
  		try
		{
  			Logs.i("msg", "Brasaria_Google_Charging handlePurchase getPurchaseState ="+purchase.getPurchaseState());
  			int state = purchase.getPurchaseState();
    		if (state == Purchase.PurchaseState.PURCHASED) 
    		{
				  // If the signature check fails, including when the key is missing, the purchase
				  // is not consumed. It stays owned and shows up again in later purchase queries.
				  boolean flag_tmp = verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
				  if(flag_tmp)
				  {
					  //consume
					  ConsumeParams mConsumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken())
																			.setDeveloperPayload(ssid)
																			.build();
					  // The order id is attached as the developer payload. Response code 0 is OK,
					  // and only then does the server check run.
					  billingClient.consumeAsync(mConsumeParams, new ConsumeResponseListener() {
						public void onConsumeResponse(BillingResult paramBillingResult, String paramString) {
							if(paramBillingResult.getResponseCode() == 0)
							{
								server_check(ssid, purchase, flag);
							}else{
								SendDebugLogs("Brasaria_Google_Charging, handlePurchase onConsumeResponse is fail, ResponseCode == "+paramBillingResult.getResponseCode()+", brasaria_order == "+ssid);
								if(flag.equals("1"))
						    	{
						    		Brasaria_Statics.PaymentFail(-4);
						    	}
							}
						}
					  });
				  }else{
					  Logs.i("msg", "Brasaria_Google_Charging, handlePurchase verifyValidSignature is fail...");
					  SendDebugLogs("Brasaria_Google_Charging, handlePurchase verifyValidSignature is fail, brasaria_order == "+ssid);
					  if(flag.equals("1"))
					  {
						  Brasaria_Statics.PaymentFail(-4);
					  }
				  }
    		}
    		else if (state == Purchase.PurchaseState.PENDING) {
    			Logs.i("msg", "Brasaria_Google_Charging handlePurchase getPurchaseState is PENDING...");
    			SendDebugLogs("Brasaria_Google_Charging handlePurchase getPurchaseState is PENDING, brasaria_order == "+ssid);
    		    // Here you can confirm to the user that they've started the pending
    		    // purchase, and to complete it, they should follow instructions that
    		    // are given to them. You can also choose to remind the user in the
    		    // future to complete the purchase if you detect that it is still
    		    // pending.
    			if(flag.equals("1"))
				{
					// A pending purchase is only reported on the live flow; the handler shows a
					// toast and records an order success.
					mHandler.sendEmptyMessage(10003);
				}
    		}
    		else {
    			Logs.i("msg", "Brasaria_Google_Charging handlePurchase getPurchaseState is not PURCHASED...");
    			SendDebugLogs("Brasaria_Google_Charging handlePurchase getPurchaseState is not PURCHASED, brasaria_order == "+ssid);
    	    	// Handle any other error cases.
    			if(flag.equals("1"))
    	    	{
    	    		Brasaria_Statics.PaymentFail(-4);
    	    	}
    		}
  			
  		} catch (Exception e) {
  			Logs.e("msg", "Brasaria_Google_Charging, handlePurchase is error, e == "+e);
  			SendDebugLogs("Brasaria_Google_Charging, handlePurchase is error, e == "+e+", brasaria_order == "+ssid);
  			if(flag.equals("1"))
	    	{
	    		Brasaria_Statics.PaymentFail(-4);
	    	}
		}
  	}
    
    /** 用公钥校验购买数据的签名 */
    private boolean verifyValidSignature(String purchaseData, String signature)
    {
        boolean flag = false;

        try
        {
            Security localSecurity = new Security();
            flag = localSecurity.verifyPurchase(base64EncodedPublicKey, purchaseData, signature);
        }
        catch (IOException localIOException)
        {
        	Logs.e("msg", "Brasaria_Google_Charging, verifyValidSignature is error, e == "+localIOException);
            flag = false;
        }

        return flag;
    }
    
    /**
     * Does nothing unless the client is ready. Otherwise it queries owned INAPP purchases on a new
     * thread and passes each one to handlePurchase with flag "0". The order id for each purchase
     * is looked up by SKU from the records that googlePurchase saved.
     */
    private void QueryPurchase()
    {
    	if (billingClient != null && billingClient.isReady()) {
    		new Thread(new Runnable() {
				public void run() {
					Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
					int ResponseCode = purchasesResult.getBillingResult().getResponseCode();
					Logs.i("msg", "Brasaria_Google_Charging QueryPurchase, ResponseCode == "+ResponseCode);
					List<Purchase> purchases = purchasesResult.getPurchasesList();
					for (Purchase purchase : purchases) {
						Logs.i("msg", "---------------------");
						Logs.i("msg", "orderid == "+purchase.getOrderId());
						Logs.i("msg", "sku == "+purchase.getSku());
						Logs.i("msg", "time == "+purchase.getPurchaseTime());
						Logs.i("msg", "PurchaseState == "+purchase.getPurchaseState());
						// Null unless googlePurchase saved a record for this SKU and server_check
						// has not yet deleted it.
						String ssid = Brasaria_GooglePurchase_QueryResult.querySsid(Brasaria_Entry_Model.mActivity, purchase.getSku());
						Logs.i("msg", "brasaria ssid ="+ssid);
						handlePurchase(ssid, purchase, "0");
						SendDebugLogs("Brasaria_Google_Charging, QueryPurchase, ssid == "+ssid+", purchase ="+purchase);
						Logs.i("msg", "---------------------");
					}
				}
			}).start();
        }
    }
    
    //check server
    private void server_check(final String ssid, final Purchase purchase, final String flag)
	  {
	    	Logs.i("msg", "google server_check ssid ="+ssid+", flag ="+flag);
	    	SendDebugLogs("Brasaria_Google_Charging, server_check start, brasaria_order == "+ssid);
	    	// These two lookups are only logged, to show the SKU record before and after it is
	    	// deleted.
	    	String testid = Brasaria_GooglePurchase_QueryResult.querySsid(Brasaria_Entry_Model.mActivity, purchase.getSku());
	    	Logs.i("msg", "google server_check testid ="+testid);
	    	Brasaria_GooglePurchase_QueryResult.delete(
					Brasaria_Entry_Model.mActivity,
					ssid);
	    	String testid1 = Brasaria_GooglePurchase_QueryResult.querySsid(Brasaria_Entry_Model.mActivity, purchase.getSku());
	    	Logs.i("msg", "google server_check testid1 ="+testid1);
	    	
			// Example: order "A1", Play order "GPA.1", state 1 (PURCHASED) and SKU "gem" give
			// "A1|GPA.1|1|gem|null", which is then hashed with MD5.
			String Strtmp = ssid + "|" + purchase.getOrderId() + "|" + purchase.getPurchaseState() + "|" +purchase.getSku() + "|" + "null";
			String Sign = DK_CreateMD5.Create_MD5(Strtmp);
	    	
			//save
			Brasaria_Google_SaveResult SaveResult = new Brasaria_Google_SaveResult();
			SaveResult.setGoodid(purchase.getSku());
			SaveResult.setOther_ssid(purchase.getOrderId());
			SaveResult.setPurchase_Info(purchase.getOriginalJson());
			SaveResult.setPurchase_sign(purchase.getSignature());
			SaveResult.setResult(Integer.toString(purchase.getPurchaseState()));
			SaveResult.setSign(Sign);
			SaveResult.setssid(ssid);
			SaveResult.setSynok_url("0000");
			SaveResult.setPrice("");
			if(SaveResult != null)
			{
				Brasaria_Google_SaveResult.save(Brasaria_Entry_Model.mActivity, SaveResult);
			}
	    	// Sends only when a billing URL is configured; otherwise it reports -4, and the saved
	    	// record stays in place.
	    	if(!Brasaria_Statics.IsNull(Brasaria_Entry_Model.getInstance().netInitData.getBilling_Url()))
			{
	    		//url
	    		SYNOK_URL = Brasaria_Entry_Model.getInstance().netInitData.getBilling_Url()+App_Url;
	    		//set pause, call again
				mRunnable_paydata.pause();
				
	    		//data
	            JSONObject data = new JSONObject();

	            try
	            {
	                data.put("ssid", ssid);
	                data.put("result", purchase.getPurchaseState());
	                data.put("other_ssid", purchase.getOrderId());
	                data.put("goodid", purchase.getSku());
	                data.put("sign", Sign);
	                data.put("purchase_Info", purchase.getOriginalJson());
	                data.put("purchase_sign", purchase.getSignature());
	                data.put("price", "");
	            }
	            catch (JSONException e)
	            {
	                e.printStackTrace();
	            }
	            
	            Logs.i("msg", "Brasaria_Google_Charging server_check, reqdata == "+data.toString());
	            // The JSON is DES-encrypted with the shared key and sent as the jsonStr parameter,
	            // with dk added.
	            reqdata = DK_CreateSecret.EncryptByDESFromStringKey(data.toString(), Brasaria_Statics.SecretKey);
	            
	            //init thread
	            Thread loopThread = new Thread(new Runnable() {
					public void run() {
						// The request and its Result run on this new thread; GetData gets the Play
						// order id as ssid and this SDK's order id as brasaria_ssid.
						String jsonStr = GetData(SYNOK_URL, "jsonStr=" + reqdata + "&dk=" + Brasaria_Statics.SecretDK, flag, purchase.getOrderId(), ssid);
			            Result(jsonStr);
					}
				});
	            
	            //start thread
	            loopThread.start();
			}else{
				Brasaria_Statics.PaymentFail(-4);
			}
	  }
    
  	/**
  	 * Closes the dialog, takes SKU from google_product_id and hands off to Pay. A missing id or
  	 * any thrown exception reports -4. Always returns true.
  	 */
  	public boolean Pay( JSONObject Order_data, Brasaria_GW_ShowDialog mDialog){
  		
  		try {
  			
  			if(mDialog!= null)
  			{
  				mDialog.closeDialog();
  			}
  			
  			SKU = Order_data.getString("google_product_id");
  			Pay();
  		}catch(Exception e){
  			Brasaria_Statics.PaymentFail(-4);
        }
  		return true;
  	}
  	
	public boolean Login() {
		return false;
	}
  	
    public void onStart() {}
    
    /**
     * Rescans owned purchases when the client is connected, so purchases finished while the app
     * was in the background get consumed and confirmed.
     */
    public void onResume() {
  		//query purchase history
  		if(isConnected)
  		{
  			QueryPurchase();
  		}
  	}
  	
    /**
     * The connection is only ended, and the client released, if it is ready. Stopping the loop
     * clears its run flag and thread reference.
     */
    public void Destroyed() {
  		if (billingClient != null && billingClient.isReady()) {
  			billingClient.endConnection();
  			billingClient = null;
        }
  		if(mRunnable_paydata != null)
  		{
  			mRunnable_paydata.stop();
  			mRunnable_paydata = null;
  		}
    }

	public boolean Exit() {
		return false;
	}

	/**
	 * Returns false and leaves SKU unchanged when google_product_id is missing.
	 */
	public boolean Analysis_ChargrInfo(JSONObject mChargrInfo) {
		Logs.i("msg", "Analysis_ChargrInfo, data == "+mChargrInfo.toString());
		try {
			SKU = mChargrInfo.getString("google_product_id");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Always returns null. With no arguments, reading params[0] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String Channel_Spreads(String... params)
	{
		boolean is = params[0].equals("SkuDetails");
		if (is) 
		{
			
		}else
		{
			is = params[0].equals("DownloadObb");
			if(is)
			{
				
			}
		}
		return null;
		
	}
	public void onActivityResultBrasariaPay(int requestCode,
			int resultCode, Intent data) {
		
		// Only logs; billing results arrive through the purchase listener, not through activity
		// results.
		if(data == null || Brasaria_Statics.IsNull(data.toString()))
		{
			Logs.i("msg", "Brasaria_Google_Charging onActivityResultBrasariaPay null");
		}
	}
	
	//========================================Check data===============================================================
	
	private String GetData(String url, String Reqjson, String flag, String ssid, String brasaria_ssid)
    {
		JSONObject mapres = new JSONObject();
		String res = null;
		try
        {
			Brasaria_Go_Http mGo_Http = new Brasaria_Go_Http(Brasaria_Entry_Model.mActivity);
			res = mGo_Http.Get_HttpString(url, Reqjson, false, true, null, 0);
        }
        catch (Exception e)
        {
        	Logs.e("msg", "Brasaria_Google_Charging, GetData is error, e == "+e);
        }
		//result
		try {
			mapres.put("flag", flag);
			mapres.put("ssid", ssid);
			mapres.put("brasaria_ssid", brasaria_ssid);
			mapres.put("res", res == null ? "" : new JSONObject(res));
        } catch (JSONException e) {
        	Logs.e("msg", "Brasaria_Google_Charging, GetData create result json is error, e == "+e);
        }
		return mapres.toString();
    }

    /**
     * Reads the envelope built by GetData. No usable res, or a result other than OK or fail, means
     * failure for flag "1" and keeps the saved record. OK or fail deletes the record, and on flag
     * "1" also sends 10000 or 10001. If the envelope cannot be parsed, flag stays "0" and nothing
     * is reported.
     */
    private void Result(String json)
    {
    	Logs.i("msg", "Server Check Result, json == "+json.toString());
    	SendDebugLogs("Brasaria_Google_Charging, Server Check Result, result json == "+json.toString());
    	String flag = "0";
        String brasaria_ssid = null;
    	
    	JSONObject data = null;
    	try {
        	//result
    		JSONObject mapres = new JSONObject(json);
    		flag = mapres.getString("flag");
    		brasaria_ssid = mapres.getString("brasaria_ssid");
    		// Throws when res is an empty string or missing, which leaves data null and sends the
    		// request down the failure path.
    		data = mapres.getJSONObject("res");
        } catch (JSONException e1) {
        	Logs.e("msg", "Server Check Result, get json params res is error, e1 == "+e1);
        }
    	
        if (data == null)
        {
        	if(flag.equals("1"))
        	{
        		mHandler.sendEmptyMessage(10001);
        	}
        }
        else
        {
        	
        	String result = null;
        	try
            {
                result = data.getString("result");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        	if (result != null && result.equals("OK"))
            {
        		if(flag.equals("1"))
        		{
            		mHandler.sendEmptyMessage(10000);
            	}
        		// Deletes the saved record by this SDK's order id, so the retry loop stops
        		// resending it.
        		Brasaria_Google_SaveResult.delete(Brasaria_Entry_Model.mActivity, brasaria_ssid);
            }
            else if (result != null && result.equals("fail"))
            {
            	if(flag.equals("1"))
            	{
            		mHandler.sendEmptyMessage(10001);
            	}
            	Brasaria_Google_SaveResult.delete(Brasaria_Entry_Model.mActivity, brasaria_ssid);
            }
            else
            {
            	if(flag.equals("1"))
            	{
            		mHandler.sendEmptyMessage(10001);
            	}
            }
        }
    }
    
    /**
     * Background loop that sleeps three minutes and then calls net_run. pause and resume only
     * toggle the run flag; while it is false, a tick sends nothing.
     */
    class Runnable_paydata implements Runnable {
    	private boolean run = false;
    	
    	@Override
		public void run() {
    		Logs.i("msg", "Runnable_paydata run...");
			while (true) {
				try {
					// 180000 ms = 3 × 60 × 1000, which is three minutes.
					Thread.sleep(180000);// 3*60*1000
					net_run();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
    	
    	//start
    	public void start() {
    		Logs.i("msg", "Runnable_paydata start...");
    		run = true;
    		if (mThread == null) {
    			mThread = new Thread(mRunnable_paydata);
    			mThread.start();
			}
		}
    	
    	//stop
    	public void stop() {
    		Logs.i("msg", "Runnable_paydata stop...");
			run = false;
			if (mThread != null) {
				mThread = null;
			}
		}
    	
    	//resume
    	public void resume() {
    		Logs.i("msg", "Runnable_paydata resume...");
    		run = true;
		}
    	
    	//pause
    	public void pause() {
    		Logs.i("msg", "Runnable_paydata pause...");
    		run = false;
		}
    	
    	//run
    	private void net_run() {
    		Logs.i("msg", "Runnable_paydata net_run...");
    		if(this.run)
    		{
    			Logs.i("msg", "Runnable_paydata net_run, url  == "+Brasaria_Entry_Model.getInstance().netInitData.getBilling_Url());
    			//url
        		if(!Brasaria_Statics.IsNull(Brasaria_Entry_Model.getInstance().netInitData.getBilling_Url()))
        		{
        			SYNOK_URL = Brasaria_Entry_Model.getInstance().netInitData.getBilling_Url()+App_Url;
        			Logs.i("msg", "Runnable_paydata net_run, SYNOK_URL  == "+SYNOK_URL);
        			
        			Brasaria_Google_SaveResult SaveResult = Brasaria_Google_SaveResult.getSaveResult(Brasaria_Entry_Model.mActivity);
        			if(SaveResult != null)
        			{
        				Logs.i("msg", "Runnable_paydata net_run, SaveResult  != null");
        				//data
                        JSONObject data = new JSONObject();

                        try
                        {
			                data.put("ssid", SaveResult.getssid());
			                data.put("result",SaveResult.getResult());
			                data.put("other_ssid",SaveResult.getOther_ssid());
			                data.put("goodid", SaveResult.getGoodid());
			                data.put("sign", SaveResult.getSign());
			                data.put("purchase_Info",SaveResult.getPurchase_Info());
			                data.put("purchase_sign", SaveResult.getPurchase_sign());
			                data.put("price", SaveResult.getPrice());
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        Logs.i("msg", "Runnable_paydata net_run, 发起请求 biu biu biu biu biu biu...");
                        String Runnable_paydata_Reqdata = DK_CreateSecret.EncryptByDESFromStringKey(data.toString(), Brasaria_Statics.SecretKey);
                        String jsonStr = GetData(SYNOK_URL, "jsonStr=" + Runnable_paydata_Reqdata + "&dk=" + Brasaria_Statics.SecretDK, "2",SaveResult.getOther_ssid(),SaveResult.getssid());
                        Result(jsonStr);
        			}
        		}
    		}
    	}
	}
    
    /**
     * Runs on the UI thread. On first use it creates the sender and sets the log switch to "1". A
     * log is sent only when a statistics URL is set.
     */
    private void SendDebugLogs(final String logs) {// 发送错误日志
		Brasaria_Entry_Model.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mSendDebugLogs == null){
					mSendDebugLogs = new Brasaria_Statistics_SendDebugLogs(
							Brasaria_Entry_Model.mActivity);
					if(Brasaria_Entry_Model.getInstance().netInitData != null){
						Brasaria_Entry_Model.getInstance().netInitData.setLogSwitch("1");
					}
				}
				String statistics_url = Brasaria_Entry_Model.getInstance().netInitData.getStatistics_url();
				if(statistics_url!=null&&mSendDebugLogs!=null){
					mSendDebugLogs.SendLog("googleplay_newsdk_pay",logs);
				}
			}
		});
	}
    
    /**
     * Checks purchase data against an RSA public key given as Base64-encoded X.509 bytes, using
     * SHA1withRSA signatures.
     */
    class Security {
        private static final String TAG = "IABUtil/Security";
        private static final String KEY_FACTORY_ALGORITHM = "RSA";
        private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

        /**
         * Verifies that the data was signed with the given signature, and returns the verified
         * purchase. The data is in JSON format and signed with a private key. The data also contains
         * the PurchaseState and product ID of the purchase.
         * 
         * @param base64PublicKey the base64-encoded public key to use for verifying.
         * @param signedData the signed JSON string (signed, not encrypted)
         * @param signature the signature for the data, signed with the private key
         */
        public boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
            // Returns false before decoding anything if the data, key or signature is empty.
            if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            	BillingHelper.logWarn(TAG, "Purchase verification failed: missing data.");
                return false;
            }

            PublicKey key = generatePublicKey(base64PublicKey);
            return verify(key, signedData, signature);
        }

        /**
         * Generates a PublicKey instance from a string containing the Base64-encoded public key.
         * 
         * @param encodedPublicKey Base64-encoded public key
         * @throws IOException
         */
        public PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
            try {
                // A key that decodes but is not a valid X.509 RSA key leads to
                // InvalidKeySpecException, which is rethrown as IOException.
                byte[] decodedKey = Base64.decode(encodedPublicKey,Base64.DEFAULT);
                KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
                return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
            } catch (NoSuchAlgorithmException e) {
                // "RSA" is guaranteed to be available.
                throw new RuntimeException(e);
            } catch (InvalidKeySpecException e) {
                String msg = "Invalid key specification: " + e;
                BillingHelper.logWarn(TAG, msg);
                throw new IOException(msg);
            }
        }

        /**
         * Verifies that the signature from the server matches the computed signature on the data.
         * Returns true if the data is correctly signed.
         * 
         * @param publicKey public key associated with the developer account
         * @param signedData signed data from server
         * @param signature server signature
         * @return true if the data and signature match
         */
        public boolean verify(PublicKey publicKey, String signedData, String signature) {
            byte[] signatureBytes;
            try {
                // A signature that is not valid Base64 returns false instead of throwing.
                signatureBytes = Base64.decode(signature,Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
            	BillingHelper.logWarn(TAG, "Base64 decoding failed.");
                return false;
            }
            try {
                Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
                signatureAlgorithm.initVerify(publicKey);
                // Hashes the JSON text using the platform's default charset.
                signatureAlgorithm.update(signedData.getBytes());
                if (!signatureAlgorithm.verify(signatureBytes)) {
                	BillingHelper.logWarn(TAG, "Signature verification failed.");
                    return false;
                }
                return true;
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } catch (InvalidKeyException e) {
            	BillingHelper.logWarn(TAG, "Invalid key specification.");
            } catch (SignatureException e) {
            	BillingHelper.logWarn(TAG, "Signature exception.");
            }
            // An invalid key or a signature error ends up here and returns false.
            return false;
        }
    }


}
