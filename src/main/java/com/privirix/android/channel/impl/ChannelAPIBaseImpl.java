/*
 * Shared base for a channel. It stores the game's callback, answers which function codes are
 * listed, builds the result JSON that goes to that callback, and talks to the SDK server. Every
 * server call goes through post, which sends JSON with game and source headers through HttpUtil.
 * post turns the answer into a ReqPurchaseCallback call carrying either data or an error message.
 * Those answers arrive on an HttpUtil worker thread, so anything that starts an activity is posted
 * to the UI thread. Results are delivered only after init has stored the callback.
 */
package com.privirix.android.channel.impl;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.privirix.android.channel.ChannelCallback;
import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * What every channel shares: the callback given to init, the functions the channel lists, the
 * result JSON (int request and int result, the channel, and what the caller adds) and the calls
 * to the game's SDK server.
 */
public abstract class ChannelAPIBaseImpl {
    private static final String TAG = "ChanImpl";
    private static final String QQ_GROUP_URI = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D";

    /**
     * Set by init; while it is null, send drops every result.
     */
    protected ChannelCallback mCb;
    /**
     * Function codes this channel answers for. The list is empty until something fills it, so by
     * default every code is refused.
     */
    protected int[] mSupportedFunc = new int[0];
    /**
     * True only on the first application create after install, as read from the launch
     * preferences.
     */
    protected boolean mIsFirstLaunch;

    /**
     * Answer of the SDK server: ret is its data on code 200, else null with its message as err.
     */
    public interface ReqPurchaseCallback {
        void callback(JSONObject ret, String err);
    }

    public void onApplicationCreate(Application app) {
        SharedPreferences prefs = app.getSharedPreferences("launch", Context.MODE_PRIVATE);
        // The flag is read before it is written. On the first run it is absent, so this is the
        // first launch; the write below makes every later create read false, which the test that
        // calls the application's onCreate twice relies on.
        mIsFirstLaunch = !prefs.getBoolean("launched", false);
        prefs.edit().putBoolean("launched", true).apply();
    }

    public void init(Activity activity, ChannelCallback cb, String params) {
        mCb = cb;
    }

    public void login(Activity activity, String params) {
    }

    public void logout(Activity activity, String params) {
    }

    public void purchase(Activity activity, String params) {
    }

