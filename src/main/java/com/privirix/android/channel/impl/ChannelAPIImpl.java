/*
 * Adapts the base channel API to the MiCommplatform SDK through one eagerly created singleton.
 * init checks connectivity, offering a retry dialog while offline; once online it sets the static
 * inited flag, starts a handler poll and posts a client-open report. The handler then tells the
 * SDK the user agreed, fires the init callback and may post an activation report. Login, purchase
 * and exit go through MiCommplatform, and the result codes are turned into callback JSON by
 * base-class builders and delivered through mCb. Purchases first fetch parameters from the server
 * and only then call miUniPay.
 */
package com.privirix.android.channel.impl;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.ChannelCallback;
import com.privirix.android.channel.util.Base64Util;
import com.privirix.android.channel.util.CryptoUtil;
import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelAPIImpl extends ChannelAPIBaseImpl {

    /**
     * Built when the class loads; the constructor is private, so getInstance is the only way to
     * reach it.
     */
    private static ChannelAPIImpl         sInstance   = new ChannelAPIImpl();
    private final        String[]         needPermissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * A Handler built with no arguments binds to the Looper of the constructing thread and throws
     * if that thread has none, so this class must first be loaded on a thread with a Looper.
     */
    private              MiInitHandler    mHandler        = new MiInitHandler();
    /**
     * Static flag read by the handler's poll; only the connected branch of init sets it to true.
     */
    private static       boolean          inited          = false;
    private static final int              MSG_CHECK_MI_INIT          = 1000; //检测小米SDK初始化的handler消息值
    /**
     * Posted by the check case once inited is true; handling it completes initialization.
     */
    private static final int              MSG_FINISH_MI_INIT         = 2000;
    private static final int              CHECK_INTERVAL_MS          = 200;//检测小米sdk初始化间隔，单位ms
    public static ChannelAPIImpl getInstance() {
        return sInstance;
    }

    private ChannelAPIImpl() {
        super();
    }

    @Override
    public void onApplicationCreate(Application app) {
        super.onApplicationCreate(app);
        // Nothing to do here.
    }
    /**
     * 小米SDK初始化检测回调
     */
    private class MiInitHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The check message reposts itself every CHECK_INTERVAL_MS until inited is true, then
            // queues the finish message with no delay. For example, if inited became true at 450
            // ms, the checks at 0, 200 and 400 ms would repost and the check at 600 ms would queue
            // the finish.
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CHECK_MI_INIT: {
                    if (inited) {
                        sendEmptyMessageDelayed(MSG_FINISH_MI_INIT, 0);
                    } else {
                        sendEmptyMessageDelayed(MSG_CHECK_MI_INIT, CHECK_INTERVAL_MS);
                    }
                    break;
                }
                case MSG_FINISH_MI_INIT: {
                    // The reference is weak, so the activity may already be collected;
                    // onUserAgreed is then skipped, but the init callback below still fires.
                    Activity activity = activityRef.get();
                    if (activity != null) {
                        MiCommplatform.getInstance().onUserAgreed(activity);
                    }

                    // 回调初始化
                    initCb(0, getChannelName(), null);
                    // The same string names both the preferences file and the boolean key inside
                    // it; a missing key reads as false.
                    String ACTIVATION_KEY = "activation_uuid";
                    SharedPreferences prefs = CtxUtil.getAppContext().getSharedPreferences(ACTIVATION_KEY, Context.MODE_PRIVATE);
                    boolean activation = prefs.getBoolean("activation_uuid", false);
                    // The activation report is sent on a first launch, or whenever the stored flag
                    // is not true.
                    if (mIsFirstLaunch || !activation) {
                        String activation_url = "https://sdkapi.studio.example/" + ChanConfig.qcGameId + "/v1/" + "log/activation";
                        setActivation(activation_url, ChanConfig.qcGameId, getChannelName(), null);
                    }
                }
                break;
            }
        }
    }
    /**
     * Replaced on every init call, so the handler always uses the most recent activity; being
     * weak, it does not keep that activity alive.
     */
    private static WeakReference<Activity> activityRef = new WeakReference<>(null);
    @Override
    public void init(Activity activity, ChannelCallback cb, String params) {
        // The base init runs before anything here, so whatever it sets up is ready before the
        // network check.
        super.init(activity, cb, params);

        // 初始化小米SDK启动检测
        activityRef = new WeakReference<>(activity);

        //用户支持的功能
        mSupportedFunc = new int[]{
                30,
                5,
                23,
                58,
                59,
                60
        };
            // 检测网络联通性
            if (!isNetworkConnected(CtxUtil.getAppContext()) || !isNetSystemUsable(CtxUtil.getAppContext())) {
                // Shown when there is no active connected network, or on API 23 and later when the
                // active network is not validated. The retry button reruns the whole init on the
                // UI thread, which reassigns activityRef and mSupportedFunc and checks again;
                // every failed check shows another dialog.
                QCChanAlertDialog.create(
                        activity, "提示", "没有网络，请检查网络设置"
                ).setPositiveBtn("重试", new Runnable() {
                    @Override
                    public void run() {
                        CtxUtil.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs init from the start again, including super.init, with the
                                // same activity, callback and params.
                                init(activity, cb, params);
                            }
                        });
                    }
                }).show();
            } else {
                // The flag is set before the first check message is sent, so the first poll
                // already sees it and goes straight to finishing.
                inited = true;
                mHandler.sendEmptyMessage(MSG_CHECK_MI_INIT);
                Log.i("ChanImpl", "Init Mi Impl over");
                //上报客户端打开日志
                String gameId = ChanConfig.qcGameId;
                String url = "https://sdkapi.studio.example/" + gameId + "/v1/" + "log/client";
                this.openAppClient(url, gameId, getChannelName(), null);
            }
    }

    @Override
    public String getChannelName() {
        // Passed as the distribution channel in server reports and as the channel field of every
        // callback built here.
        return "mi";
    }

    @Override
    public void login(final Activity activity, String params) {
        super.login(activity, params);
        MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                switch (code) {
                    // Code -18006 ends the login without any callback, so the caller hears nothing
                    // for it.
                    case -18006: {
                         break;
                    }
                    // On code 0 the uid and session go to the server through verifyLogin; no
                    // loginCb is sent from this branch.
                    case 0: {
                        String uid = accountInfo.getUid();
                        String session = accountInfo.getSessionId();
                        try {
                            JSONObject extra = new JSONObject();
                            extra.put("session", session);
                            extra.put("uid", uid);
                            String url = "https://sdkapi.studio.example/" + ChanConfig.qcGameId + "/v1/" + "login/mi";
                            verifyLogin(url, ChanConfig.qcGameId, getChannelName(), extra);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    // Code -12 maps to status -1; every other unlisted code maps to -2. For
                    // example, code -102 gives loginCb(-2, "-102", "mi", null, null).
                    case -12: {
                        loginCb(-1, String.valueOf(code),
                                getChannelName(), null, null);
                        break;
                    }
                    default: {
                        loginCb(-2, String.valueOf(code),
                                getChannelName(), null, null);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void logout(final Activity activity, String params) {
        super.logout(activity, params);
        // Logout never reaches the SDK; it reports success with status 0 right away.
        String cbParams = makeLogoutCbParams(0, null);
        if (mCb != null) {
            mCb.callback(cbParams);
        }
    }

    @Override
    public void purchase(final Activity activity, String params) {
        super.purchase(activity, params);
        try {
            // sku and cpOrderId are required, so a missing key throws JSONException, which is
            // logged and sends no pay callback; context defaults to an empty string.
            final JSONObject paramsObj = new JSONObject(params);
            final String sku = paramsObj.getString("sku");
            final String cpOrderId = paramsObj.getString("cpOrderId");
            final String context = paramsObj.optString("context", "");
            final String url = "https://sdkapi.studio.example/" + ChanConfig.qcGameId + "/v1/" + "pay/mi";
            // The server call runs first; a null result means it failed, and the order never
            // reaches the SDK.
            reqPurchaseParams(url, ChanConfig.qcGameId, paramsObj, new ReqPurchaseCallback() {
                @Override
                public void callback(JSONObject ret, String err) {
                    Log.d("ChanImpl", "reqPurchaseParams callback: " + ret);
                    if (ret == null) {
                        // The error object is built only when err is non-empty, so an empty error
                        // gives a pay callback with null extra and status -2.
                        JSONObject errObj = null;
                        try {
                            if (!TextUtils.isEmpty(err)) {
                                errObj = new JSONObject();
                                errObj.put("message", err);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String cbParams = makePayCbParams(
                                -2,
                                sku,
                                cpOrderId,
                                getChannelName(),
                                context,
                                errObj);
                        mCb.callback(cbParams);
                    } else
                        purchaseImpl(activity, paramsObj, ret);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads sku, cpOrderId and context from the same params JSON that purchase already parsed.
     */
    private void purchaseImpl(final Activity activity, JSONObject paramsObj, JSONObject retObj) {
        try {
            final String cpOrderId = paramsObj.getString("cpOrderId");
            final String sku = paramsObj.getString("sku");
            final String context = paramsObj.optString("context", "");

            MiBuyInfo paymentRequest = new MiBuyInfo();
            paymentRequest.setCpOrderId(cpOrderId);
            paymentRequest.setProductCode(sku);
            // Each order buys exactly one unit of the product code.
            paymentRequest.setCount(1);
            // For serverId "s1" and an empty notifyUrl this JSON becomes {"server_id":"s1"};
            // without serverId the value is "0".
            JSONObject obj = new JSONObject();
            obj.put("server_id", paramsObj.optString("serverId", "0"));

            String notifyUrl = paramsObj.optString("notifyUrl", "");
            if (!TextUtils.isEmpty(notifyUrl)) {
                obj.put("notify_url", notifyUrl);
            }
            paymentRequest.setCpUserInfo(obj.toString());
            MiCommplatform.getInstance().miUniPay(activity, paymentRequest, new OnPayProcessListener() {
                @Override
                public void finishPayProcess(int code) {
                    // Code 0 sends a success pay callback, -18004 sends a failure with status -1,
                    // -18006 sends nothing, and any other code sends a failure with status -2.
                    switch (code) {
                        case 0: {
                            String cbParams = makePayCbParams(
                                    0,
                                    sku,
                                    cpOrderId,
                                    getChannelName(),
                                    context,
                                    null
                            );
                            if (mCb != null) mCb.callback(cbParams);
                        }
                        break;
                        case -18004: {
                            payUnsuccessfulCb(-1, code);
                        }
                        break;
                        case -18006: {
                            // Do nothing
                        }
                        break;
                        default: {
                            payUnsuccessfulCb(-2, code);
                        }
                        break;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean callFunction(int code, Activity activity, String params) {
        // The base class must accept the call first; if it refuses, nothing here runs and false is
        // returned.
        if (!super.callFunction(code, activity, params)) {
            return false;
        }

        // Handled codes return true, and any code without a case returns false.
        switch (code) {
            case 30:
                reportUserGameInfoData(activity, params);
                break;
            case 15:
                realNameStateCb();
                break;
            case 23:
                fetchQQGroupKey(activity, ChanConfig.qcGameId, getChannelName());
                break;
            case 58:
                // The last argument names the config key for the protocol page: service terms for
                // 58, privacy for 59, children's privacy for 60.
                openProtocol(activity, ChanConfig.qcGameId, getChannelName(), "welcome_agree_svc_protocol_url");
                break;
            case 59:
                openProtocol(activity, ChanConfig.qcGameId, getChannelName(), "welcome_agree_privacy_url");
                break;
            case 60:
                openProtocol(activity, ChanConfig.qcGameId, getChannelName(), "welcome_agree_children_privacy_url");
                break;

            default:
                return false;
        }
        return true;
    }

    private void reportUserGameInfoData(Activity activity, String jsonData) {
        try {
            // roleId, roleName, serverId and serverName are required, so a missing key throws
            // JSONException, which is logged and sends no callback; roleLevel defaults to 0.
            JSONObject playerInfoObj = new JSONObject(jsonData);
            String roleId = playerInfoObj.getString("roleId");
            String roleName = playerInfoObj.getString("roleName");
            String roleLevel = String.valueOf(playerInfoObj.optInt("roleLevel", 0));
            String serverId = playerInfoObj.getString("serverId");
            String serverName = playerInfoObj.getString("serverName");
            // The reply uses extend code 30 with status 0 and no extra data.
            String cbParams = makeExtendCbParams(30,
                    0, null);
            if (mCb != null) {
                mCb.callback(cbParams);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * payStatus is the mapped result and sdkCode the raw SDK code. For example, -18004 gives
     * status -1 with extra {"payChannel":"mi","payStatus":-18004}.
     */
    private void payUnsuccessfulCb(int payStatus, int sdkCode) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("payChannel", getChannelName());
            extra.put("payStatus", sdkCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Extend code 4 carries every payment failure sent from purchaseImpl.
        String cbParams = makeExtendCbParams(4,
                payStatus, extra);
        if (mCb != null) {
            mCb.callback(cbParams);
        }
    }
    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
    }

    @Override
    public void onExitReact(Activity activity) {
        super.onExitReact(activity);
        // Only exit code 10001 sends the exit callback with status 0; other codes end without any
        // callback.
        MiCommplatform.getInstance().miAppExit(activity, new OnExitListner() {
            @Override
            public void onExit(int code) {
                if (code == 10001) {
                    String cbParams = makeExitCbParams(0, null);
                    if (mCb != null) {
                        mCb.callback(cbParams);
                    }
                }
            }
        });
    }

    private void verifyRealname(Activity activity) {
    }

    // 打开客户端上报
    protected void openAppClient(final String url, final String gameId, final String distChan, final JSONObject mData) {
        try {
            // X-Game-Id, X-Package-Name, X-Env-Mode, X-Sdk-Version, X-Device-Os and X-Source are
            // always set; every other header is added only when its value is present.
            Map<String, String> header = new HashMap<>();
            header.put("X-Game-Id", gameId);
            header.put("X-Package-Name", CtxUtil.getAppPackageName());

            DeviceInfo.queryNetworkState(CtxUtil.getAppContext());
            String netType = DeviceInfo.getNetworkState(CtxUtil.getAppContext());

            String gameVersion = this.getGameVersion(CtxUtil.getAppContext());
            String androidId = DeviceInfo.getAndroidId(CtxUtil.getAppContext());
            String deviceId = DeviceInfo.getImei(CtxUtil.getAppContext());
            // oaid 获取
            String oaid = DeviceInfo.getInstance().getOaid();
            String privatekeyFingerprint = CryptoUtil.getPackageJksFpMd5(CtxUtil.getAppContext());
            String packName = CtxUtil.getAppPackageName();
            //公参
            String channelMark = getChannelMark(CtxUtil.getAppContext());
            if(!TextUtils.isEmpty(channelMark)) {
                header.put("X-Channel-Mark", channelMark);
            }
            // Chooses debug or release according to whether the app is debuggable.
            header.put("X-Env-Mode", CtxUtil.isDebuggable(CtxUtil.getAppContext()) ? "debug" : "release");  //运行环境(release:正式环境，debug:测试环境）
            if (gameVersion != null) {
                header.put("X-Game-Version", gameVersion);
            }
            if (packName != null) {
                header.put("X-Game-Package", packName);
            }
            if (privatekeyFingerprint != null) {
                header.put("X-Game-Sign", privatekeyFingerprint);
            }
            header.put("X-Sdk-Version", "1.6.14");
            header.put("X-Device-Os", "android " + Build.VERSION.RELEASE);
            if (deviceId != null) {
                header.put("X-Device-Imei", deviceId);
            }
            if(!TextUtils.isEmpty(oaid)) {
                header.put("X-Device-Oaid", oaid);
            }
            if (androidId != null) {
                header.put("X-Device-AndroidId", androidId);
            }
            if (!TextUtils.isEmpty(Build.MODEL)) {
                // Model, brand and SIM operator values are sent Base64-encoded through Base64Util,
                // not as raw text.
                header.put("X-Device-Terminal", Base64Util.stringToBase64(Build.MODEL));
            }
            if (!TextUtils.isEmpty(Build.BRAND)) {
                header.put("X-Device-Brand", Base64Util.stringToBase64(Build.BRAND));
            }
            if (!TextUtils.isEmpty(DeviceInfo.getSimOperator())) {
                header.put("X-Net-Operators", Base64Util.stringToBase64(DeviceInfo.getSimOperator()));
            }
            if (!TextUtils.isEmpty(netType)) {
                header.put("X-Net-Type", netType);
            }
            // X-Store-Mark is added only when distChan is "huawei" and a track id exists; init
            // passes "mi", so that call skips this branch.
            if(!TextUtils.isEmpty(distChan) && distChan.equals("huawei")) {
                if(!TextUtils.isEmpty(getTrackid()))
                    header.put("X-Store-Mark",getTrackid());
            }
            header.put("X-Source",distChan);
            Log.d("ChanImpl", "HttpUtil modHeader:" + header.toString());
            // A POST with no body; all of the data travels in the headers.
            HttpUtil.sendHttpRequest(url, header, null,
                    HttpUtil.Method.POST, null, null,
                    new HttpUtil.Callback() {
                        @Override
                        public void onSuccess(String msg) {
                            Log.d("ChanImpl", "openAppClient onSuccess msg: " + msg);
                            try {
                                JSONObject json = new JSONObject(msg);
                                // A reply counts as success only when its JSON code is 200; any
                                // other code, or unparsable JSON, is logged and nothing else
                                // happens.
                                int code = json.getInt("code");
                                if (200 != code) {
                                    Log.e("ChanImpl", "openAppClient  response error : " + json.optString("message"));
                                    return;
                                }
                                Log.i("ChanImpl", "openAppClient onSuccess  finish !");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("ChanImpl", "openAppClient jsonException: "+e.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void onError(int code, String msg, Exception e) {
                            // A timeout sleeps 5 s on the callback thread and then sends the same
                            // request again with the same arguments, repeating for each timeout;
                            // other errors are only logged.
                            if (e instanceof TimeoutException) {
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException interruptedException) {
                                }
                                openAppClient(url, gameId, distChan, mData);
                            } else
                                Log.e("ChanImpl", "openAppClient onError: " + String.format(Locale.getDefault(),
                                        "%d: %s", code, msg));
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 网络是否连接
     */
    public static boolean isNetworkConnected(Context context) {
        // 判断网络
        try {
            // Returns false for a null context, for no active network, or if the lookup throws;
            // otherwise it returns the connected state of the active network.
            if (context != null) {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                if (mNetworkInfo != null) {
                    return mNetworkInfo.isConnected();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    //检查网络是否可用
    public static boolean isNetSystemUsable(Context context) {
        // Starts at true, so below API 23, when capabilities are null, or when an exception is
        // caught (including a null context), the result stays true.
        boolean isNetUsable = true;
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkCapabilities  networkCapabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
                if (networkCapabilities != null) {
                    // On API 23 and later the result is whether the active network has the
                    // validated capability.
                    isNetUsable = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isNetUsable;
    }
}
