// Stand-in for the ad router (see RewardedAdAdapter). request: 1 init, 2 load, 3 show.
package com.privirix.android.adrouter.adadapter;

public interface AdapterCallback {
    void callback(int request, int result, String channel, String json);
}
