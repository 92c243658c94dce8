package com.privirix.android.channel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * What the device tells of itself; null where it gives nothing.
 */
public final class DeviceInfo {
    private static final DeviceInfo sInstance = new DeviceInfo();
    private static String sNetworkState;

    private DeviceInfo() {

    }

    public static DeviceInfo getInstance() {
        return sInstance;
    }

    /**
     * Reads the active network's transport: wifi, mobile, ethernet, other, or null without one.
     */
    public static void queryNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (caps == null) {
            sNetworkState = null;
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            sNetworkState = "wifi";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            sNetworkState = "mobile";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            sNetworkState = "ethernet";
        } else {
            sNetworkState = "other";
        }
    }

    /**
     * The state of the last queryNetworkState.
     */
    public static String getNetworkState(Context context) {
        return sNetworkState;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Null without READ_PHONE_STATE, and on Android 10 and later, which keeps the IMEI from apps.
     */
    public static String getImei(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getSimOperator() {
        TelephonyManager manager = (TelephonyManager) CtxUtil.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        String name = manager.getSimOperatorName();
        return TextUtils.isEmpty(name) ? null : name;
    }

    /**
     * No OAID provider is linked into this build, so there is none to give.
     */
    public String getOaid() {
        return null;
    }
}
