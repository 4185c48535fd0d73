/*
 * All state is static and shared. initialize must run first, because it sets mContext, sp and
 * BASE_URL, which every later call uses. The observers must be registered before any result
 * arrives, since replies call them with no null check. Each server call runs through request: a
 * new thread, HttpTool, then a post to the main thread, where dialogs, toasts and observers are
 * touched. The login and pay dialogs report a cancel as "fail:" plus the caller's extradata.
 */
package com.welriria.androidsdk.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welriria.androidsdk.interf.IKXResultObserver;
import com.welriria.androidsdk.pay.IKXPayObserver;
import com.welriria.androidsdk.pay.PayActivity;
import com.welriria.androidsdk.pay.ProductBean;
import com.welriria.androidsdk.platform.pay.IKXPlatformPayObserver;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's facade: the game registers its observers here, then initialises the SDK, logs in,
 * adds roles and pays. Requests go to the SDK server on a background thread; every result reaches
 * its observer on the main thread.
 */
public class ViewUtil {

	private static final String TAG = "ViewUtil";

	/**
	 * login and payInterface build Dialogs on this context, and startActivity is called on it, so
	 * it should be an Activity.
	 */
	public static Context mContext;
	public static String mGameid;
	/**
	 * Keeps the generated device id across launches.
	 */
	public static SharedPreferences sp;
	/** The game's extra data for the current payment, handed back with each billing result. */
	public static String pay_extradata;

	private static IKXResultObserver resultObserver;
	private static IKXPayObserver payObserver;
	private static IKXPlatformPayObserver platformPayObserver;
	/**
	 * Set by a successful login and cleared by logout.
	 */
	private static String loginUserid;

	/** Called on the main thread with the server's reply, or null when it can't be reached. */
	private interface ServerReply {
		void onReply(String result);
	}

	/**
	 * Holds one observer at a time; a later registration replaces the earlier one.
	 */
	public static void registerIKXResultObserver(IKXResultObserver observer) {
		resultObserver = observer;
	}

	public static void registerIKXPayObserver(IKXPayObserver observer) {
		payObserver = observer;
	}

	public static void registerIKXPlatformPayObserver(IKXPlatformPayObserver observer) {
		platformPayObserver = observer;
	}

