/*
 * Checks that while the request switch is on, SDK splash loads never reach their callback,
 * SplashAD stays unloaded and showAd returns false. With the switch off, the same objects load and
 * show again.
 */
package io.github.bellavio.fuckxiaobudianad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.qq.e.ads.splash.SplashAD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRequestBlockerTest {

    @Test
    public void sdkLoadsAndShowsDoNothing() throws Throwable {
        Application app = Module.load();
        // A one-element array lets the lambda set a flag it cannot reassign as a local.
        boolean[] heard = {false};
        TTAdNative loader = TTAdSdk.getAdManager().createAdNative(app);
        loader.loadSplashAd(() -> heard[0] = true);
        SplashAD splash = new SplashAD();
        splash.loadAd();
        assertFalse(heard[0]);
        assertFalse(splash.loaded);
        assertFalse(splash.showAd());
        // Three hits: the two loads and the one show.
        assertEquals(3, Module.hits("request", 3));

        Module.toggle("t_request", false);
        // The same loader and splash objects are reused, so an earlier block does not keep them
        // from working.
        loader.loadSplashAd(() -> heard[0] = true);
        splash.loadAd();
        assertTrue(heard[0]);
        assertTrue(splash.showAd());
    }
}
