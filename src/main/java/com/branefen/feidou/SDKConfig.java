/*
 * Fixed game id and code read by PluginXWrapper.init for ViewUtil.initialize.
 */
package com.branefen.feidou;

public class SDKConfig {

    public static String gameId = "5612";
    public static String f_code = "561210011009";
    public static boolean  debugMode = false;

}