	public static void initialize(Context context, String gameId, String version,
			String f_code, final String extradata) {
		mContext = context;
		mGameid = gameId;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The first config lookup loads the file. BASE_URL has to be set before the request below
		// is built.
		IapUtils.BASE_URL = ConstantUtil.getConfig(context, "base_url");
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("gameid", gameId));
		params.add(new BasicNameValuePair("f_code", f_code));
		params.add(new BasicNameValuePair("version", version));
		params.add(new BasicNameValuePair("timestamp", ConstantUtil.getTimestamp()));
		params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(context)));
		params.add(new BasicNameValuePair("sdkversion", ConstantUtil.getSdkversion(context)));
		// A GET. The server's reply goes to the observer unchanged, and only a missing reply is
		// turned into "fail:" plus extradata.
		request("sdk.init.php", params, 1, new ServerReply() {
			public void onReply(String result) {
				resultObserver.startsResult(result == null ? "fail:" + extradata : result);
			}
		});
	}

	/**
	 * Shows the login screen with the options that optionsJson turns on (kuaike, fb, naver,
	 * google). The result observer gets "<userid>:extradata", or "fail:extradata".
	 */
	public static void login(final String serverId, String optionsJson, final String extradata) {
		// JSON that can't be parsed gives no options, so optBoolean hides every login button and
		// only the close button remains.
		JSONObject options = json(optionsJson);
		final Dialog dialog = new Dialog(mContext);
		dialog.setContentView(id("layout", "login_welcome"));
		String[][] buttons = { { "quick_experience_welcome", "kuaike" },
				{ "facebook_login_button", "fb" }, { "naver_login_button", "naver" },
				{ "google_login_button", "google" } };
		// The second string of each pair is the platform value sent to the server.
		for (final String[] button : buttons) {
			View view = dialog.findViewById(id("id", button[0]));
			view.setVisibility(options.optBoolean(button[1]) ? View.VISIBLE : View.GONE);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					loginWith(dialog, button[1], serverId, extradata);
				}
			});
		}
		// Closing cancels the dialog, as the back key does, so both end in the cancel listener's
		// fail report.
		dialog.findViewById(id("id", "image_close_login_welcome")).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				resultObserver.loginResult("fail:" + extradata);
			}
		});
		dialog.show();
	}

	private static void loginWith(final Dialog dialog, String platform, String serverId,
			final String extradata) {
		// Generated once and saved synchronously, so the same id goes with every later login until
		// the app's data is cleared.
		String deviceId = sp.getString("deviceid", null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			sp.edit().putString("deviceid", deviceId).commit();
		}
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("gameid", mGameid));
		params.add(new BasicNameValuePair("serverid", serverId));
		params.add(new BasicNameValuePair("platform", platform));
		params.add(new BasicNameValuePair("deviceid", deviceId));
		params.add(new BasicNameValuePair("timestamp", ConstantUtil.getTimestamp()));
		request("sdk.login.php", params, 1, new ServerReply() {
			public void onReply(String result) {
				// dismiss, not cancel, so the cancel listener doesn't add a second fail report.
				dialog.dismiss();
				if (result == null) {
					toast("network_not_good");
				} else if ("ok".equals(result.split(":")[0])) {
					loginUserid = result.split(":")[1];
					resultObserver.loginResult(loginUserid + ":" + extradata);
					return;
				}
				resultObserver.loginResult("fail:" + extradata);
			}
		});
	}

	/** Forgets the logged-in user; the result observer gets "<userid>:extradata". */
	public static void logout(String extradata) {
		// For example, with user "12345" logged in the result is "12345:x"; with no one logged in
		// it is "fail:x".
		resultObserver.logoutResult((loginUserid == null ? "fail" : loginUserid) + ":"
				+ extradata);
		loginUserid = null;
	}

	public static void addrole(String userId, String roleId, String roleName, String zoneId,
			final String extradata) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("gameid", mGameid));
		params.add(new BasicNameValuePair("userid", userId));
		params.add(new BasicNameValuePair("roleid", roleId));
		params.add(new BasicNameValuePair("rolename", roleName));
		params.add(new BasicNameValuePair("zoneid", zoneId));
		params.add(new BasicNameValuePair("timestamp", ConstantUtil.getTimestamp()));
		// The only request sent as a POST form.
		request("sdk.addrole.php", params, 2, new ServerReply() {
			public void onReply(String result) {
				resultObserver.addroleResult(result == null ? "fail:" + extradata : result);
			}
		});
	}

	/**
	 * Shows the pay chooser: Google Play (PayActivity) or the direct channel that channelsJson
	 * names (direct_platform_01, shown as direct_title; interface_title is the chooser's title).
	 */
	public static void payInterface(final String userId, final String roleId,
			final String zoneId, final String orderSerial, String channelsJson) {
		// Kept static because the cancel and direct-pay results read it later; a later call
		// replaces it.
		pay_extradata = orderSerial;
		JSONObject channels = json(channelsJson);
		final Dialog dialog = new Dialog(mContext);
		dialog.setContentView(id("layout", "pay_interface"));
		((TextView) dialog.findViewById(id("id", "pay_interface_text"))).setText(channels
				.optString("interface_title"));
		// PayActivity receives zoneId as "serverid" and orderSerial as "remark".
		dialog.findViewById(id("id", "pay_goole_button")).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(mContext, PayActivity.class);
						intent.putExtra("userid", userId);
						intent.putExtra("roleid", roleId);
						intent.putExtra("serverid", zoneId);
						intent.putExtra("remark", orderSerial);
						mContext.startActivity(intent);
						dialog.dismiss();
					}
				});
		final String platform = channels.optString("direct_platform_01");
		TextView direct = (TextView) dialog.findViewById(id("id", "pay_direct_01"));
		// An empty direct_platform_01 hides the direct channel.
		direct.setVisibility(platform.isEmpty() ? View.GONE : View.VISIBLE);
		direct.setText(channels.optString("direct_title"));
		direct.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissed rather than cancelled, so no fail result is sent before the direct
				// payment starts.
				dialog.dismiss();
				directPay(userId, roleId, zoneId, orderSerial, platform);
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				notifybillingResult("fail:" + pay_extradata);
			}
		});
		dialog.show();
	}

	/** Gets an order id for the channel, then opens the server's pay page for it. */
	private static void directPay(String userId, String roleId, String zoneId, String remark,
			final String platform) {
		// The same timestamp goes into the params and into the sign, so both sides hash the same
		// value.
		String timestamp = ConstantUtil.getTimestamp();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("timestamp", timestamp));
		params.add(new BasicNameValuePair("userid", userId));
		params.add(new BasicNameValuePair("roleid", roleId));
		params.add(new BasicNameValuePair("gameid", mGameid));
		params.add(new BasicNameValuePair("serverid", zoneId));
		params.add(new BasicNameValuePair("remark", remark));
		params.add(new BasicNameValuePair("platform", platform));
		params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(mContext)));
		params.add(new BasicNameValuePair("sdkversion", ConstantUtil.getSdkversion(mContext)));
		// The sign is the MD5 of these fields joined in exactly this order, followed by the key.
		// The server must join them in the same order.
		params.add(new BasicNameValuePair("sign", MD5.encryption(timestamp + userId + roleId
				+ mGameid + zoneId + remark + platform + "YOUR_SIGN_KEY")));
		request("sdk.getorderid.php", params, 1, new ServerReply() {
			public void onReply(String result) {
				// Success is expected as "ok:<orderid>"; anything else is reported as a fail.
				if (result == null || !"ok".equals(result.split(":")[0])) {
					platformPayObserver.platformBillingResult("fail:" + pay_extradata);
					return;
				}
				String orderId = result.split(":")[1];
				// The platform is encoded with Uri.encode, while orderId is inserted as the server
				// sent it.
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(IapUtils.BASE_URL
						+ "sdk.directpay.php?orderid=" + orderId + "&platform="
						+ Uri.encode(platform))));
				// Reported as soon as the page opens, so a success here means the order exists,
				// not that it was paid.
				platformPayObserver.platformBillingResult(orderId + ":" + pay_extradata);
			}
		});
	}

	public static void notifybillingResult(String result) {
		// Requires that a pay observer has been registered.
		payObserver.billingResult(result);
	}

	/** Logs a paid product; no analytics service is wired to this project. */
	public static void TrackPayment(ProductBean productBean) {
		Log.i(TAG, "TrackPayment: " + productBean.getProductId() + " "
				+ productBean.getPrice_amount_micros() + " "
				+ productBean.getPrice_currency_code());
	}

	/** Logs the Base64 SHA-1 of each signing certificate of the package (its key hash). */
	public static void getKeyHash(String packageName) {
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
			if (info.signatures == null) {
				return;
			}
			for (Signature signature : info.signatures) {
				// "SHA" selects SHA-1. The Base64 string is printed without line breaks.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash", Base64.encodeToString(md.digest(), Base64.NO_WRAP));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("KeyHash", packageName + " is not installed");
		} catch (NoSuchAlgorithmException e) {
			Log.e("KeyHash", e.toString());
		}
	}

	/** The options that a caller passes as JSON; none when it isn't JSON. */
	private static JSONObject json(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			// Any parse failure gives an empty object, so every optBoolean is false and every
			// optString is empty.
			return new JSONObject();
		}
	}

	/**
	 * Returns 0 for a name that the host app doesn't define.
	 */
	private static int id(String type, String name) {
		return ResourceUtil.getResourcesIdByName(mContext, type, name);
	}

	private static void toast(String name) {
		Toast.makeText(mContext, id("string", name), Toast.LENGTH_LONG).show();
	}

	/**
	 * Each call starts its own thread, and replies may come back in any order.
	 */
	private static void request(final String page, final List<BasicNameValuePair> params,
			final int type, final ServerReply reply) {
		new Thread() {
			public void run() {
				String result = null;
				try {
					result = HttpTool.getRequestInfo(IapUtils.BASE_URL + page, params, type);
				} catch (IOException e) {
					// Only IOException is caught; it is logged and passed on as a null reply.
					Log.e(TAG, page + ": " + e);
				}
				final String answer = result;
				// Posted to the main looper, so every ServerReply runs on the UI thread and may
				// touch dialogs and toasts.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						reply.onReply(answer);
					}
				});
			}
		}.start();
	}
}
