/*
 * Calls the activity's ad, product-query and toast bridge methods, then checks the Unity messages
 * found in sent() or the latest toast. Ad result codes come either from the rewarded-ad stub or
 * from direct AdsManager callbacks.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UnityJobsTest extends BridgeTest {
    @Test
    public void rewardedAdLoadsPlaysAndRewards() throws Exception {
        activity.ObjectName = "GameRoot";
        activity.initAds("{}");
        activity.enterAdScene(1, "shop");
        activity.loadAd(3);
        activity.showAd(3);
        String sent = sent();
        int loaded = sent.indexOf("GameRoot OnRewardedAdsLoadSuccess");
        int opened = sent.indexOf("GameRoot OnRewardedAdsOpened");
        int ended = sent.indexOf("GameRoot OnRewardedAdsPlayEnd");
        int rewarded = sent.indexOf("GameRoot OnRewardedAdsSuccess");
        int closed = sent.indexOf("GameRoot OnRewardedAdsClosed");
        // indexOf gives -1 for a missing message, so this check fails if any of the five messages
        // is absent or out of order.
        assertTrue(sent, 0 <= loaded && loaded < opened && opened < ended && ended < rewarded && rewarded < closed);

        // Slot 4 was never loaded, so the stub adapter reports show failed (-1) for it.
        activity.showAd(4);
        assertTrue(sent().contains("GameRoot OnReqRewardedAdsFailed"));
    }

    @Test
    public void adResultsMapToUnityMessages() {
        activity.ObjectName = "GameRoot";
        AdsManager.sharedInstance.callback(2, 1, "none", "{}");
        // Request 2 with result 1 sends OnReqRewardedAdsFailed with an empty message, so the
        // printed line ends right after the method name.
        assertTrue(sent().contains("GameRoot OnReqRewardedAdsFailed \n"));
        AdsManager.sharedInstance.callback(3, -2, "none", "{}");
        assertTrue(sent().contains("GameRoot OnRewardedAdsClosed {}"));

        // The count is taken here, so the two messages above are left out; none of the next four
        // calls, including the unknown request 9, may send anything.
        int before = count("UnitySendMessage");
        AdsManager.sharedInstance.callback(1, 0, "none", "{}");
        AdsManager.sharedInstance.callback(2, 2, "none", "{}");
        AdsManager.sharedInstance.callback(3, 7, "none", "{}");
        AdsManager.sharedInstance.callback(9, 0, "none", "{}");
        assertEquals(before, count("UnitySendMessage"));
    }

    @Test
    public void productQueryIsOnlyLogged() throws Exception {
        initChannel();
        activity.querySkuDetails("{\"skus\":[\"gem_60\"]}");
        UnityHost.settle();
        assertFalse(sent().contains("OnIABQuerySkuDetail"));
    }

    @Test
    public void toastShowsTheMessage() throws Exception {
        activity.showToast("hello");
        UnityHost.settle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
