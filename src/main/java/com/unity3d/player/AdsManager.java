/*
 * Bridges Unity and the rewarded-ad adapter. init registers channel implementations, parses the
 * JSON config and hands the adapter the current activity and this object as the callback. load,
 * showRewardedVideo and onEnterAdScene pass slot or scene data straight through. Results come back
 * through callback, which routes on the request code to a handler; that handler turns result codes
 * into Unity method names sent via ActivityMgr. An activity should be registered before init,
 * because ActivityMgr.getCurrentActivity returns null otherwise.
 */
package com.unity3d.player;

import android.util.Log;

import com.privirix.android.adrouter.adadapter.AdapterCallback;
import com.privirix.android.adrouter.adadapter.RewardedAdAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdsManager implements AdapterCallback {

    /**
     * Single shared instance; the private constructor stops any others from being created.
     */
    static final AdsManager sharedInstance = new AdsManager();
    private static final String TAG = "AdsSDK";
    
    private AdsManager() {
    
    }
    
    public void init(String json) throws JSONException {
        Log.v(TAG, String.format("[AdsManager:init] jsonStr: %s", json));
    
        // Registration runs before parsing, so it still happens when a malformed config makes the
        // next line throw JSONException to the caller.
        RewardedAdAdapter.getInstance().registerChennelImpls();
    
        JSONObject params = new JSONObject(json);
        RewardedAdAdapter.getInstance().init(ActivityMgr.getCurrentActivity(), params, this);
    }
    
    public void load(int slot) {
        Log.v(TAG, String.format("[AdsManager:load] slotIndex: %s", slot));
    
        // The slot index is passed on unchanged; slot validity is left to the adapter.
        RewardedAdAdapter.getInstance().load(slot);
    }
    
    public void showRewardedVideo(int slot) {
        Log.v(TAG, String.format("[AdsManager:show] slotIndex: %s", slot));
    
        RewardedAdAdapter.getInstance().show(slot);
    }
    
    public void onEnterAdScene(int type, String scene) {
        Log.v(TAG, String.format("[AdsManager:onEnterAdScene] adType: %s, adScene: %s", type, scene));
        // Builds {"adType": type, "adScene": scene}; if put fails, the exception is only printed
        // and the adapter is not called.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("adType", type);
            jsonObject.put("adScene", scene);
            RewardedAdAdapter.getInstance().onEnterAdScene(ActivityMgr.getCurrentActivity(), jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void callback(int request, int result, String channel, String json) {
        Log.v(TAG, String.format("[AdsManager:callback] request: %s, result: %s, channel: %s, jsonStr: %s", request, result, channel, json));
        
        // request: 1 初始化, 2 加载, 3 展示
        if (request == 1) {
            initCallback(result, channel, json);
        } else if (request == 2) {
            loadAdCallback(result, channel, json);
        } else if (request == 3) {
            showAdCallback(result, channel, json);
        }
    }
    
    /**
     * Unity is not notified on either success or failure.
     */
    private void initCallback(int result, String channel, String jsonStr) {
        // Zero is treated as success and any other value as failure.
        if (result != 0) {
            Log.d(TAG, String.format("[AdsManager:initCallback] 广告初始化失败，result: %s, channel: %s, jsonStr: %s", result, channel, jsonStr));
        } else {
            Log.d(TAG, String.format("[AdsManager:initCallback] 广告初始化成功，channel: %s, jsonStr: %s", channel, jsonStr));
        }
    }
    
    // 加载回调
    private void loadAdCallback(int result, String channel, String jsonStr) {
        // Result 2 is logged only; 0 forwards the payload as a load success; any other value sends
        // a failure with an empty payload, which Unity receives as "".
        if (result == 2) {
            Log.d(TAG, String.format("[AdsManager:loadAdCallback] 开始加载广告，channel: %s, jsonStr: %s", channel, jsonStr));
        } else if (result == 0) {
            Log.d(TAG, String.format("[AdsManager:loadAdCallback] 广告加载完毕，准备播放，channel: %s, jsonStr: %s", channel, jsonStr));
            ActivityMgr.SendMessageToUnity("OnRewardedAdsLoadSuccess", jsonStr);
        } else {
            Log.d(TAG, String.format("[AdsManager:loadAdCallback] 广告加载失败，result: %s, channel: %s, jsonStr: %s", result, channel, jsonStr));
            ActivityMgr.SendMessageToUnity("OnReqRewardedAdsFailed", "");
        }
    }
    
    // 展示回调
    private void showAdCallback(int result, String channel, String jsonStr) {
        // eventName stays null only in branches that return early, so the shared send at the end
        // always has a name.
        String eventName = null;
        if (result == 0) {
            // 广告播放成功/给奖励
            Log.d(TAG, String.format("[AdsManager:showAdCallback] 广告播放成功，可以发放奖励, channel: %s, jsonStr: %s", channel, jsonStr));
            eventName = "OnRewardedAdsSuccess";
        } else if (result == -1) {
            // 广告播放失败/没有加载
            Log.d(TAG, String.format("[AdsManager:showAdCallback] 广告播放失败或尚未加载完毕，channel: %s, jsonStr: %s", channel, jsonStr));
            eventName = "OnReqRewardedAdsFailed";
        } else if (result == 2) {
            // 广告播放开始
            Log.d(TAG, String.format("[AdsManager:showAdCallback] 开始播放广告, channel: %s, jsonStr: %s", channel, jsonStr));
            eventName = "OnRewardedAdsOpened";
        } else if (result == 1) {
            // 广告播放结束
            Log.d(TAG, String.format("[AdsManager:showAdCallback] 广告播放结束, channel: %s, jsonStr: %s", channel, jsonStr));
            eventName = "OnRewardedAdsPlayEnd";
        } else if (result == -2) {
            // 用户取消/跳过 广告播放
            Log.d(TAG, String.format("[AdsManager:showAdCallback] 用户取消/跳过了广告播放, channel: %s, jsonStr: %s", channel, jsonStr));
            // Both -2 and 3 map to OnRewardedAdsClosed and return early so the shared send below
            // does not run a second time.
            ActivityMgr.SendMessageToUnity("OnRewardedAdsClosed", jsonStr);
            return;
        } else if (result == 3) {
            // 用户关闭广告
            Log.d(TAG, String.format("[AdsManager:showAdCallback] 用户关闭了广告, channel: %s, jsonStr: %s", channel, jsonStr));
            ActivityMgr.SendMessageToUnity("OnRewardedAdsClosed", jsonStr);
            return;
        } else {
            // An unrecognised result, for example 5, is logged and Unity hears nothing.
            Log.e(TAG, String.format("[AdsManager:showAdCallback] 未处理result: %s, channel: %s", result, channel));
            return;
        }
        
        // Shared send for results 0, -1, 2 and 1, forwarding the adapter's JSON unchanged.
        ActivityMgr.SendMessageToUnity(eventName, jsonStr);
    }
}
