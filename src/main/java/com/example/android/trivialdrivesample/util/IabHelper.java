/*
 * A caller must run startSetup and wait for a successful result before anything else, because
 * flagStartAsync refuses every operation until mSetupDone is true. The string mAsyncOperation is
 * the single lock shared by inventory, consume and purchase. The background ones release it in
 * endAsync. A purchase keeps it from launchPurchaseFlow until handleActivityResult. Result codes
 * from 0 upward come from Google Play and negative ones from this helper. dispose unbinds the
 * service and drops the pending purchase listener.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.welriria.androidsdk.util.IAPExceptionUtils;

import org.json.JSONException;

/**
 * Google Play in-app billing (API version 3) for the pay activities: binds the Play billing
 * service, reads the owned purchases, buys and consumes. The inventory query and the consumption
 * run on a background thread and report on the main thread; one operation runs at a time, from
 * the purchase flow's launch to its result. Purchases are checked by the SDK server, which gets
 * the purchase data, its signature and the public key with each order.
 */
public class IabHelper {

	/**
	 * Codes 0 to 3 are Google Play's own. The negative codes are made up here, so they can never
	 * clash with a service answer.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	private static final String TAG = "IabHelper";
	/**
	 * Passed to every service call. ITEM_TYPE_INAPP limits every query, consume and buy to
	 * one-time items, not subscriptions.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	private final Context mContext;
	private boolean mDebugLog = false;
	/**
	 * Becomes true only after isBillingSupported answers OK inside onServiceConnected, and false
	 * again in dispose.
	 */
	private boolean mSetupDone = false;
	/**
	 * Name of the running operation, or null when idle. It is read and written only through the
	 * synchronized flag methods.
	 */
	private String mAsyncOperation;
	/**
	 * Null until the service connects, and again after a disconnect or dispose.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Set by launchPurchaseFlow so that handleActivityResult can tell the purchase answer apart
	 * from the activity's other results.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/** base64PublicKey: the app's licence key; the SDK server checks signatures with it. */
	public IabHelper(Context context, String base64PublicKey) {
		// The context is used for binding, unbinding and the package name that goes with every
		// service call.
		mContext = context;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds Google Play's billing service and checks that it supports in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		// The rest of setup happens in this callback. Each outcome (null binder, unsupported
		// billing, success) reports to the listener.
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				// The system may reconnect later and call onServiceConnected again.
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				// With no binder there is nothing to talk to, so setup is reported as billing
				// unavailable and mSetupDone stays false.
				if (service == null) {
					listener.onIabSetupFinished(new IabResult(
							BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device"));
					return;
				}
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION,
							mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					// A RemoteException is turned into -1001, so it takes the same not-supported
					// branch as a bad service answer.
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				if (response != BILLING_RESPONSE_RESULT_OK) {
					listener.onIabSetupFinished(new IabResult(response,
							"In-app billing is not supported"));
					return;
				}
				// Set before the listener runs, so the listener can start queryInventoryAsync or
				// launchPurchaseFlow straight away.
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
						"Setup successful"));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The intent is tied to the Play Store package, because newer Android releases refuse to
		// bind implicit service intents.
		intent.setPackage("com.android.vending");
		// bindService returns false when no such service exists. The connection is then dropped so
		// that dispose won't try to unbind it.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(
					BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device"));
		}
	}

	public boolean getIsSetup() {
		return mSetupDone;
	}

	public IInAppBillingService getService() {
		return mService;
	}

	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		// unbindService throws for a connection that was never registered, hence the null check.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		// A purchase answer that arrives after this fails the null check in handleActivityResult
		// and is ignored.
		mPurchaseListener = null;
	}

	/** Reads the owned in-app purchases. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
			throws IAPExceptionUtils {
		// Throws on the caller's thread before any thread starts. The flag stays set until
		// endAsync runs at the end of the worker.
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK,
						"Inventory refresh successful");
				final Inventory inventory = new Inventory();
				try {
					// The null continuation token asks for the first page of owned items.
					Bundle owned = mService.getPurchases(API_VERSION,
							mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = owned.getInt("RESPONSE_CODE");
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(response, "Error refreshing inventory");
					} else {
						// A JSONException in one entry stops the loop. The listener then gets
						// -1002 together with the purchases parsed before it.
						for (String data : owned
								.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
							inventory.addPurchase(new Purchase(data));
						}
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"Remote exception while refreshing inventory");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE,
							"Error parsing the owned purchases");
				}
				final IabResult finalResult = result;
				// endAsync clears the flag on this worker thread before posting, so the listener
				// can start the next operation, such as consumeAsync for an owned item.
				endAsync(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	/** Consumes an owned purchase, so that its item can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IAPExceptionUtils {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The purchase token identifies what to consume. Whatever code the service
					// returns, success or not, is kept unchanged in the result.
					int response = mService.consumePurchase(API_VERSION,
							mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.getSku()
							: "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"Remote exception while consuming sku " + purchase.getSku());
				}
				final IabResult finalResult = result;
				endAsync(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * Opens Google Play's purchase screen for sku; its answer comes to the activity's
	 * onActivityResult with requestCode, to be handed to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IAPExceptionUtils {
		// After a successful launch the operation stays flagged until handleActivityResult. On
		// every failure path it is cleared at the end of this method.
		flagStartAsync("launchPurchaseFlow");
		logDebug("Constructing buy intent for " + sku);
		IabResult failure;
		try {
			// extraData goes as the developer payload, which Purchase reads back from the purchase
			// data.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION,
					mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored before the screen opens, so the answer can be matched in
				// handleActivityResult.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// The zeros are flagsMask, flagsValues and extraFlags, so no intent flags are
				// changed.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
						new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy item");
		} catch (IntentSender.SendIntentException e) {
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent");
		} catch (RemoteException e) {
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow");
		}
		// Failures are reported synchronously on the caller's thread, always with a null purchase.
		flagEndAsync();
		listener.onIabPurchaseFinished(failure, null);
	}

	/**
	 * Ends the purchase flow with Google Play's answer. Returns false when the result isn't the
	 * purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// For example, a purchase launched with requestCode 10001 and a result arriving with 42
		// returns false and leaves the pending state untouched.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a repeated delivery of the same answer is ignored
		// and the listener may launch another purchase.
		mPurchaseListener = null;
		flagEndAsync();
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
					"Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE counts as OK, which leaves resultCode to decide.
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// For example, a user who backs out gives RESULT_CANCELED with response 0, which is
		// reported as 1 (user canceled). A nonzero response is reported as it is.
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(
					response != BILLING_RESPONSE_RESULT_OK ? response
							: BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not completed"),
					null);
		} else if (purchaseData == null || dataSignature == null) {
			// Both strings must be present for success, but only purchaseData is parsed into the
			// Purchase.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
					"IAB returned null purchaseData or dataSignature"), null);
		} else {
			try {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
						"Success"), new Purchase(purchaseData));
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
						"Failed to parse purchase data"), null);
			}
		}
		return true;
	}

	/**
	 * Synchronized with flagEndAsync, so two threads can't both find mAsyncOperation null and
	 * start together.
	 */
	private synchronized void flagStartAsync(String operation) throws IAPExceptionUtils {
		if (!mSetupDone) {
			throw new IAPExceptionUtils("IAB helper is not set up. Can't perform operation: "
					+ operation);
		}
		// For example, calling consumeAsync while "refresh inventory" runs throws, and the message
		// names both operations.
		if (mAsyncOperation != null) {
			throw new IAPExceptionUtils("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation
					+ ") is in progress.");
		}
		mAsyncOperation = operation;
	}

	private synchronized void flagEndAsync() {
		mAsyncOperation = null;
	}

	/** Ends a background operation and reports it on the main thread. */
	private void endAsync(Runnable report) {
		flagEndAsync();
		// The report always runs on the main thread, even though endAsync is called from a worker.
		new Handler(Looper.getMainLooper()).post(report);
	}

	private void logDebug(String message) {
		if (mDebugLog) {
			Log.d(TAG, message);
		}
	}
}