    public void onCreate(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onExitReact(Activity activity) {
    }

    /**
     * The base version does nothing beyond reporting whether code is listed.
     */
    public boolean callFunction(int code, Activity activity, String params) {
        return isFuncAvailable(code);
    }

    public boolean isFuncAvailable(int code) {
        // Linear scan; a code listed twice makes no difference.
        for (int func : mSupportedFunc) {
            if (func == code) {
                return true;
            }
        }
        return false;
    }

    public abstract String getChannelName();

    // -------------------------------------------------------------------------
    ///     回调
    protected void initCb(int result, String channel, JSONObject extra) {
        // Request 1 marks an init result.
        send(makeCbParams(1, result, channel, extra));
    }

    /**
     * Request 2. A null msg, uid or token leaves that key out, because JSONObject.put with a null
     * value removes the mapping. A failed verifyLogin therefore sends msg but no uid or token.
     */
    protected void loginCb(int result, String msg, String channel, String uid, String token) {
        try {
            JSONObject extra = new JSONObject();
            extra.put("msg", msg);
            extra.put("uid", uid);
            extra.put("token", token);
            send(makeCbParams(2, result, channel, extra));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void realNameStateCb() {
        // Request 15 with result 0 and no extra fields.
        send(makeCbParams(15, 0, getChannelName(), null));
    }

    private void send(JSONObject params) {
        if (mCb != null) {
            mCb.callback(params.toString());
        }
    }

    // -------------------------------------------------------------------------
    ///     回调参数
    protected String makeLogoutCbParams(int result, JSONObject extra) {
        // Builds and returns the string but does not send it; the caller must hand it to the
        // callback.
        return makeCbParams(3, result, getChannelName(), extra).toString();
    }

    protected String makePayCbParams(int result, String sku, String cpOrderId, String channel, String context, JSONObject extra) {
        // sku, cpOrderId and context are put after the common fields, so they replace any same
        // keys from extra, and a null one is left out. Example: extra {"sku":"a"} with sku
        // "gem_60" gives "sku":"gem_60".
        JSONObject params = makeCbParams(4, result, channel, extra);
        try {
            params.put("sku", sku);
            params.put("cpOrderId", cpOrderId);
            params.put("context", context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    protected String makeExtendCbParams(int code, int result, JSONObject extra) {
        // code is used as the request number as given, for results that have no fixed request
        // number.
        return makeCbParams(code, result, getChannelName(), extra).toString();
    }

    protected String makeExitCbParams(int result, JSONObject extra) {
        // Request 5 marks an exit result.
        return makeCbParams(5, result, getChannelName(), extra).toString();
    }

    /**
     * The fields of extra are copied beside request, result and channel.
     */
    private JSONObject makeCbParams(int request, int result, String channel, JSONObject extra) {
        // extra is copied first and request, result and channel are put last, so they win over
        // same-named keys in extra. Example: extra {"result":9,"uid":"u1"} with result 0 yields
        // result 0 plus uid u1. A null channel leaves the channel key out. On a JSONException, the
        // fields put so far are still returned.
        JSONObject params = new JSONObject();
        try {
            if (extra != null) {
                for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, extra.get(key));
                }
            }
            params.put("request", request);
            params.put("result", result);
            params.put("channel", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    // -------------------------------------------------------------------------
    ///     SDK 服务器
    /**
     * On the server's code 200 sets activation_uuid, so a later launch that is not the first sends
     * no activation again.
     */
    protected void setActivation(String url, String gameId, String channel, JSONObject data) {
        // Nothing goes back to the game on either outcome; a failure is only logged and leaves the
        // flag unset.
        post(url, gameId, channel, data, new ReqPurchaseCallback() {
            @Override
            public void callback(JSONObject ret, String err) {
                if (ret == null) {
                    Log.e(TAG, "setActivation error: " + err);
                    return;
                }
                // Runs on the HttpUtil worker thread and uses the application context from
                // CtxUtil, so onApplicationAttachBaseContext must have run. The preference file
                // and its key share one name, which the tests read back.
                CtxUtil.getAppContext().getSharedPreferences("activation_uuid", Context.MODE_PRIVATE)
                        .edit().putBoolean("activation_uuid", true).apply();
            }
        });
    }

    /**
     * The server checks the SDK's session; its token goes to the game with the uid.
     */
    protected void verifyLogin(String url, String gameId, final String channel, final JSONObject data) {
        // A null ret means the server refused the request or it failed; that is reported as result
        // -2 with the error text.
        post(url, gameId, channel, data, new ReqPurchaseCallback() {
            @Override
            public void callback(JSONObject ret, String err) {
                if (ret == null) {
                    loginCb(-2, err, channel, null, null);
                } else {
                    // uid comes from the request body, not from the server answer; token comes
                    // from the answer's data. optString gives an empty string where either is
                    // absent.
                    loginCb(0, null, channel, data.optString("uid"), ret.optString("token"));
                }
            }
        });
    }

    protected void reqPurchaseParams(String url, String gameId, JSONObject params, ReqPurchaseCallback cb) {
        // Uses this channel's name as the X-Source header, and cb gets the raw outcome.
        post(url, gameId, getChannelName(), params, cb);
    }

    protected void fetchQQGroupKey(Activity activity, String gameId, String channel) {
        // Example: a server setting value K opens QQ_GROUP_URI followed by K, which the test
        // checks by the URI's start and end.
        viewConfig(activity, gameId, channel, QQ_GROUP_URI, "qq_group_key");
    }

    protected void openProtocol(Activity activity, String gameId, String channel, String key) {
        // The prefix is empty, so the server setting must itself be the full URI to open, as the
        // privacy link in the test is.
        viewConfig(activity, gameId, channel, "", key);
    }

    /**
     * Opens prefix plus the server's setting under key.
     */
    private void viewConfig(final Activity activity, String gameId, String channel, final String prefix, final String key) {
        // The config URL is built from gameId alone, and the body is null, which HttpUtil sends as
        // an empty JSON object.
        String url = "https://sdkapi.studio.example/" + gameId + "/v1/" + "config";
        post(url, gameId, channel, null, new ReqPurchaseCallback() {
            @Override
            public void callback(JSONObject ret, String err) {
                if (ret == null) {
                    Log.e(TAG, "config error: " + err);
                } else {
                    // optString gives an empty string for a missing key, in which case the URI
                    // opened is just prefix.
                    view(activity, prefix + ret.optString(key));
                }
            }
        });
    }

    private void view(final Activity activity, final String uri) {
        // Posted to the UI thread because the server answer arrives on an HttpUtil worker.
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                } catch (ActivityNotFoundException e) {
                    // Only a missing handler app is caught here; it is logged and the call ends.
                    Log.e(TAG, "no app opens " + uri);
                }
            }
        });
    }

    /**
     * Posts body to the server; cb gets its data on code 200, else its message.
     */
    private void post(String url, String gameId, String channel, JSONObject body, final ReqPurchaseCallback cb) {
        // Each call builds a fresh header map with X-Game-Id and X-Source.
        Map<String, String> header = new HashMap<>();
        header.put("X-Game-Id", gameId);
        header.put("X-Source", channel);
        HttpUtil.sendHttpRequest(url, header, body, HttpUtil.Method.POST, null, null,
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String msg) {
                        try {
                            JSONObject json = new JSONObject(msg);
                            // getInt throws when code is missing or not numeric. That lands in the
                            // catch, which reports the parse message as err.
                            if (json.getInt("code") != 200) {
                                cb.callback(null, json.optString("message"));
                                return;
                            }
                            JSONObject data = json.optJSONObject("data");
                            // A success without a data object still yields an empty, non-null
                            // JSONObject, so callers can treat null alone as failure.
                            cb.callback(data != null ? data : new JSONObject(), null);
                        } catch (JSONException e) {
                            cb.callback(null, e.getMessage());
                        }
                    }

                    @Override
                    public void onError(int code, String msg, Exception e) {
                        // Transport errors and non-2xx replies pass on HttpUtil's message, which
                        // is the reply body or the exception text.
                        cb.callback(null, msg);
                    }
                });
    }

    // -------------------------------------------------------------------------
    ///     公参
    public String getGameVersion(Context context) {
        try {
            // versionName of the installed package, or null if the package cannot be found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The channel_mark meta-data of the application, or null.
     */
    public String getChannelMark(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("channel_mark");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Only a store that hands the app a track id has one; this build's store does not.
     */
    public String getTrackid() {
        return null;
    }
}
