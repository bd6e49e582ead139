/*
 * Checks four ways an ad window is stopped: a Dialog subclass named like an ad, a plain Dialog
 * holding an ad view, a PopupWindow holding one, and an ad view added straight to the
 * WindowManager. Each counts one "popup" hit. A plain dialog with plain content still shows, and
 * with the popup switch off the ad dialog shows.
 */
package io.github.bellavio.fuckxiaobudianad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import run.xbud.android.mvp.ui.other.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PopupGuardTest {

    /** An ad dialog by its class name. */
    public static class InterstitialAdDialog extends Dialog {
        public InterstitialAdDialog(Context context) {
            super(context);
        }
    }

    @Before
    public void setUp() throws Throwable {
        Module.load();
    }

    @Test
    public void adDialogsPopupsAndOverlaysAreNotShown() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog ad = new InterstitialAdDialog(activity);
        ad.show();
        assertFalse(ad.isShowing());

        Dialog withAd = new Dialog(activity);
        // The class here is plain Dialog, so only its content view marks it as an ad.
        withAd.setContentView(new ViewGuardTest.BannerAdView(activity));
        withAd.show();
        assertFalse(withAd.isShowing());

        PopupWindow popup = new PopupWindow(new ViewGuardTest.BannerAdView(activity), 10, 10);
        // The popup is anchored to the activity's decor view; the guard must stop it before it
        // shows.
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        assertFalse(popup.isShowing());

        View overlay = new ViewGuardTest.BannerAdView(activity);
        activity.getSystemService(WindowManager.class)
                .addView(overlay, new WindowManager.LayoutParams());
        // A view the guard refused is never attached to any window.
        assertFalse(overlay.isAttachedToWindow());
        // Four hits: the two dialogs, the popup and the overlay.
        assertEquals(4, Module.hits("popup", 4));

        Dialog own = new Dialog(activity);
        own.setContentView(new TextView(activity));
        own.show();
        assertTrue(own.isShowing());
        Module.toggle("t_popup", false);
        // The ad dialog refused earlier is shown again, so a refusal leaves the instance usable.
        ad.show();
        assertTrue(ad.isShowing());
    }
}
