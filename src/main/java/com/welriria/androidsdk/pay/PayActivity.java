/*
 * Lets a user pick an in-app product, gets an order id from the game server, buys the product
 * through the Play billing service and reports the receipt back to the server. onCreate reads the
 * user, role and server ids from the intent and starts IabHelper setup. Once setup succeeds, a
 * worker thread loads local prices and the handler shows the product list. Pressing pay either
 * resends a saved failed report or checks inventory, gets an order id and launches the purchase
 * flow. Worker threads reach the UI only through handler message codes 0 to 6, and a failed report
 * is kept in shared preferences under "fail_order".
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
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

public class PayActivity extends Activity {
	private LinearLayout wait_layout, product_layout;
	private TextView money_type, total_pay_textview;
	private Button pay_button = null;
	private ListView pay_listview = null;
	private boolean iap_is_ok = false;
	private ArrayList<ProductBean> proArrayList = null;
	private ProgressDialog dialog = null;
	private ImageView image_close_pay;
	private PayAdapter payAdapter = null;
	/**
	 * Index of the clicked row, set in the item click listener and reset to -1 in onCreate; being
	 * static, it outlives a single activity instance, which is why onCreate resets it.
	 */
	public static int selectFlag;
	/**
	 * orderId is written by getOrderId's worker thread from the server reply and read later on the
	 * main thread; fail_order is the saved star-separated report loaded once in onCreate.
	 */
	private String userid, roleid, serverid, orderId, remark, fail_order = null;
	private IInAppBillingService billingservice;
	/**
	 * purchaseData and dataSignature are copied from the billing result intent in onActivityResult
	 * before mHelper.handleActivityResult runs, so the purchase listener can read them; it stops
	 * early while either is null.
	 */
	private String purchaseData;
	private String dataSignature;
	/**
	 * Product ids in the same order as proArrayList, built by getPrice, so a list position indexes
	 * both; null until getPrice has run.
	 */
	private ArrayList<String> skus;
	/**
	 * Product id of the selected row; the pay button refuses to continue while it is null or
	 * empty.
	 */
	private String sku;
	/**
	 * Request code given to launchPurchaseFlow; handleActivityResult matches the returned result
	 * against it.
	 */
	static final int RC_REQUEST = 10001;
	int mTank;
	IabHelper mHelper;
	static final String TAG = "PayActivity";
	private static final String PLATFORM = "google";
	/**
	 * Created with the no-argument constructor, so messages are handled on the thread that builds
	 * the activity, the main thread; this is the only route by which worker threads touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes: 0 prices loaded, 1 network error, 2 server refused an order id, 3 order id
			// received with the sku in obj, 4 reply to a purchase report, 5 reply to a recovered
			// report, 6 billing exception.
			switch (msg.what) {
			case 0:
				wait_layout.setVisibility(View.GONE);
				product_layout.setVisibility(View.VISIBLE);
				// getPrice sends 0 once per store detail entry, so with three products the adapter
				// and listeners are rebuilt three times.
				initData();
				break;
			case 1:
				Toast.makeText(
						ViewUtil.mContext,
						ResourceUtil.getResourcesIdByName(ViewUtil.mContext,
								"string", "network_not_good"),
						Toast.LENGTH_LONG).show();
				// The progress dialog is shown by the purchase listener before reporting, so a
				// network failure must close it here.
				dialog.dismiss();
				break;
			case 2:
				Toast.makeText(
						ViewUtil.mContext,
						ResourceUtil.getResourcesIdByName(ViewUtil.mContext,
								"string", "getorderid_fail"),
						Toast.LENGTH_LONG).show();
				break;
			case 3:
				String sku = (String) msg.obj;
				// Builds the developer payload userid*roleid*gameid*serverid*orderId*sku followed
				// by description*price*amount*currency*gold, fields 0 to 10; the purchase listener
				// later appends four more fields, and pay() splits the whole record by index.
				StringBuilder extraData = new StringBuilder();
				extraData.append(userid + "*" + roleid + "*" + ViewUtil.mGameid
						+ "*" + serverid + "*" + orderId + "*" + sku + "*");
				// If no product matches the sku, only the first six fields and a trailing star are
				// sent.
				for (int i = 0; i < proArrayList.size(); i++) {
					ProductBean productBean = proArrayList.get(i);
					if (sku.equals(productBean.getProductId())) {
						extraData.append(productBean.getDescription() + "*"
								+ productBean.getPrice() + "*"
								+ productBean.getPrice_amount_micros() + "*"
								+ productBean.getPrice_currency_code() + "*"
								+ productBean.getGold());
					}
				}
				Log.i("info", "extraData:   " + extraData.toString());
				if (iap_is_ok) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (mHelper != null && PayActivity.this != null
							&& mPurchaseFinishedListener != null)
						try {

							mHelper.launchPurchaseFlow(PayActivity.this, sku,
									RC_REQUEST, mPurchaseFinishedListener,
									extraData.toString());
						} catch (IAPExceptionUtils e) {
							e.printStackTrace();
							handleException(e);
						}
				} else {
					showMessage(
							getResources().getString(
									ResourceUtil.getResourcesIdByName(
											ViewUtil.mContext, "string",
											"prompt")),
							getResources().getString(
									ResourceUtil.getResourcesIdByName(
											ViewUtil.mContext, "string",
											"init_fail")));
					return;
				}
				break;
			case 4:
				// result of submitting the order
				String result = (String) msg.obj;
				// Server replies have the form status:value; only the part before the first colon
				// is checked, so "ok:123" counts as success.
				if ((result.split(":")[0]).equals("ok")) {
					Log.i("info", "4  orderId:   " + orderId);
					// The game is told orderId:pay_extradata before the activity closes; the
					// dialog is dismissed and the notice shown after finish().
					ViewUtil.notifybillingResult(orderId + ":"
							+ ViewUtil.pay_extradata);
					finish();
					dialog.dismiss();
					showMessage(
							getResources().getString(
									ResourceUtil.getResourcesIdByName(
											ViewUtil.mContext, "string",
											"prompt")),
							getResources().getString(
									ResourceUtil.getResourcesIdByName(
											ViewUtil.mContext, "string",
											"pay_ok")));
				} else {
					Toast.makeText(
							ViewUtil.mContext,
							ResourceUtil.getResourcesIdByName(
									ViewUtil.mContext, "string",
									"submit_fail"), Toast.LENGTH_LONG).show();
					dialog.dismiss();
				}
				break;
			case 5:

				// The saved record is cleared before the reply is read, so it is not kept for
				// another attempt whatever the outcome.
				ViewUtil.sp.edit().putString("fail_order", "").commit();
				String recover_result = (String) msg.obj;
				if ((recover_result.split(":")[0]).equals("ok")) {
					Toast.makeText(
							ViewUtil.mContext,
							ResourceUtil.getResourcesIdByName(
									ViewUtil.mContext, "string", "recover_ok"),
							Toast.LENGTH_SHORT).show();
					// A successful recovery only closes the screen; the game is not notified here.
					finish();
				} else {
					Toast.makeText(
							ViewUtil.mContext,
							ResourceUtil.getResourcesIdByName(
									ViewUtil.mContext, "string",
									"submit_fail"), Toast.LENGTH_LONG).show();
				}
				break;
			case 6:
				Bundle dataBundle = msg.getData();
				String exceptionMsg = dataBundle.getString("exceptionMsg", "");
				Toast.makeText(
						ViewUtil.mContext,
						ResourceUtil.getResourcesIdByName(ViewUtil.mContext,
								"string", "try_later"),
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * Invoked from mHelper.handleActivityResult inside onActivityResult, after purchaseData and
	 * dataSignature have been set.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
			Log.i("info", "mPurchaseFinishedListener");
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);
			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				return;
			}

			Log.d(TAG, "Purchase successful.");
			Log.i("info", "purchase.getOrderId():   " + purchase.getOrderId());
			if (purchaseData == null || dataSignature == null) {
				return;
			}
			// Extends the payload with fields 11 to 14: purchase JSON, a timestamp, signature and
			// public key; this exact string is what gets saved as fail_order and later split by
			// pay().
			final String extraData = purchase.getDeveloperPayload() + "*"
					+ purchaseData + "*" + ConstantUtil.getTimestamp() + "*"
					+ dataSignature + "*" + IapUtils.base64EncodedPublicKey;
			if (result.isSuccess()) {
				Log.i("info", "purchase.toString():    " + purchase);
				// Kept open until message 1 or 4 arrives from the report thread.
				dialog.show();
				

				// Every product whose id matches the purchased sku is tracked and reported; with
				// duplicate ids the server would receive the report more than once.
				for (int i = 0; i < proArrayList.size(); i++) { 
					final ProductBean productBean = proArrayList.get(i);
					if (purchase.getSku().equals(productBean.getProductId())) {
						
						
						/******************track**************************/
						ViewUtil.TrackPayment(productBean);
						
						final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("timestamp",
								ConstantUtil.getTimestamp()));
						params.add(new BasicNameValuePair("userid", userid));
						params.add(new BasicNameValuePair("roleid", roleid));
						params.add(new BasicNameValuePair("gameid",
								ViewUtil.mGameid));
						params.add(new BasicNameValuePair("serverid", serverid));
						params.add(new BasicNameValuePair("platform", PLATFORM));
						// Falls back to "-1" when no order id was obtained, so the server still
						// receives a value.
						if (orderId == null || "".equals(orderId)) {
							orderId = "-1";
						}
						params.add(new BasicNameValuePair("orderid", orderId));
						params.add(new BasicNameValuePair("productid",
								productBean.getProductId()));
						params.add(new BasicNameValuePair("description",
								productBean.getDescription()));
						params.add(new BasicNameValuePair("price", productBean
								.getPrice()));
						params.add(new BasicNameValuePair("amount", productBean
								.getPrice_amount_micros()));
						params.add(new BasicNameValuePair("currency",
								productBean.getPrice_currency_code()));
						params.add(new BasicNameValuePair("gold", productBean
								.getGold()));
						// Joins purchase JSON, signature and key with '!', the same shape pay()
						// rebuilds from fields 11, 13 and 14.
						params.add(new BasicNameValuePair("callback",
								purchaseData + "!" + dataSignature + "!"
										+ IapUtils.base64EncodedPublicKey));
						params.add(new BasicNameValuePair("paytime",
								ConstantUtil.getTimestamp()));
						params.add(new BasicNameValuePair("sdktitle",
								ConstantUtil.getSdktitle(ViewUtil.mContext)));
						params.add(new BasicNameValuePair("sdkversion",
								ConstantUtil.getSdkversion(ViewUtil.mContext)));
						// The digest covers the fields in this exact order between two timestamps
						// and the key string; reordering or dropping a field changes the digest.
						params.add(new BasicNameValuePair("sign", MD5
								.encryption(ConstantUtil.getTimestamp()
										+ userid
										+ roleid
										+ ViewUtil.mGameid
										+ serverid
										+ PLATFORM
										+ orderId
										+ productBean.getProductId()
										+ productBean.getPrice_amount_micros()
										+ productBean.getPrice_currency_code()
										+ productBean.getGold()
										+ ConstantUtil.getTimestamp()
										+ "YOUR_SIGN_KEY")));

						// Android forbids network calls on the main thread, so the report is
						// posted from a worker and the reply forwarded as message 4.
						new Thread() {

							public void run() {
								try {
									String result = HttpTool
											.getRequestInfo(IapUtils.BASE_URL
													+ "sdk.payok.php", params,
													2);
									// On a "fail" reply or an IOException the full payload is
									// stored as fail_order, so the next press of pay resends it
									// instead of buying again.
									if ("fail".equals(result.split(":")[0])) {
										ViewUtil.sp.edit()
												.putString("fail_order",
														extraData).commit();
									}
									Message message = handler.obtainMessage();
									message.what = 4;
									message.obj = result;
									handler.sendMessage(message);
								} catch (IOException e1) {
									ViewUtil.sp.edit()
											.putString("fail_order", extraData)
											.commit();
									handler.sendEmptyMessage(1);
								}
							}

						}.start();
					}
				}
			} else {
				ViewUtil.sp.edit().putString("fail_order", extraData).commit();
			}
			// Consumption runs whatever the report's outcome, which lets the same sku be bought
			// again; mConsumeFinishedListener only logs.
			try {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} catch (IAPExceptionUtils e) {
				e.printStackTrace();
				handleException(e);
			}
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.i("info", "mConsumeFinishedListener");
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);
			if (mHelper == null)
				return;

		}
	};

	/**
	 * Runs once after setup to consume any products still owned from earlier sessions.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;
			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");
			for (int i = 0; i < proArrayList.size(); i++) {
				inventory.erasePurchase(proArrayList.get(i).getProductId());
				// check for payment and consume
				if (!inventory.hasPurchase(proArrayList.get(i).getProductId())) {
					continue;
				}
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
	};

	/**
	 * Reads the ids passed by the caller, prepares preferences, dialog, helper and views, then
	 * starts async billing setup.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ResourceUtil.getResourcesIdByName(this, "layout",
				"pay"));
		selectFlag = -1; // init
		userid = getIntent().getStringExtra("userid");
		roleid = getIntent().getStringExtra("roleid");
		serverid = getIntent().getStringExtra("serverid");
		remark = getIntent().getStringExtra("remark");

		// Makes sure preferences exist before fail_order is read a few lines below.
		if (ViewUtil.sp == null) {
			ViewUtil.sp = PreferenceManager
					.getDefaultSharedPreferences(PayActivity.this);
		}
		// setFinishOnTouchOutside exists only from API 11, so older devices skip it; the SDK
		// string is parsed as an integer.
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			this.setFinishOnTouchOutside(false);
		}

		// One non-cancelable dialog shared by the purchase listener and handler messages 1 and 4.
		dialog = new ProgressDialog(PayActivity.this);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		fail_order = ViewUtil.sp.getString("fail_order", "");
		Log.i("info", "fail_order:    " + fail_order);
		String base64EncodedPublicKey = IapUtils.base64EncodedPublicKey;
		// Built with ViewUtil.mContext rather than this activity.
		mHelper = new IabHelper(ViewUtil.mContext, base64EncodedPublicKey);
		mHelper.enableDebugLogging(false);
		Log.d(TAG, "Starting setup.");
		proArrayList = IapUtils.getProductBeanList();
		initView();
		// Setup completes asynchronously; only on success is iap_is_ok set, prices loaded on a
		// worker thread, since getSkuDetails is a blocking remote call, and owned items queried.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}
				if (mHelper == null) {
					return;
				}
				iap_is_ok = true;
				new Thread() {
					public void run() {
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
	 * Posts a signed request to sdk.getorderid.php on a worker thread; an ok reply stores the id
	 * and sends message 3 to start the purchase, fail sends 2, and any other status sends nothing.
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
		// Signature covers timestamp, ids, remark and platform in this order, followed by the key
		// string.
		params.add(new BasicNameValuePair("sign", MD5.encryption(timestamp
				+ userid + roleid + ViewUtil.mGameid + serverid + remark
				+ PLATFORM + "YOUR_SIGN_KEY")));
		new Thread() {

			public void run() {
				try {
					String result = HttpTool.getRequestInfo(
							IapUtils.BASE_URL + "sdk.getorderid.php", params, 1);
					Log.e(TAG, "orderIdResult = " + result);
					Message message = handler.obtainMessage();
					if ((result.split(":")[0]).equals("ok")) {
						// Only the second colon field is kept: "ok:A17:x" gives orderId "A17".
						orderId = result.split(":")[1];
						message.what = 3;
						message.obj = sku;
						handler.sendMessage(message);
					} else if ((result.split(":")[0]).equals("fail")) {
						handler.sendEmptyMessage(2);
					}
				} catch (IOException e1) {
					handler.sendEmptyMessage(1);
				}
			}

		}.start();
	}

	/**
	 * Views are looked up by resource name through ResourceUtil, so the layout ids must match
	 * these strings.
	 */
	private void initView() {
		wait_layout = (LinearLayout) findViewById(ResourceUtil
				.getResourcesIdByName(this, "id", "wait_layout"));
		product_layout = (LinearLayout) findViewById(ResourceUtil
				.getResourcesIdByName(this, "id", "product_layout"));
		money_type = (TextView) findViewById(ResourceUtil
				.getResourcesIdByName(this, "id", "money_type"));
		total_pay_textview = (TextView) findViewById(ResourceUtil
				.getResourcesIdByName(this, "id", "total_pay_textview"));
		pay_button = (Button) findViewById(ResourceUtil.getResourcesIdByName(
				this, "id", "pay_button"));
		pay_listview = (ListView) findViewById(ResourceUtil
				.getResourcesIdByName(this, "id", "pay_listview"));
		image_close_pay = (ImageView) findViewById(ResourceUtil
				.getResourcesIdByName(this, "id", "image_close_pay"));
	}

	/**
	 * Runs on the main thread from message 0 after prices are loaded, binding the product list and
	 * the three click handlers.
	 */
	private void initData() {
		payAdapter = new PayAdapter(this, handler, proArrayList);
		pay_listview.setAdapter(payAdapter);
		pay_listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		pay_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				selectFlag = position;
				// Relies on skus having been filled by getPrice in list order; position 2 selects
				// proArrayList.get(2) and skus.get(2) alike.
				sku = skus.get(position);
				ProductBean productBean = proArrayList.get(position);
				// After getPrice, the micros field holds whole units, so this shows a price such
				// as "5" rather than micros.
				money_type.setText(productBean.getPrice_currency_code());
				total_pay_textview.setText(productBean
						.getPrice_amount_micros());
				payAdapter.notifyDataSetChanged();
			}
		});

		image_close_pay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		pay_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (sku == null || "".equals(sku)) {
					Toast.makeText(
							ViewUtil.mContext,
							ResourceUtil.getResourcesIdByName(
									ViewUtil.mContext, "string",
									"please_select"), Toast.LENGTH_LONG)
							.show();
				} else {
					pay();
				}
			}
		});
	}

	/**
	 * Drops trailing zeros and then a trailing dot, only when a dot appears after the first
	 * character: "12.50" becomes "12.5", "3.0" becomes "3", and "100" is left alone.
	 */
	private String subZeroAndDot(String s) {
		if (s.indexOf(".") > 0) {
			s = s.replaceAll("0+?$", "");// 去掉多余的0
			s = s.replaceAll("[.]$", "");// 如最后一位是.则去掉
		}
		return s;
	}

	/**
	 * Used when the store returns an empty amount or currency; compares skuString by reference
	 * against the first eight entries in turn and writes a fixed amount and currency code into the
	 * first match.
	 */
	private void initMicrosAndCode(ProductBean productBean, String skuString) {
		if (proArrayList.get(0).getProductId() == skuString) {
			proArrayList.get(0).setPrice_amount_micros("1000");
			proArrayList.get(0).setPrice_currency_code("KRW");			
		} else if (proArrayList.get(1).getProductId() == skuString) {
			proArrayList.get(1).setPrice_amount_micros("5000");
			proArrayList.get(1).setPrice_currency_code("KRW");
		} else if (proArrayList.get(2).getProductId() == skuString) {
			proArrayList.get(2).setPrice_amount_micros("10000");
			proArrayList.get(2).setPrice_currency_code("KRW");
		} else if (proArrayList.get(3).getProductId() == skuString) {
			proArrayList.get(3).setPrice_amount_micros("20000");
			proArrayList.get(3).setPrice_currency_code("KRW");
		} else if (proArrayList.get(4).getProductId() == skuString) {
			proArrayList.get(4).setPrice_amount_micros("50000");
			proArrayList.get(4).setPrice_currency_code("KRW");
		} else if (proArrayList.get(5).getProductId() == skuString) {
			proArrayList.get(5).setPrice_amount_micros("100000");
			proArrayList.get(5).setPrice_currency_code("KRW");
		} else if (proArrayList.get(6).getProductId() == skuString) {
			proArrayList.get(6).setPrice_amount_micros("80000");
			proArrayList.get(6).setPrice_currency_code("KRW");
		} else if (proArrayList.get(7).getProductId() == skuString) {
			proArrayList.get(7).setPrice_amount_micros("100000");
			proArrayList.get(7).setPrice_currency_code("KRW");
		}
	}

	/**
	 * Runs on a worker thread after setup: requests store details for every listed id and rewrites
	 * each product's amount and currency with local values.
	 */
	private void getPrice() {
		skus = new ArrayList<String>();
	
		for (int i = 0; i < proArrayList.size(); i++) {
			skus.add(proArrayList.get(i).getProductId());
		}


		billingservice = mHelper.getService();
		
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skus);
		try {
			Log.i("info",
					"ViewUtil.mContext.getPackageName()::   "
							+ ViewUtil.mContext.getPackageName());
			// Billing API version 3, item type "inapp"; a RemoteException leaves prices unchanged
			// and sends no message 0, so the list stays hidden.
			Bundle skuDetails = billingservice.getSkuDetails(3,
					ViewUtil.mContext.getPackageName(), "inapp", querySkus);

			ArrayList<String> responseList = skuDetails
					.getStringArrayList("DETAILS_LIST");
			if (responseList != null) {
				Log.i("info", "responseList.size():   " + responseList.size());
				for (String thisResponse : responseList) {
					try {
						SkuDetails d = new SkuDetails(thisResponse);
						for (int i = 0; i < proArrayList.size(); i++) {
							ProductBean productBean = proArrayList.get(i);

							if (productBean.getProductId()
									.equals(d.getSku())) {
								if (!"".equals(d.getPrice_amount_micros())
										&& !"".equals(d
												.getPrice_currency_code())) {
									// Converts micros to units rounded to one decimal: "4990000"
									// gives 4.99, Math.round(49.9) is 50, so 5.0, trimmed to "5".
									// Amounts of ten million units or more come out of
									// Float.toString in exponent form, such as "1.0E7".
									float localPrice = Float.valueOf(
											d.getPrice_amount_micros())
											.floatValue() / 1000000;
									localPrice = Math.round(localPrice * 10) / (float) 10;
									productBean.setPrice_amount_micros(subZeroAndDot(""
											+ localPrice));
									productBean.setPrice_currency_code(d
											.getPrice_currency_code());
								} else {
									initMicrosAndCode(productBean, proArrayList.get(i).getProductId());
								}
							}
						}
						// Sent per detail entry, even when the entry matched no product.
						handler.sendEmptyMessage(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Log.i("info", "proArrayList.size():  " + proArrayList.size());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no saved failed report, starts a fresh purchase by checking inventory; otherwise
	 * resends the saved report and does not buy.
	 */
	private void pay() {
		 if (fail_order == null || "".equals(fail_order)) {
		try {
			mHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
		} catch (IAPExceptionUtils e) {
			e.printStackTrace();
			handleException(e);
		}
		} else {
			// split takes a regex, hence the escaped star; the record must hold at least fifteen
			// fields and no field may itself contain '*', or the indices below shift.
			String[] params_array = fail_order.split("\\*");
			Toast.makeText(
					ViewUtil.mContext,
					ResourceUtil.getResourcesIdByName(ViewUtil.mContext,
							"string", "recover_order"), Toast.LENGTH_SHORT)
					.show();
			final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("timestamp", ConstantUtil
					.getTimestamp()));
			params.add(new BasicNameValuePair("userid", params_array[0]));
			params.add(new BasicNameValuePair("roleid", params_array[1]));
			params.add(new BasicNameValuePair("gameid", params_array[2]));
			params.add(new BasicNameValuePair("serverid", params_array[3]));
			params.add(new BasicNameValuePair("platform", PLATFORM));
			if (orderId == null || "".equals(orderId)) {
				orderId = "-1";
			}
			params.add(new BasicNameValuePair("orderid", params_array[4]));
			params.add(new BasicNameValuePair("productid", params_array[5]));
			params.add(new BasicNameValuePair("description", params_array[6]));
			params.add(new BasicNameValuePair("price", params_array[7]));
			params.add(new BasicNameValuePair("amount", params_array[8]));
			params.add(new BasicNameValuePair("currency", params_array[9]));
			params.add(new BasicNameValuePair("gold", params_array[10]));
			// Rebuilds the callback from purchase JSON, signature and key, skipping the timestamp
			// at index 12.
			params.add(new BasicNameValuePair("callback", params_array[11] + "!"
					+ params_array[13] + "!" + params_array[14]));
			params.add(new BasicNameValuePair("paytime", ConstantUtil
					.getTimestamp()));
			params.add(new BasicNameValuePair("sdktitle", ConstantUtil
					.getSdktitle(ViewUtil.mContext)));
			params.add(new BasicNameValuePair("sdkversion", ConstantUtil
					.getSdkversion(ViewUtil.mContext)));
			// Same field order as the signature built in the purchase listener, taken from the
			// saved record instead of current fields.
			params.add(new BasicNameValuePair("sign", MD5
					.encryption(ConstantUtil.getTimestamp() + params_array[0]
							+ params_array[1] + params_array[2]
							+ params_array[3] + PLATFORM + params_array[4]
							+ params_array[5] + params_array[8]
							+ params_array[9] + params_array[10]
							+ ConstantUtil.getTimestamp()
							+ "YOUR_SIGN_KEY")));
			new Thread() {

				public void run() {
					try {
						String result = HttpTool
								.getRequestInfo(IapUtils.BASE_URL
										+ "sdk.payok.php", params, 1);
						Message message = handler.obtainMessage();
						message.what = 5;
						message.obj = result;
						handler.sendMessage(message);
					} catch (IOException e1) {
						handler.sendEmptyMessage(1);
					}
				}

			}.start();
		} 
	}

	/**
	 * Runs after pay(): if the chosen sku is still owned it is consumed first, since an owned item
	 * cannot be bought again; getOrderId follows in both cases.
	 */
	private IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			if (inventory.hasPurchase(sku)) {
				try {
					mHelper.consumeAsync(inventory.getPurchase(sku),
							new IabHelper.OnConsumeFinishedListener() {
								@Override
								public void onConsumeFinished(
										Purchase purchase, IabResult result) {
									Log.e(TAG, "onConsumeFinished!");
									// Called whatever the consume result, so a failed consume
									// still proceeds to the order request.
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

	/**
	 * Billing extras are read before handleActivityResult so that the purchase listener it
	 * triggers finds purchaseData and dataSignature already set.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("info", "onActivityResult");
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		if (mHelper != null) {

			dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			Log.i("info", "dataSignature:    " + dataSignature);
			Log.i("info", "purchaseData:    " + purchaseData);

			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Disposes only after a completed setup; nulling mHelper makes pending listeners return
		// early.
		if (mHelper != null && mHelper.getIsSetup()) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// Acts on the first back press only, ignoring auto-repeats; the game receives "fail:" plus
		// pay_extradata before the screen closes.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {

			ViewUtil.notifybillingResult("fail" + ":" + ViewUtil.pay_extradata);
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Logs the message and shows it in a plain alert with an OK button.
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
	 * Uses ViewUtil.mContext as the dialog context, not this activity; message 4 calls it after
	 * finish().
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

	/**
	 * handle Exceptions!
	 */
	private void handleException(IAPExceptionUtils e) {
		// Any thread can call this; it forwards the exception as message 6 so the toast is shown
		// on the main thread.
		String exceptionMsg = e.getMessage();
		Message msg = handler.obtainMessage();
		msg.what = 6;
		Bundle bundle = new Bundle();
		bundle.putString("exceptionMsg", exceptionMsg);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	// dialog
	private void showProgress() {
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog
				.setProgressStyle(android.R.style.Widget_DeviceDefault_ProgressBar_Small);
		progressDialog.setMessage("please try again later...");
		progressDialog.show();
	}
}
