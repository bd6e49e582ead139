package io.github.bellavio.fuckxiaobudianad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {

    private static final String AD_URL = "https://api.pangolin-sdk-toutiao.com/page";
    /** stats() puts the total first, then the categories: "web" is category 6. */
    private static final int WEB = 7;

    @Test
    public void hitsAndTogglesSyncWithTheProvider() throws Throwable {
        Application app = Module.load();
        WebView web = new WebView(app);
        Prefs.add(app, "web", 5);
        web.loadUrl(AD_URL);
        assertEquals(6, Module.hits("web", 6));
        RemoteSettings.ping(app);
        long[] stats = RemoteSettings.stats(app);
        assertEquals(6, stats[0]);
        assertEquals(6, stats[WEB]);
        assertTrue(RemoteSettings.ipcOk());
        assertTrue(RemoteSettings.lastSeen() > 0);

        // Stored in the provider, as the module's own app would, the switch reaches the guard.
        Prefs.setToggle(app, "t_web", false);
        for (int i = 0; i < 50 && RemoteSettings.web(); i++) Thread.sleep(100);
        web.loadUrl(AD_URL);
        assertEquals(AD_URL, shadowOf(web).getLastLoadedUrl());

        // Without the provider, stats are this process's own: one hit since the reset.
        ShadowContentResolver.registerProviderInternal(Prefs.AUTHORITY, null);
        stats = RemoteSettings.stats(app);
        assertFalse(RemoteSettings.ipcOk());
        assertEquals(1, stats[0]);
        assertEquals(1, stats[WEB]);
    }
}
