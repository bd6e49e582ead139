/*
 * Checks AdPolicy's name and URL matchers directly, with no hooks and no Android runtime.
 */
package io.github.bellavio.fuckxiaobudianad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdPolicyTest {

    @Test
    public void classNamesMatchSdkSegmentsAndSimpleNameKeywords() {
        assertTrue(AdPolicy.sdkClass("com.kc.Loader"));
        // SDK prefixes match whole package segments: "com.kc" matches com.kc.Loader but not
        // com.kcx.Loader.
        assertFalse(AdPolicy.sdkClass("com.kcx.Loader"));
        assertTrue(AdPolicy.adViewClass("com.foo.ui.SplashAdView"));
        // adViewClass judges the simple name, so "adview" as a package segment does not count.
        assertFalse(AdPolicy.adViewClass("com.adview.ui.Home"));
        assertFalse(AdPolicy.adActivity("run.xbud.android.UploadActivity"));
        assertFalse(AdPolicy.adViewClass(null));
        // Called from test code, no ad SDK frame is on the stack.
        assertFalse(AdPolicy.sdkCaller());
    }

    @Test
    public void resourceNamesMatchAtWordsAndUrlsAnywhere() {
        assertTrue(AdPolicy.adResourceName("KSAD_splash_container"));
        // Resource names match at underscore-separated words in any case, so "ad" inside "load"
        // does not count.
        assertFalse(AdPolicy.adResourceName("load_more"));
        // A URL matches when an ad domain appears anywhere in it, even in the query string.
        assertTrue(AdPolicy.adUrl("https://cdn.example.org/r?from=GDT.qq.com"));
        assertFalse(AdPolicy.adUrl("https://example.org/"));
    }

    @Test
    public void splashScreensAreTheTargetsOwn() {
        assertTrue(AdPolicy.isSplash("run.xbud.android.mvp.ui.other.SplashActivity"));
        assertTrue(AdPolicy.isSplash("run.xbud.android.ui.WelcomeSplash"));
        // isSplash needs the host's package, so a splash class elsewhere is not one.
        assertFalse(AdPolicy.isSplash("com.example.SplashActivity"));
    }
}
