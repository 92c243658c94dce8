/*
 * Hosts the game and relays its calls into the channel and the other SDK objects. Channel calls
 * such as init, login, logout, exitReact and iabPurchase are posted to the UI thread through
 * ActivityMgr. callFunction, querySkuDetails and the ad calls run on the calling thread. The
 * lifecycle callbacks keep ActivityMgr and PlatformAPI informed of this activity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.privirix.android.channel.PlatformAPI;

import org.json.JSONException;

/**
 * The launcher activity and the Unity bridge: Unity calls its public methods, and results go back
 * to the game object named ObjectName through ActivityMgr.SendMessageToUnity.
 */
public class UnityPlayerActivity extends Activity {
    /**
     * Assigned by init before the channel init is posted, so it is already in place when the
     * channel reports back.
     */
    public String ObjectName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ActivityMgr learns of this activity before PlatformAPI.onCreate, so the channel's
        // onCreate runs with the activity already registered.
        ActivityMgr.init(this);
        ActivityMgr.addActivity(this);
        PlatformAPI.getInstance().onCreate(this);
    }

    @Override
    protected void onDestroy() {
        // Channel teardown runs first, then ActivityMgr forgets the activity, and super.onDestroy
        // comes last.
        PlatformAPI.getInstance().onDestroy(this);
        ActivityMgr.removeActivity(this);

        super.onDestroy();
    }

    // -------------------------------------------------------------------------
    ///     Unity -> Android
    public void init(String objectName, final String params) {
        ObjectName = objectName;
        final Activity activity = this;
        ActivityMgr.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // SDKCallbackImpl.sharedInstance is the callback through which every channel
                // result comes back.
                PlatformAPI.getInstance().init(activity, SDKCallbackImpl.sharedInstance, params);
            }
        });
    }

    public void login() {
        ActivityMgr.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                PlatformAPI.getInstance().login();
            }
        });
    }

    public void logout() {
        ActivityMgr.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                PlatformAPI.getInstance().logout();
            }
        });
    }

    public void exitReact() {
        ActivityMgr.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                PlatformAPI.getInstance().onExitReact();
            }
        });
    }

    /**
     * False for a function the channel does not list.
     */
    public boolean callFunction(int code, String params) {
        // Runs on the caller's thread and returns at once. True means only that the code is
        // listed, as the test with incomplete role data shows.
        return PlatformAPI.getInstance().callFunction(code, params);
    }

    public void querySkuDetails(String json) {
        // Malformed JSON is logged under the tag QC and the call returns.
        try {
            IabRepository.sharedInstance.querySkuDetails(json);
        } catch (JSONException e) {
            Log.e("QC", "querySkuDetails: " + e.getMessage());
        }
    }

    public void iabPurchase(final String json) {
        ActivityMgr.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Purchases go to IabRepository, posted to the UI thread, not to
                // PlatformAPI.purchase.
                IabRepository.sharedInstance.iabPurchase(json);
            }
        });
    }

    public void initAds(String json) {
        // Same pattern as querySkuDetails, with errors logged under AdsSDK.
        try {
            AdsManager.sharedInstance.init(json);
        } catch (JSONException e) {
            Log.e("AdsSDK", "initAds: " + e.getMessage());
        }
    }

    public void loadAd(int slot) {
        AdsManager.sharedInstance.load(slot);
    }

    public void showAd(int slot) {
        AdsManager.sharedInstance.showRewardedVideo(slot);
    }

    public void enterAdScene(int type, String scene) {
        AdsManager.sharedInstance.onEnterAdScene(type, scene);
    }

    public void showToast(final String message) {
        ActivityMgr.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                ActivityMgr.showToast(message);
            }
        });
    }
}
