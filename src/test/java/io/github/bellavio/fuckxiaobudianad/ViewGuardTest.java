/*
 * Checks the view guard on the content frame of the host's MainActivity. A view of the class named
 * BannerAdView is made GONE when added and again when set VISIBLE, while a TextView is untouched;
 * one added with t_view off stays visible until a later pass after t_view is back on.
 */
package io.github.bellavio.fuckxiaobudianad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import run.xbud.android.mvp.ui.other.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ViewGuardTest {

    /** An ad view by its class name. */
    public static class BannerAdView extends View {
        public BannerAdView(Context context) {
            super(context);
        }
    }

    /**
     * The android.R.id.content frame of a MainActivity built before each test.
     */
    private ViewGroup content;

    @Before
    public void setUp() throws Throwable {
        Module.load();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    @Test
    public void adViewsAreGoneWhenAddedOrShown() throws Exception {
        View ad = new BannerAdView(content.getContext());
        TextView own = new TextView(content.getContext());
        content.addView(ad);
        content.addView(own);
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(View.VISIBLE, own.getVisibility());

        ad.setVisibility(View.VISIBLE);
        // Hiding is not only done on add: setting VISIBLE again is also turned back to GONE.
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(1, Module.hits("view", 1));
    }

    @Test
    public void switchedOffAdViewsStayUntilTheScrubAfterItIsOn() throws Exception {
        Module.toggle("t_view", false);
        View ad = new BannerAdView(content.getContext());
        content.addView(ad);
        assertEquals(View.VISIBLE, ad.getVisibility());

        Module.toggle("t_view", true);
        // Two seconds of looper time let the later pass run, since nothing hid this view when it
        // was added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, ad.getVisibility());
    }
}
