/* Stand-in for an ad SDK's splash ad: loads, then shows what it loaded. */
package com.qq.e.ads.splash;

public class SplashAD {

    public boolean loaded;

    public void loadAd() {
        loaded = true;
    }

    public boolean showAd() {
        return loaded;
    }
}
