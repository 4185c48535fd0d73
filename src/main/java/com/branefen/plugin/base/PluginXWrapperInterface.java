/*
 * Base wrapper that holds the app context and a main-looper Handler, both set in init. init must
 * run before the WiFi, package name and launch methods, since they dereference ctx. installAPK and
 * updatePkg read a JSON request and start a view intent, for an APK installer or an update URL,
 * through runOnGLThread, which hands the work to the main thread. updatePkg then replies to Unity
 * with the caller's key.
 */
package com.branefen.plugin.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PluginXWrapperInterface {

	/**
	 * Stays null until init, and while it is null runOnGLThread runs tasks inline on the calling
	 * thread.
	 */
	protected Handler sMainThreadHandler;
	protected Context ctx;
	public Context getCtx() {
		return ctx;
	}

	public void init(Object contextObj, String jsonExtStr, String key){
		// A non-Context argument throws ClassCastException here; null leaves ctx null.
		ctx = (Context)contextObj;
		// This condition is never true, so ctx stays the Activity. Keep it so: the SDK starts its
		// screens from ctx without FLAG_ACTIVITY_NEW_TASK, and from Android 7 on the decor view's
		// context is built on the application context, where such a start throws.
		if (contextObj == null && contextObj instanceof Activity) {
			ctx = ((Activity)contextObj).getWindow().getDecorView().getContext();
		}
		// Created once; later init calls keep the same handler.
		if (sMainThreadHandler == null) {
			sMainThreadHandler = new Handler(Looper.getMainLooper());
		}
	};  
	public abstract String packageChannel(); 
	
	// 判断wifi是否打开
	public boolean getWifiState(){
		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}
	
	// 打开WiFi
	public void openWifi(){
		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		 if (!wifiManager.isWifiEnabled()) {  
			 wifiManager.setWifiEnabled(true);
		}
	}
	
	public void installAPK(String jsonStr, String key) {
		
		try {
			JSONObject jObject = new JSONObject(jsonStr);
			// Any other Type is only logged; a missing Type or Path throws JSONException into the
			// catch.
			if (!jObject.getString("Type").equals("InstallAPK")) {
				android.util.Log.e("installAPK", jsonStr);
			}else {
				
				final String path = jObject.getString("Path");
				System.out.println(jsonStr);
				runOnGLThread(new Runnable() {	
					@Override
					public void run() {
						android.util.Log.d("TAG", "install,apk path:" + path);
						File apk = new File(path);
				        Intent intent = new Intent();
				        // NEW_TASK lets startActivity launch from a context that is not an
				        // Activity.
				        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        intent.setAction(Intent.ACTION_VIEW); 
				        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");  
				        ctx.startActivity(intent);
					}
				});
				 
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	// 游戏升级，更新
	public void updatePkg(String jsonStr, String key) {
		// Parsing also happens on the main thread, so a bad jsonStr is only printed there and no
		// reply reaches Unity.
		runOnGLThread(new Runnable() {	
			@Override
			public void run() {
				try {
					JSONObject jo = new JSONObject(jsonStr);
					String url = jo.getString("UpdateUrl");
					// An empty URL skips the browser but still sends the reply.
					if (url != null && !url.equals("")) {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						ctx.startActivity(intent);
					}
					 
					jo = new JSONObject();
					jo.put("key", key);
					PluginXUnityWrapper.sendMessageToUnity(jo.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}
	
	public String packageName() {
		return ctx.getPackageName();
	}
	
	public void runOnGLThread(final Runnable runnable){
		if (sMainThreadHandler != null) {
			sMainThreadHandler.post(runnable);
		} else {
			android.util.Log.d("runOnGLThread", "call back invoked on main thread");
			runnable.run();
		}
	}
}
