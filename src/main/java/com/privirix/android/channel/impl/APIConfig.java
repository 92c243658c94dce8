package com.privirix.android.channel.impl;

/**
 * Package-private endpoint constants for the channel implementation; the class is final.
 */
final class APIConfig {
    // URL to pay channel callback when pay is completed.
    static final String URL_PurchaseNotify = "https://channel.sdk.studio.example/receipt";
    // URL to pay channel creating pre-order.
    static final String URL_PurchasePreOrder = "https://channel.sdk.studio.example/preOrder";
    static final String URL_ServerReqLogin = "https://channel.sdk.studio.example/login";
}
