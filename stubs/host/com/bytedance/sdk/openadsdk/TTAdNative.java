/* Stand-in for an ad SDK's ad loader interface. */
package com.bytedance.sdk.openadsdk;

public interface TTAdNative {

    void loadSplashAd(Runnable listener);
}
