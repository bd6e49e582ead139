/*
 * Walks the settings entry end to end. The entry appears in a settings screen, and its dialog
 * lists every toggle with web checked. Unchecking web stores the toggle and lets an ad URL load.
 * The stats dialog shows the single earlier web hit as coming from the module, and its reset
 * clears the provider's total.
 */
package io.github.bellavio.fuckxiaobudianad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import run.xbud.android.mvp.ui.setting.SettingActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsInjectorTest {

    private static final String AD_URL = "https://ad.toutiao.com/page";

    @Test
    public void settingsEntryOpensTheTogglesAndTheCounts() throws Throwable {
        Application app = Module.load();
        // The class is under run.xbud.android and its name contains "Setting", so the entry is
        // added when it is created.
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        WebView web = new WebView(settings);
        // One web hit before the dialog opens gives the stats a known count of 1.
        web.loadUrl(AD_URL);
        assertEquals(1, Module.hits("web", 1));

        // The entry is index 0 of the content frame's first child, the screen's own layout.
        ViewGroup list = (ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content))
                .getChildAt(0);
        TextView entry = (TextView) list.getChildAt(0);
        assertEquals("去广告设置", entry.getText().toString());
        entry.performClick();
        // Idling the main looper lets the click's dialog be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog toggles = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView items = toggles.getListView();
        assertEquals(Prefs.TOGGLE_NAMES.length, items.getCount());
        // The list keeps the order of Prefs.TOGGLE_NAMES, and position 6 is the web toggle.
        assertEquals(Prefs.TOGGLE_NAMES[RemoteSettings.I_WEB], items.getItemAtPosition(6));
        assertTrue(items.isItemChecked(RemoteSettings.I_WEB));

        shadowOf(toggles).clickOnItem(RemoteSettings.I_WEB);
        // Reading Prefs directly, with default true, shows that the click stored the toggle as
        // off.
        assertFalse(Prefs.toggle(app, "t_web", true));
        web.loadUrl(AD_URL);
        // With web off, the ad URL loads as given.
        assertEquals(AD_URL, shadowOf(web).getLastLoadedUrl());

        // ping stores a last-seen time, so the stats show that time instead of "尚未响应".
        RemoteSettings.ping(app);
        toggles.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog stats = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(stats).getMessage().toString();
        // The total is still 1: the load after the switch went off added no hit.
        assertTrue(text, text.contains("数据来自模块") && text.contains("总计：1")
                && text.contains("广告网页：1") && !text.contains("尚未响应"));
        stats.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reset button clears the provider's own count, read here straight from Prefs.
        assertEquals(0, Prefs.total(app));
    }
}
