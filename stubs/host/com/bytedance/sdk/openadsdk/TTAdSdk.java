/* Stand-in for an ad SDK's entry class: hands out its ad manager. */
package com.bytedance.sdk.openadsdk;

public class TTAdSdk {

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }
}
