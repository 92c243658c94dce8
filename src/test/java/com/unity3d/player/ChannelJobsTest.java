/*
 * Drives the channel end to end through the activity's Unity-facing methods and checks what it
 * prints. It covers init, activation, login, logout, purchases, role reports, links opened by
 * function codes, exit, and how raw results are routed to Unity message names. The login and
 * payment SDK stub is told which code to return next, and that code selects the path each test
 * covers.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.privirix.android.channel.PlatformAPI;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.ref.WeakReference;

public class ChannelJobsTest extends BridgeTest {
    /**
     * Complete role data. The test that leaves out roleLevel and serverName expects no report at
     * all.
     */
    private static final String ROLE = "{\"roleId\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":3,\"serverId\":\"s1\",\"serverName\":\"One\"}";

    private boolean activated() {
        // Reads the same preference file and key that setActivation writes.
        return activity.getSharedPreferences("activation_uuid", Context.MODE_PRIVATE).getBoolean("activation_uuid", false);
    }

    private Intent awaitStartedActivity() throws InterruptedException {
        // A one-slot array lets the lambda store the intent; getNextStartedActivity consumes each
        // entry it returns.
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void initReportsSuccessAndActivates() throws Exception {
        initChannel();
        // Init success alone is not enough here: the test also waits for the client log request to
        // get a 200 and for the activation flag to be set.
        await("/47/v1/log/client 200");
        await(this::activated);
    }

    @Test
    public void initFinishesAfterItsActivityIsGone() throws Exception {
        // Set by hand because init is called on PlatformAPI directly, not through the activity.
        activity.ObjectName = "GameRoot";
        Activity[] held = {new Activity()};
        WeakReference<Activity> gone = new WeakReference<>(held[0]);
        PlatformAPI.getInstance().init(held[0], SDKCallbackImpl.sharedInstance, "{}");
        // Dropping the only strong reference and collecting until the weak one clears, up to 50
        // tries, shows that init completes without the activity staying alive.
        held[0] = null;
        for (int i = 0; i < 50 && gone.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertTrue(gone.get() == null);
        await("GameRoot OnInitSuccess");
        await(this::activated);
    }

    @Test
    public void activationIsSentOnceAcrossLaunches() throws Exception {
        initChannel();
        await(this::activated);
        // Counts are taken after the first launch, so only requests made by the second launch are
        // compared.
        int activations = count("/47/v1/log/activation");
        int opened = count("/47/v1/log/client 200");
        // A second application create reads the launched flag as already set, so this launch is
        // not the first.
        activity.getApplication().onCreate();
        activity.init("GameRoot", "{}");
        await(() -> count("/47/v1/log/client 200") > opened);
        UnityHost.settle();
        // The second launch made no new activation request.
        assertEquals(activations, count("/47/v1/log/activation"));
    }

    @Test
    public void initWithoutNetworkAsksToRetry() throws Exception {
        // With no network, init shows the retry dialog instead of sending any init result.
        UnityHost.setNetwork(false);
        activity.init("GameRoot", "{}");
        UnityHost.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        assertEquals("没有网络，请检查网络设置", shadowOf(dialog).getMessage().toString());
        assertFalse(sent().contains("OnInit"));

        UnityHost.setNetwork(true);
        Button retry = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("重试", retry.getText().toString());
        // Clicking retry once the network is back leads to the init success message.
        retry.performClick();
        await("GameRoot OnInitSuccess");
    }

    @Test
    public void loginVerifiedByServerSendsUidAndToken() throws Exception {
        initChannel();
        activity.login();
        await("GameRoot OnLoginSuccess");
        // Takes the JSON printed after OnLoginSuccess, up to the end of that line.
        String json = sent().split("OnLoginSuccess ")[1].split("\n")[0];
        JSONObject result = new JSONObject(json);
        assertFalse(result.getString("uid").isEmpty());
        assertFalse(result.getString("token").isEmpty());
    }

    @Test
    public void loginSdkCodes() throws Exception {
        initChannel();
        // -12 is expected to end as OnLoginCancel.
        MiCommplatform.getInstance().setNextLoginCode(-12);
        activity.login();
        await("GameRoot OnLoginCancel");

        // -18006 sends no login message at all, so the count stays at the single earlier cancel.
        MiCommplatform.getInstance().setNextLoginCode(-18006);
        activity.login();
        UnityHost.settle();
        assertEquals(1, count("OnLogin"));

        // -102 is expected to end as OnLoginFailed.
        MiCommplatform.getInstance().setNextLoginCode(-102);
        activity.login();
        await("GameRoot OnLoginFailed");
    }

    @Test
    public void logoutReportsSuccess() throws Exception {
        initChannel();
        activity.logout();
        await("GameRoot OnLogoutSuccess");
    }

    @Test
    public void paidPurchaseReportsSuccess() throws Exception {
        initChannel();
        // Pay code 0 leads to success, and the result carries the order id.
        MiCommplatform.getInstance().setNextPayCode(0);
        activity.iabPurchase("{\"sku\":\"gem_60\",\"cpOrderId\":\"o1\"}");
        await("GameRoot OnIABPurchaseSuccess");
        assertTrue(sent().contains("\"cpOrderId\":\"o1\""));
    }

    @Test
    public void purchaseSdkCodesAndServerRefusal() throws Exception {
        initChannel();
        // With no pay code set beforehand, this purchase ends as OnIABPurchaseFailedCallback.
        activity.iabPurchase("{\"sku\":\"gem_60\",\"cpOrderId\":\"unpaid\"}");
        await("GameRoot OnIABPurchaseFailedCallback");

        MiCommplatform.getInstance().setNextPayCode(-18004);
        activity.iabPurchase("{\"sku\":\"gem_60\",\"cpOrderId\":\"cancelled\"}");
        await("GameRoot OnIABPurchaseCancelledCallback");

        MiCommplatform.getInstance().setNextPayCode(-18006);
        activity.iabPurchase("{\"sku\":\"gem_60\",\"cpOrderId\":\"pending\"}");
        // Each of the three purchases reached the pay server, yet -18006 sends no purchase
        // message, so the total stays at the failure plus the cancel.
        await(() -> count("/47/v1/pay/mi 200") == 3);
        UnityHost.settle();
        assertEquals(2, count("OnIABPurchase"));

        // An sku the server refuses logs the server's message and adds one more failure, making
        // two.
        activity.iabPurchase("{\"sku\":\"no_such_item\",\"cpOrderId\":\"refused\"}");
        await("unknown sku: no_such_item");
        assertEquals(2, count("OnIABPurchaseFailedCallback"));
    }

    @Test
    public void inputThatTheChannelChecks() throws Exception {
        initChannel();
        // A missing sku, a missing cpOrderId, and role data without roleLevel or serverName are
        // all stopped before any server call or callback. callFunction still returns true for the
        // listed code.
        activity.iabPurchase("{\"cpOrderId\":\"no-sku\"}");
        activity.iabPurchase("{\"sku\":\"gem_60\"}");
        assertTrue(activity.callFunction(30, "{\"roleId\":\"r1\",\"roleName\":\"Hero\",\"serverId\":\"s1\"}"));
        UnityHost.settle();
        assertFalse(sent().contains("pay/mi"));
        assertFalse(sent().contains("OnIABPurchase"));
        assertFalse(sent().contains("OnReportUserGameInfo"));
    }

    @Test
    public void roleReportSucceeds() throws Exception {
        initChannel();
        assertTrue(activity.callFunction(30, ROLE));
        await("GameRoot OnReportUserGameInfoSuccess");
    }

    @Test
    public void qqGroupOpensJoinIntentWithServerKey() throws Exception {
        initChannel();
        // Code 23 opens a view intent whose URI starts with the group scheme and ends with the key
        // the test server gives.
        assertTrue(activity.callFunction(23, "{}"));
        Intent intent = awaitStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("mqqopensdkapi://"));
        assertTrue(intent.getDataString().endsWith("qc47group"));
    }

    @Test
    public void agreementsOpenTheirUrlAndUnlistedCodesAreRefused() throws Exception {
        initChannel();
        // Code 59 opens the privacy page URL exactly as served, with no prefix.
        assertTrue(activity.callFunction(59, "{}"));
        Intent intent = awaitStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://sdkapi.studio.example/47/protocol/privacy.html", intent.getDataString());

        // Codes 15 and 6 are not listed, so callFunction refuses them.
        assertFalse(activity.callFunction(15, "{}"));
        assertFalse(activity.callFunction(6, "{}"));
    }

    @Test
    public void exitReportsSuccess() throws Exception {
        initChannel();
        activity.exitReact();
        await("GameRoot OnExitReactSuccess");
    }

    @Test
    public void sdkCallbackRoutesRequestAndResult() throws Exception {
        activity.ObjectName = "GameRoot";
        // Each row holds a request, a result and the Unity method expected for that pair. The same
        // result can map to different names: -1 gives OnInitFailed for request 1 but OnLoginCancel
        // for request 2.
        String[][] routes = {
                {"1", "-1", "OnInitFailed"},
                {"2", "-1", "OnLoginCancel"},
                {"3", "1", "OnLogoutFailed"},
                {"4", "-1", "OnIABPurchaseCancelledCallback"},
                {"5", "1", "OnExitReactFailed"},
                {"21", "0", "OnAddictionSuccess"},
                {"30", "1", "OnReportUserGameInfoFailed"},
                {"6", "1", "OnIABQuerySkuDetailFailed"},
                {"8", "0", "OnTraversePurchasesSuccess"},
        };
        for (String[] route : routes) {
            SDKCallbackImpl.sharedInstance.callback("{\"request\":" + route[0] + ",\"result\":" + route[1] + "}");
            assertTrue(route[2], sent().contains("GameRoot " + route[2] + " "));
        }
        // Unrouted input sends nothing. Request 8 with result 1, the unknown request 99 and a
        // missing result each leave the UnitySendMessage count unchanged.
        int before = count("UnitySendMessage");
        SDKCallbackImpl.sharedInstance.callback("{\"request\":8,\"result\":1}");
        SDKCallbackImpl.sharedInstance.callback("{\"request\":99,\"result\":0}");
        SDKCallbackImpl.sharedInstance.callback("{\"request\":2}");
        assertEquals(before, count("UnitySendMessage"));
    }
}
