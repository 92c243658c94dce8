/*
 * Forwards product-query and purchase requests from Unity to PlatformAPI. The channel results
 * routed in by SDKCallbackImpl are turned into Unity messages through ActivityMgr.
 */
package com.unity3d.player;

import android.util.Log;

import com.privirix.android.channel.PlatformAPI;

import org.json.JSONException;
import org.json.JSONObject;

final class IabRepository
{
    static IabRepository sharedInstance = new IabRepository();
    private static final String TAG = "QC";
    static String NotifyURL = null;
    static long CurrentPlayerID = 0;
    
    private IabRepository() {
    
    }
    
    public void init() {
    
    }
    
    public void querySkuDetails(String json) throws JSONException {
        Log.d(TAG, String.format("[IabRepository:querySkuDetails] jsonStr: %s", json));
        // 6: FuncQueryProducts
        if (!PlatformAPI.getInstance().isFuncAvailable(6)) {
            Log.e(TAG, String.format("[IabRepository:querySkuDetails] %s 不支持FuncQueryProducts", PlatformAPI.getInstance().getChannelName()));
            return;
        }
        
        PlatformAPI.getInstance().callFunction(6, json);
    }
    
    public void iabPurchase(String json) {
        Log.d(TAG, String.format("[IabRepository:iabPurchase] jsonStr: %s", json));
        
        try {
            // Parses and then re-serializes the JSON; malformed input is caught and printed, so no
            // purchase starts and Unity is not told.
            JSONObject params = new JSONObject(json);
            PlatformAPI.getInstance().purchase(params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public void queryProductsCallback(int result, String json) {
        // Any nonzero result counts as failure; the channel JSON is forwarded in both cases.
        if (result != 0) {
            ActivityMgr.SendMessageToUnity("OnIABQuerySkuDetailFailed", json);
        } else {
            ActivityMgr.SendMessageToUnity("OnIABQuerySkuDetailSuccess", json);
        }
    }
    
    // 遍历未完成订单回调
    public void traversePurchasesCallback(int result, String jsonStr) {
        // A failed query is logged only, and Unity receives nothing.
        if (result != 0) {
            Log.e(TAG, String.format("[IabRepository:traversePurchasesCallback] 补单查询失败, jsonStr: %s", jsonStr));
            return;
        }
        
        ActivityMgr.SendMessageToUnity("OnTraversePurchasesSuccess", jsonStr);
    }
}
