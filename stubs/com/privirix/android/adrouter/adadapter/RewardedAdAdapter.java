// Stand-in for the rewarded-ad router, which cannot be had here: there is no ad network behind it.
// It reports through the callback what it was asked: init; load started (2) and loaded (0); for a
// loaded slot show opened (2), ended (1), reward (0) and closed (3); a slot not loaded fails (-1).
package com.privirix.android.adrouter.adadapter;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class RewardedAdAdapter {
    private static final RewardedAdAdapter sInstance = new RewardedAdAdapter();
    private static final String CHANNEL = "none";
    private final Set<Integer> loaded = new HashSet<>();
    private AdapterCallback callback;

    public static RewardedAdAdapter getInstance() {
        return sInstance;
    }

    public void registerChennelImpls() {
        // No ad network to register.
    }

    public void init(Activity activity, JSONObject params, AdapterCallback cb) {
        callback = cb;
        callback.callback(1, 0, CHANNEL, params.toString());
    }

    public void load(int slot) {
        report(2, 2, slot);
        loaded.add(slot);
        report(2, 0, slot);
    }

    public void show(int slot) {
        if (!loaded.remove(slot)) {
            report(3, -1, slot);
            return;
        }
        report(3, 2, slot);
        report(3, 1, slot);
        report(3, 0, slot);
        report(3, 3, slot);
    }

    public void onEnterAdScene(Activity activity, JSONObject scene) {
        Log.v("AdRouter", "scene: " + scene);
    }

    private void report(int request, int result, int slot) {
        if (callback != null) {
            callback.callback(request, result, CHANNEL, "{\"slot\":" + slot + "}");
        }
    }
}
