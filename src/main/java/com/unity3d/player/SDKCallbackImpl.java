/*
 * Receives channel SDK results as JSON strings and reads their integer "request" and "result"
 * fields. It then dispatches to a handler per request code, which picks a Unity method from the
 * result and forwards the original JSON string unchanged. Requests 6 and 8 are handed to
 * IabRepository. Unlisted request codes, and JSON that fails to parse, produce no Unity message.
 */
package com.unity3d.player;

import android.util.Log;

import com.privirix.android.channel.ChannelCallback;

import org.json.JSONException;
import org.json.JSONObject;

public final class SDKCallbackImpl implements ChannelCallback {
    private static String TAG = "QC";
    /**
     * Single shared instance; the private constructor stops any others from being created.
     */
    static final SDKCallbackImpl sharedInstance = new SDKCallbackImpl();
    
    private SDKCallbackImpl() {
    
    }
    
    @Override
    public void callback(String json) {
        Log.v(TAG, "[SDKCallbackImpl:callback] jsonStr: " + json);
        
        try {
            JSONObject params = new JSONObject(json);
            // A missing or non-numeric "request" or "result" makes getInt throw, which lands in
            // the catch below, so nothing is sent.
            int request = params.getInt("request");
            int result = params.getInt("result");
            
            // request: 1 初始化, 2 登录, 3 登出, 4 支付, 5 退出, 6 查询商品, 8 查询订单, 21 防沉迷, 30 上报玩家信息
            if (request == 2) {
                loginCallback(result, json);
            } else if (request == 3) {
                logoutCallback(result, json);
            } else if (request == 1) {
                initCallback(result, json);
            } else if (request == 5) {
                exitReactCallback(result, json);
            } else if (request == 4) {
                purchaseCallback(result, json);
            } else if (request == 21) {
                addictionCallback(result, json);
            } else if (request == 30) {
                reportUserGameInfoCallback(result, json);
            } else if (request == 6) {
                IabRepository.sharedInstance.queryProductsCallback(result, json);
            } else if (request == 8) {
                IabRepository.sharedInstance.traversePurchasesCallback(result, json);
            }
            
        } catch (JSONException e) {
            // Parse errors are only printed, and Unity is not notified.
            e.printStackTrace();
        }
    }
    
    private void initCallback(int result, String json) throws JSONException {
        // Zero maps to the success method and every other value to the failure method.
        if (result == 0) {
            ActivityMgr.SendMessageToUnity("OnInitSuccess", json);
        } else {
            ActivityMgr.SendMessageToUnity("OnInitFailed", json);
        }
    }
    
    private void loginCallback(int result, String json) throws JSONException {
        // A three-way split: 0 is success, -1 is cancel and anything else fails, so a result of 5
        // sends OnLoginFailed.
        if (result == 0) {
            ActivityMgr.SendMessageToUnity("OnLoginSuccess", json);
        } else if (result == -1) {
            ActivityMgr.SendMessageToUnity("OnLoginCancel", json);
        } else {
            ActivityMgr.SendMessageToUnity("OnLoginFailed", json);
        }
    }
    
    private void logoutCallback(int result, String json) throws JSONException {
        // Only 0 counts as success; every other result sends the failure method with the same
        // payload.
        if (result == 0) {
            ActivityMgr.SendMessageToUnity("OnLogoutSuccess", json);
        } else {
            ActivityMgr.SendMessageToUnity("OnLogoutFailed", json);
        }
    }
    
    private void exitReactCallback(int result, String json) throws JSONException {
        if (result == 0) {
            ActivityMgr.SendMessageToUnity("OnExitReactSuccess", json);
        } else {
            ActivityMgr.SendMessageToUnity("OnExitReactFailed", json);
        }
    }
    
    private void addictionCallback(int result, String json) throws JSONException {
        if (result == 0) {
            ActivityMgr.SendMessageToUnity("OnAddictionSuccess", json);
        } else {
            ActivityMgr.SendMessageToUnity("OnAddictionFailed", json);
        }
    }
    
    private void reportUserGameInfoCallback(int result, String json) throws JSONException {
        if (result == 0) {
            ActivityMgr.SendMessageToUnity("OnReportUserGameInfoSuccess", json);
        } else {
            ActivityMgr.SendMessageToUnity("OnReportUserGameInfoFailed", json);
        }
    }
    
    private void purchaseCallback(int result, String json) throws JSONException {
        // The same three-way split as login: -1 means the purchase was cancelled, and any value
        // other than 0 or -1 is a failure.
        if (result == 0) {
            ActivityMgr.SendMessageToUnity("OnIABPurchaseSuccess", json);
        } else if (result == -1) {
            ActivityMgr.SendMessageToUnity("OnIABPurchaseCancelledCallback", json);
        } else {
            ActivityMgr.SendMessageToUnity("OnIABPurchaseFailedCallback", json);
        }
    }
}
