/*
 * Base for account plugins: subclasses must supply login, logout, role creation, extend data and
 * account switching, while every other call has a default body. Each default that replies builds a
 * JSON object holding the caller's key, sometimes with ErrorMsgID or provide, and sends it to
 * Unity at once, so the Unity side gets an answer for that key without any platform work. enterApp
 * and enterAppFAQ do nothing.
 */
package com.branefen.plugin.base;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PluginXUserInterface {
	public abstract void login(String jsonStr, String key);
	public abstract void logout(String key);
	public abstract void addRole(String jsonStr, String key); //角色创建
	public abstract void submitExtendData(String jsonStr, String key);
	public abstract void switchAccount(String jsonStr, String key);
	/**
	 * Ignores jsonStr and replies with the key alone; if key is null, put removes the entry and an
	 * empty object is sent.
	 */
	public void upgradeRole(String jsonStr, String key){
		JSONObject jo = new JSONObject();
		try {
			jo.put("key", key);
			PluginXUnityWrapper.sendMessageToUnity(jo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}; 
	
	// 匿名登陆
	public void anonymousLogin(String jsonStr, String key){
		JSONObject jo = new JSONObject();
		try {
			jo.put("key", key);
			// The anonymous login is reported as cancelled rather than performed.
			jo.put("ErrorMsgID", "cancel");
			PluginXUnityWrapper.sendMessageToUnity(jo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// 进入游戏
	public void enterApp(){
	} 
	// 进入论坛
	public void enterAppBBS(String key){
		JSONObject jo = new JSONObject();
		try {
			jo.put("key", key);
			PluginXUnityWrapper.sendMessageToUnity(jo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	} 
	// 进入FAQ
	public void enterAppFAQ(){
	} 
	// 请求平台 用户信息；
	public void requestUserInfoWithUserID(String userId, String key){
		JSONObject jo = new JSONObject();
		try {
			jo.put("key", key);
			// Replies with an empty ErrorMsgID and no user data.
			jo.put("ErrorMsgID", "");
			PluginXUnityWrapper.sendMessageToUnity(jo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	} 
	// 请求平台 用户列表；
	public void requestUserListWithUserIDs(String jsonStr, String key){
		JSONObject jo = new JSONObject();
		try {
			jo.put("key", key);
			jo.put("ErrorMsgID", "");
			PluginXUnityWrapper.sendMessageToUnity(jo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	// 游戏确定退出游戏时，平台是否有二次确认
	public void exitGame(String key){
		JSONObject jo = new JSONObject();
		try {
			jo.put("key", key);
			// false reports that the platform adds no second exit confirmation.
			jo.put("provide", false);
			PluginXUnityWrapper.sendMessageToUnity(jo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
