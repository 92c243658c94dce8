package com.privirix.android.channel;

/**
 * Receives every channel result as JSON with int request and int result.
 */
public interface ChannelCallback {
    void callback(String json);
}
