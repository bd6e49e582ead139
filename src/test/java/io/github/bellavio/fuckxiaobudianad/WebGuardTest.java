/*
 * Checks that WebView.loadUrl of an ad host loads nothing, so the shadow records no last URL, and
 * is counted under web, while an ordinary URL still loads.
 */
package io.github.bellavio.fuckxiaobudianad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebGuardTest {

    @Test
    public void adUrlsDoNotLoad() throws Throwable {
        WebView web = new WebView(Module.load());
        web.loadUrl("https://mi.gdt.qq.com/page");
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(1, Module.hits("web", 1));

        web.loadUrl("https://example.org/");
        assertEquals("https://example.org/", shadowOf(web).getLastLoadedUrl());
    }
}
