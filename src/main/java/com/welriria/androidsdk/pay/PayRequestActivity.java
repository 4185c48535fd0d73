/*
 * Runs one Google Play in-app purchase for the product named in the payRequest extra, then reports
 * it to the game server. A successful IabHelper setup starts getPrice on a worker thread, which
 * fills store prices into the shared product list and posts message 0. The handler then runs
 * initData and pay, which either resends a saved failed report or consumes any owned copy of the
 * sku, fetches a server order id and launches the purchase flow. onActivityResult keeps the raw
 * purchase data and signature so the purchase listener can report them, save them under
 * "fail_order" on failure, and consume the purchase. Worker threads return results through
 * handler, whose codes 0 to 6 drive each step.
 */
package com.welriria.androidsdk.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.welriria.androidsdk.util.ConstantUtil;
import com.welriria.androidsdk.util.HttpTool;
import com.welriria.androidsdk.util.IAPExceptionUtils;
import com.welriria.androidsdk.util.IapUtils;
import com.welriria.androidsdk.util.MD5;
import com.welriria.androidsdk.util.ResourceUtil;
import com.welriria.androidsdk.util.ViewUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PayRequestActivity extends Activity {
	static final String TAG = "PayRequestActivity";
	private static final String PLATFORM = "google";

	int mTank;

	// The helper object
	IabHelper mHelper;

	// request code for the purchase flow
	static final int RC_REQUEST = 10001;
	/**
	 * Obtained from mHelper in getPrice and used only there, for the blocking getSkuDetails call.
	 */
	private IInAppBillingService billingservice;

	private String userid;
	private String roleid;
	private String serverid;
	private String remark;
	/**
	 * JSON text from the launching intent; only its "productid" field is read, into sku.
	 */
	private String payRequest;
	private String sku;
	/**
	 * Set from the result Intent in onActivityResult before mHelper parses it. The purchase
	 * listener reports nothing while either this or purchaseData is null.
	 */
	private String dataSignature;
	private String purchaseData;
	/**
	 * Reset to -1 every time the activity is created.
	 */
	public static int selectFlag;
	private LinearLayout wait_layout;

	/**
	 * Built on the getPrice worker thread; initData reads it only after message 0, so it stays
	 * null until prices are loaded.
	 */
	private ArrayList<String> skus;
	private ArrayList<ProductBean> proArrayList = null;
	private PayAdapter payAdapter = null;
	/**
	 * Set only when IabHelper setup succeeds; while false, message 3 shows the init_fail dialog
	 * instead of launching a purchase.
	 */
	private boolean iap_is_ok = false;
	/**
	 * Star-separated record from shared preferences. When non-empty, pay() resends it to
	 * sdk.payok.php instead of starting a new purchase.
	 */
	private String fail_order;
	/**
	 * Written by the getOrderId worker thread from an "ok:<id>" reply, before message 3 is posted,
	 * and read on the UI thread afterwards.
	 */
	private String orderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourcesIdByName(this, "layout",
				"pay_request"));
		selectFlag = -1;

		// A missing extra comes back as null and is then joined as the text "null" into the
		// request parameters and the signature input.
		userid = getIntent().getStringExtra("userid");
		roleid = getIntent().getStringExtra("roleid");
		serverid = getIntent().getStringExtra("serverid");
		remark = getIntent().getStringExtra("remark");// 支付参数：透传参数
		payRequest = getIntent().getStringExtra("payRequest");

		// If payRequest cannot be parsed or has no productid, the stack trace is printed and sku
		// stays null.
		try {
			sku = new JSONObject(payRequest).getString("productid");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// The preferences object is a shared static, so it is created only if no earlier code has
		// set it. Reads and writes of fail_order depend on it.
		if (ViewUtil.sp == null) {
			ViewUtil.sp = PreferenceManager.getDefaultSharedPreferences(this);
		}
		// setFinishOnTouchOutside exists only from API 11, so older devices skip it.
		// Build.VERSION.SDK is a string, so it is parsed first.
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(false);
		}
		fail_order = ViewUtil.sp.getString("fail_order", "");
		Log.i("info", "fail_order:    " + fail_order);
		String base64EncodedPublicKey = IapUtils.base64EncodedPublicKey;
		mHelper = new IabHelper(ViewUtil.mContext, base64EncodedPublicKey);
		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");

		// The product list must be loaded before setup starts, because getPrice, the inventory
		// listeners, the purchase listener and message 3 all iterate it.
		proArrayList = IapUtils.getProductBeanList();
		initView();

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {

				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;
				// From here on, message 3 may launch purchases.
				iap_is_ok = true;

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				new Thread() {
					public void run() {
						// getSkuDetails is a blocking binder call, so it runs off the UI thread
						// while the inventory query below runs at the same time.
						getPrice();
					}
				}.start();
				Log.d(TAG, "Setup successful. Querying inventory.");
				try {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (IAPExceptionUtils e) {
					e.printStackTrace();
					handleException(e);
				}
			}
		});
	}

	/**
	 * Created during construction on the UI thread, so every case runs there. Codes: 0 prices
	 * ready, 1 network IOException, 2 order id refused, 3 order id ready with the sku in obj, 4
	 * payok reply, 5 recovery reply, 6 exception message.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// Hides the waiting view, then continues the flow in initData.
				wait_layout.setVisibility(View.GONE);
				initData();
				break;
			case 1:
				Toast.makeText(
						ViewUtil.mContext,
						ResourceUtil.getResourcesIdByName(ViewUtil.mContext,
								"string", "network_not_good"), Toast.LENGTH_LONG).show();
				break;
			case 2:
				Toast.makeText(
						ViewUtil.mContext,
						ResourceUtil.getResourcesIdByName(ViewUtil.mContext,
								"string", "getorderid_fail"), Toast.LENGTH_LONG).show();
				break;
			case 3:

				// This local shadows the field; it is the sku that getOrderId put in msg.obj.
				final String sku = (String) msg.obj;
				StringBuilder extraData = new StringBuilder();
				// Builds the developer payload. Example: userid u1, roleid r2, gameid g, serverid
				// s, orderId 99, sku gem gives "u1*r2*g*s*99*gem*". The matching product then adds
				// description, price, amount, currency and gold. These are fields 0 to 10 that
				// pay() later reads back from a saved fail_order record. If no product matches,
				// the payload ends after the trailing star.
				extraData
						.append(userid + "*" + roleid + "*" + ViewUtil.mGameid
								+ "*" + serverid + "*" + orderId + "*" + sku
								+ "*");
				for (int i = 0; i < proArrayList.size(); i++) {
					ProductBean proBean = proArrayList.get(i);
					if (sku.equals(proBean.getProductId())) {
						extraData.append(proBean.getDescription() + "*"
								+ proBean.getPrice() + "*"
								+ proBean.getPrice_amount_micros() + "*"
								+ proBean.getPrice_currency_code() + "*"
								+ proBean.getGold());
					}
				}
				Log.i("info", "extraData:   " + extraData.toString());
				if (iap_is_ok) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if (mHelper != null) {
						if (PayRequestActivity.this != null
								&& mPurchaseFinishedListener != null) {
							try {
								// 调用mHelper.launchPurchaseFlow方法,extraData(用户、订单和商品信息)存放在DEVELOPER_PAYLOAD字段中,回调后在mPurchaseFinishedListener中获取
								mHelper.launchPurchaseFlow(
										PayRequestActivity.this, sku,
										RC_REQUEST, mPurchaseFinishedListener,
										extraData.toString());
							} catch (IAPExceptionUtils e) {
								e.printStackTrace();
								handleException(e);

							}
						}
					}
				} else {
					showMessage(getResources().getString(ResourceUtil
							.getResourcesIdByName(ViewUtil.mContext, "string",
									"prompt")), getResources().getString(
							ResourceUtil.getResourcesIdByName(ViewUtil.mContext,
									"string", "init_fail")));
				}
				break;
			case 4:

				// A reply starting with "ok" reports orderId and ViewUtil.pay_extradata to the
				// game, closes the activity and shows the pay_ok dialog. Any other reply only
				// shows a toast; the worker thread has already saved fail_order on a "fail" reply.
				String orderStatus = (String) msg.obj;
				if (orderStatus.split(":")[0].equals("ok")) {
					Log.i("info", "4  orderId:   " + orderId);

					ViewUtil.notifybillingResult(orderId + ":"
							+ ViewUtil.pay_extradata);
					PayRequestActivity.this.finish();
					showMessage(getResources().getString(ResourceUtil
							.getResourcesIdByName(ViewUtil.mContext, "string",
									"prompt")), getResources().getString(
							ResourceUtil.getResourcesIdByName(ViewUtil.mContext,
									"string", "pay_ok")));

				} else {
					Toast.makeText(
							ViewUtil.mContext,
							ResourceUtil.getResourcesIdByName(ViewUtil.mContext,
									"string", "submit_fail"), Toast.LENGTH_LONG).show();

				}
				break;
			case 5:

				// The saved record is cleared before the reply is checked, so a rejected resend is
				// not kept for another try.
				ViewUtil.sp.edit().putString("fail_order", "").commit();
				String recoverOrder = (String) msg.obj;
				if (recoverOrder.split(":")[0].equals("ok")) {
					Toast.makeText(
							ViewUtil.mContext,
							ResourceUtil.getResourcesIdByName(ViewUtil.mContext,
									"string", "recover_ok"), Toast.LENGTH_SHORT).show();
					PayRequestActivity.this.finish();
				} else {
					Toast.makeText(
							ViewUtil.mContext,
							ResourceUtil.getResourcesIdByName(ViewUtil.mContext,
									"string", "submit_fail"), Toast.LENGTH_LONG).show();

				}
				break;
			case 6:
				Bundle bundle = msg.getData();
				bundle.getString("exceptionMsg", "");
				break;
			}
		};
	};

	/**
	 * Asks the server for an order id. The sign field is the MD5 of timestamp, userid, roleid,
	 * gameid, serverid, remark, platform and a fixed suffix, joined in that order. sdktitle and
	 * sdkversion are sent but not signed.
	 */
	private void getOrderId(final String sku) {
		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String timestamp = ConstantUtil.getTimestamp();
		params.add(new BasicNameValuePair("timestamp", timestamp));
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("roleid", roleid));
		params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
		params.add(new BasicNameValuePair("serverid", serverid));
		params.add(new BasicNameValuePair("remark", remark));
		params.add(new BasicNameValuePair("platform", PLATFORM));
		params.add(new BasicNameValuePair("sdktitle", ConstantUtil
				.getSdktitle(ViewUtil.mContext)));
		params.add(new BasicNameValuePair("sdkversion", ConstantUtil
				.getSdkversion(ViewUtil.mContext)));

		params.add(new BasicNameValuePair("sign", MD5.encryption(timestamp
				+ userid + roleid + ViewUtil.mGameid + serverid + remark
				+ PLATFORM + "YOUR_SIGN_SECRET")));

		new Thread() {
			public void run() {
				try {
					String orderIdResult = HttpTool.getRequestInfo(
							IapUtils.BASE_URL + "sdk.getorderid.php", params, 1);
					Log.e(TAG, "orderIdResult = " + orderIdResult);

					Message msg = handler.obtainMessage();
					// Only the text between the first and second colon becomes orderId. A reply
					// prefix other than "ok" or "fail" posts no message, so the flow stops
					// silently.
					if (orderIdResult.split(":")[0].equals("ok")) {
						orderId = orderIdResult.split(":")[1];
						msg.what = 3;
						msg.obj = sku;
						handler.sendMessage(msg);
					} else if (orderIdResult.split(":")[0].equals("fail")) {
						handler.sendEmptyMessage(2);
					}
				} catch (IOException e) {
					handler.sendEmptyMessage(1);
				}
			};
		}.start();
	}

	private void initView() {
		wait_layout = (LinearLayout) findViewById(ResourceUtil
				.getResourcesIdByName(this, "id", "wait_layout"));
	}

	/**
	 * Runs once prices are loaded. It calls pay() for each list entry equal to sku, so a sku
	 * missing from the product list starts nothing, and a duplicated id starts it twice.
	 */
	private void initData() {
		for (int i = 0; i < skus.size(); i++) {
			if (sku.equals(skus.get(i)) || sku == skus.get(i)) {
				pay();
			}
		}

	}

	/**
	 * Trims trailing zeros only when a dot appears after the first character. For example, "12.50"
	 * becomes "12.5", "3.0" becomes "3." and then "3", and "1200" stays unchanged because it has
	 * no dot.
	 */
	private String subZeroAndDot(String s) {
		if (s.indexOf(".") > 0) {
			s = s.replaceAll("0+?$", "");// 去掉多余的0
			s = s.replaceAll("[.]$", "");// 如最后一位是.则去掉
		}

		return s;
	}

	/**
	 * Fallback used when Play returns an empty amount or currency. It compares productId with the
	 * first eight list entries in order and stores a fixed whole amount with KRW, the same
	 * plain-amount form that getPrice writes after converting micros.
	 */
	private void initMicrosAndCode(ProductBean pro, String productId) {
		if (proArrayList.get(0).getProductId() == productId) {
			proArrayList.get(0).setPrice_amount_micros("1000");
			proArrayList.get(0).setPrice_currency_code("KRW");
		} else if (proArrayList.get(1).getProductId() == productId) {
			proArrayList.get(1).setPrice_amount_micros("5000");
			proArrayList.get(1).setPrice_currency_code("KRW");
		} else if (proArrayList.get(2).getProductId() == productId) {
			proArrayList.get(2).setPrice_amount_micros("10000");
			proArrayList.get(2).setPrice_currency_code("KRW");
		} else if (proArrayList.get(3).getProductId() == productId) {
			proArrayList.get(3).setPrice_amount_micros("20000");
			proArrayList.get(3).setPrice_currency_code("KRW");
		} else if (proArrayList.get(4).getProductId() == productId) {
			proArrayList.get(4).setPrice_amount_micros("50000");
			proArrayList.get(4).setPrice_currency_code("KRW");
		} else if (proArrayList.get(5).getProductId() == productId) {
			proArrayList.get(5).setPrice_amount_micros("100000");
			proArrayList.get(5).setPrice_currency_code("KRW");
		} else if (proArrayList.get(6).getProductId() == productId) {
			proArrayList.get(6).setPrice_amount_micros("80000");
			proArrayList.get(6).setPrice_currency_code("KRW");
		} else if (proArrayList.get(7).getProductId() == productId) {
			proArrayList.get(7).setPrice_amount_micros("100000");
			proArrayList.get(7).setPrice_currency_code("KRW");
		}
	}

	// 得到应用内所有产品的价格
	private void getPrice() {
		// The sku list follows the order of proArrayList and is the request's ITEM_ID_LIST.
		skus = new ArrayList<String>();
		for (int i = 0; i < proArrayList.size(); i++) {
			skus.add(proArrayList.get(i).getProductId());
		}
		billingservice = mHelper.getService();
		Bundle skuDetails = new Bundle();
		skuDetails.putStringArrayList("ITEM_ID_LIST", skus);
		try {
			ArrayList<String> responseList = null;
			Log.i("info", "ViewUtil.mContext.getPackageName()::   "
					+ ViewUtil.mContext.getPackageName());
			// Billing API version 3 query for "inapp" products. DETAILS_LIST holds one JSON string
			// per product that Play knows.
			Bundle skuDetailsInfo = billingservice.getSkuDetails(
					3, ViewUtil.mContext
							.getPackageName(), "inapp",
					skuDetails);
			responseList = skuDetailsInfo
					.getStringArrayList("DETAILS_LIST");
			if (responseList != null) {
				Log.i("info", "responseList.size():   " + responseList.size());
				for (String thisResponse : responseList) {
					try {
						SkuDetails details = new SkuDetails(thisResponse);

						for (int i = 0; i < proArrayList.size(); i++) {
							ProductBean proBean = proArrayList.get(i);
							if (proBean.getProductId().equals(
									details.getSku())) {
								if (!"".equals(details
										.getPrice_amount_micros())
										&& !"".equals(details
												.getPrice_currency_code())) {
									// Converts micros to a price rounded to one decimal. For
									// example, "1500000000" gives 1500.0, which prints as "1500";
									// "990000" gives 0.99, which rounds to 1.0 and prints as "1".
									float microValue = Float.valueOf(
											details.getPrice_amount_micros())
											.floatValue(); // 微单位价格
									float value = microValue / 1000000; // 价格
									float finalValue = (float) Math
											.round(value * 10) / 10;

									proBean.setPrice_amount_micros(subZeroAndDot(""
											+ finalValue)); // 价格
									proBean.setPrice_currency_code(details
											.getPrice_currency_code()); // 货币代码
								} else {
									initMicrosAndCode(proBean, proArrayList
											.get(i).getProductId());
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Sent only when DETAILS_LIST is present. A null list or a RemoteException posts
				// nothing, so the waiting view stays up and pay() is never reached.
				handler.sendEmptyMessage(0);
				Log.i("info", "proArrayList.size():  " + proArrayList.size());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Two paths. A saved fail_order record is resent; otherwise the normal purchase flow starts
	 * with an inventory query.
	 */
	private void pay() {
		if (!"".equals(fail_order) && fail_order != null) {
			// The record is the purchase payload plus four more fields, split on "*": 0 to 3 are
			// userid, roleid, gameid and serverid; 4 is orderId; 5 is sku; 6 is description; 7 is
			// price; 8 is amount; 9 is currency; 10 is gold; 11 is purchaseData; 12 is the save
			// timestamp; 13 is the signature; 14 is the public key.
			final String[] params_array = fail_order.split("\\*");
			Toast.makeText(
					ViewUtil.mContext,
					ResourceUtil.getResourcesIdByName(ViewUtil.mContext,
							"string", "recover_order"), Toast.LENGTH_SHORT).show();
			final List<BasicNameValuePair> recoverparams = new ArrayList<BasicNameValuePair>();
			recoverparams.add(new BasicNameValuePair("timestamp", ConstantUtil
					.getTimestamp()));
			recoverparams.add(new BasicNameValuePair("userid", params_array[0]));
			recoverparams.add(new BasicNameValuePair("roleid", params_array[1]));
			recoverparams.add(new BasicNameValuePair("gameid", params_array[2]));
			recoverparams.add(new BasicNameValuePair("serverid", params_array[3]));
			recoverparams.add(new BasicNameValuePair("platform", PLATFORM));
			if (orderId == null || "".equals(orderId)) {
				orderId = "-1";
			}
			recoverparams.add(new BasicNameValuePair("orderid", params_array[4]));
			recoverparams.add(new BasicNameValuePair("productid", params_array[5]));
			recoverparams.add(new BasicNameValuePair("description", params_array[6]));
			recoverparams.add(new BasicNameValuePair("price", params_array[7]));
			recoverparams.add(new BasicNameValuePair("amount", params_array[8]));
			recoverparams.add(new BasicNameValuePair("currency", params_array[9]));
			recoverparams.add(new BasicNameValuePair("gold", params_array[10]));
			// Rebuilds the same purchaseData!signature!key callback value that the normal report
			// sends.
			recoverparams.add(new BasicNameValuePair("callback", params_array[11]
					+ "!" + params_array[13] + "!" + params_array[14]));
			recoverparams.add(new BasicNameValuePair("paytime", ConstantUtil
					.getTimestamp()));
			recoverparams.add(new BasicNameValuePair("sdktitle", ConstantUtil
					.getSdktitle(ViewUtil.mContext)));
			recoverparams.add(new BasicNameValuePair("sdkversion",
					ConstantUtil.getSdkversion(ViewUtil.mContext)));
			// Signed fields mirror the normal payok report: timestamp, ids, platform, orderid,
			// productid, amount, currency, gold and timestamp again, then the fixed suffix.
			recoverparams.add(new BasicNameValuePair("sign", MD5
					.encryption(ConstantUtil.getTimestamp() + params_array[0]
							+ params_array[1] + params_array[2] + params_array[3]
							+ PLATFORM + params_array[4] + params_array[5]
							+ params_array[8] + params_array[9] + params_array[10]
							+ ConstantUtil.getTimestamp()
							+ "YOUR_SIGN_SECRET")));
			new Thread() {
				public void run() {
					try {
						String recoverOrder = HttpTool.getRequestInfo(
								IapUtils.BASE_URL + "sdk.payok.php",
								recoverparams, 1);
						Message msg = handler.obtainMessage();
						msg.what = 5;
						msg.obj = recoverOrder;
						// The reply is handled by message 5, which clears the saved record.
						handler.sendMessage(msg);
					} catch (IOException e) {
						handler.sendEmptyMessage(1);
					}
				};
			}.start();
		} else {
			try {
				mHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
			} catch (IAPExceptionUtils e) {
				e.printStackTrace();
				handleException(e);
			}
		}
	}

	// 查询之前有无未消耗的交易,有的话先消耗,再获取订单号
	private IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		// Used by pay(). Play will not sell a managed item that is already owned, so any
		// unconsumed purchase of sku is consumed first. getOrderId runs after the consume whatever
		// its result.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			if (inventory.hasPurchase(sku)) { // 如果hasPurchase返回true,说明用户有尚未消费的交易
				try {
					mHelper.consumeAsync(inventory.getPurchase(sku),
							new IabHelper.OnConsumeFinishedListener() {
								public void onConsumeFinished(Purchase purchase,
										IabResult result) {
									Log.e(TAG, "onConsumeFinished!");
									getOrderId(sku);
								}
							});
				} catch (IAPExceptionUtils e) {
					e.printStackTrace();
					handleException(e);
				}

			} else {
				getOrderId(sku);
			}

		}
	};

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs once right after setup, in parallel with getPrice. Its consume callbacks only log;
		// nothing is reported to the server here.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// Walks every configured product. Only a purchase still listed after erasePurchase is
			// consumed.
			for (int i = 0; i < proArrayList.size(); i++) {
				inventory.erasePurchase(proArrayList.get(i).getProductId());
				if (inventory.hasPurchase(proArrayList.get(i).getProductId())) {
					Log.i("info",
							"inventory.hasPurchase(sku):    "
									+ proArrayList.get(i).getProductId());
					try {
						mHelper.consumeAsync(
								inventory.getPurchase(proArrayList.get(i)
										.getProductId()),
								new IabHelper.OnConsumeFinishedListener() {
									@Override
									public void onConsumeFinished(
											Purchase purchase, IabResult result) {
										Log.e(TAG,
												"Set up and custom the purchase!purchase = "
														+ purchase.toString());

									}
								});
					} catch (IAPExceptionUtils e) {
						e.printStackTrace();
						handleException(e);
					}
				}

			}
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Called by mHelper while it handles the activity result. A failed or cancelled purchase
		// closes the activity without notifying the game.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				PayRequestActivity.this.finish();
				return;
			}

			Log.i("info", "purchase.getOrderId():   "
					+ purchase.getOrderId());

			if (purchaseData == null || dataSignature == null) {
				return;
			}
			// This is the record saved as fail_order: the developer payload, then purchaseData, a
			// timestamp, the signature and the public key, joined by stars.
			final String extraData = purchase.getDeveloperPayload() + "*"
					+ purchaseData + "*" + ConstantUtil.getTimestamp() + "*"
					+ dataSignature + "*" + IapUtils.base64EncodedPublicKey;
			if (result.isSuccess()) {
				Log.i("info", "purchase.toString():    " + purchase);
				for (int i = 0; i < proArrayList.size(); i++) {
					ProductBean proBean = proArrayList.get(i);
					if (purchase.getSku().equals(proBean.getProductId())) {

						// Reached once for each list entry whose id equals the purchased sku.
						ViewUtil.TrackPayment(proBean); // 记录支付成功
						final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("timestamp",
								ConstantUtil.getTimestamp()));
						params.add(new BasicNameValuePair("userid", userid));
						params.add(new BasicNameValuePair("roleid", roleid));
						params.add(new BasicNameValuePair("gameid",
								ViewUtil.mGameid));
						params.add(new BasicNameValuePair("serverid", serverid));
						params.add(new BasicNameValuePair("platform", PLATFORM));
						// An order id never received from the server is reported as "-1".
						if (orderId == null || "".equals(orderId)) {
							orderId = "-1";
						}
						params.add(new BasicNameValuePair("orderid", orderId));
						params.add(new BasicNameValuePair("productid", proBean
								.getProductId()));
						params.add(new BasicNameValuePair("description",
								proBean.getDescription()));
						params.add(new BasicNameValuePair("price", proBean
								.getPrice()));
						params.add(new BasicNameValuePair("amount", proBean
								.getPrice_amount_micros()));
						params.add(new BasicNameValuePair("currency", proBean
								.getPrice_currency_code()));
						params.add(new BasicNameValuePair("gold", proBean
								.getGold()));
						params.add(new BasicNameValuePair("callback",
								purchaseData + "!" + dataSignature + "!"
										+ IapUtils.base64EncodedPublicKey));
						params.add(new BasicNameValuePair("paytime",
								ConstantUtil.getTimestamp()));
						params.add(new BasicNameValuePair("sdktitle",
								ConstantUtil.getSdktitle(ViewUtil.mContext)));
						params.add(new BasicNameValuePair("sdkversion",
								ConstantUtil.getSdkversion(ViewUtil.mContext)));
						// The signature covers timestamp, userid, roleid, gameid, serverid,
						// platform, orderId, productid, amount, currency, gold, timestamp again
						// and the fixed suffix. The timestamp is read again for each use.
						params.add(new BasicNameValuePair("sign", MD5
								.encryption(ConstantUtil.getTimestamp()
										+ userid + roleid + ViewUtil.mGameid
										+ serverid + PLATFORM + orderId
										+ proBean.getProductId()
										+ proBean.getPrice_amount_micros()
										+ proBean.getPrice_currency_code()
										+ proBean.getGold()
										+ ConstantUtil.getTimestamp()
										+ "YOUR_SIGN_SECRET")));

						new Thread() {
							public void run() {
								try {

									String orderStatus = HttpTool
											.getRequestInfo(IapUtils.BASE_URL
													+ "sdk.payok.php", params,
													2);
									// Only a "fail" reply or an IOException saves the record for
									// the next launch; any other non-ok reply just shows
									// submit_fail.
									if ("fail".equals(orderStatus.split(":")[0])) {
										ViewUtil.sp.edit()
												.putString("fail_order", extraData).commit();
									}

									Message msg = handler.obtainMessage();
									msg.what = 4;
									msg.obj = orderStatus;
									handler.sendMessage(msg);

								} catch (IOException e) {
									ViewUtil.sp
											.edit()
											.putString("fail_order", extraData)
											.commit();
									handler.sendEmptyMessage(1);
								}
							};
						}.start();
					}

				}

			} else {
				ViewUtil.sp.edit().putString("fail_order", extraData).commit();
			}

			// Consumption starts at once on this thread and does not wait for the server report,
			// and its listener closes the activity.
			try {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} catch (IAPExceptionUtils e) {
				e.printStackTrace();
				handleException(e);
			}
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Closes the activity whether or not consumption succeeded.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.i("info", "mConsumeFinishedListener");
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			finish();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("info", "onActivityResult");
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);

		// Pass on the activity result to the helper for handling
		if (mHelper != null) {
			// The raw signature and purchase data are taken before mHelper handles the result, so
			// they are already set when the purchase listener runs. A null Intent keeps the
			// earlier values.
			if (data != null) {
				dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			}
			Log.i("info", "dataSignature:    " + dataSignature);
			Log.i("info", "purchaseData:    " + purchaseData);

			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to
				// in-app
				// billing...
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// very important:
		if (mHelper != null && mHelper.getIsSetup()) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, when not a key repeat, reports "fail:" plus ViewUtil.pay_extradata to the game and
		// closes the activity. Returning true keeps the default back handling from running.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			ViewUtil.notifybillingResult("fail:" + ViewUtil.pay_extradata);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Used for setup and inventory-query failures; it logs the message and shows it in a dialog,
	 * leaving the activity open.
	 */
	void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * Built on ViewUtil.mContext rather than this activity; the button text comes from the "sure"
	 * string resource.
	 */
	private void showMessage(String title, String message) {
		new AlertDialog.Builder(ViewUtil.mContext)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(
						getResources().getString(
								ResourceUtil.getResourcesIdByName(this,
										"string", "sure")), null).show();
	}

	// 以下是错误处理
	private void handleException(IAPExceptionUtils e) {

		// Forwards the exception message to handler as message 6, inside a Bundle under
		// "exceptionMsg".
		String exceptionMsg = e.getMessage(); // 得到错误信息

		Message msg = handler.obtainMessage();
		msg.what = 6;
		Bundle bundle = new Bundle();
		bundle.putString("exceptionMsg", exceptionMsg);

		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private void showProgress() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setProgressStyle(android.R.style.Widget_DeviceDefault_ProgressBar_Small);
		dialog.setMessage("please try again later...");
		dialog.show();

	}

}
