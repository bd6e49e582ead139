/* Stand-in for an ad SDK's manager: creates the loader of ads. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    public TTAdNative createAdNative(Context context) {
        return new Native();
    }

    /** Loads at once: the listener hears that the ad is there. */
    static class Native implements TTAdNative {
        @Override
        public void loadSplashAd(Runnable listener) {
            listener.run();
        }
    }
}
