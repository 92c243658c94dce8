/*
 * Holds static channel settings: app and ad credentials, plus the game id that ChannelAPIImpl puts
 * into every request URL.
 */
package com.privirix.android.channel.impl;

class ChanConfig {
    static String appName = "";
    static String appKey = "YOUR_MI_APP_KEY";
    static String appSecret = "";
    static String appId = "YOUR_MI_APP_ID";

    static String cpId = "";
    static String adAppId = "";
    static String adAppKey = "";

    static String qcGameId = "47";
}
