/*
 * Checks startActivity blocking. An ad screen is cancelled from any caller. An external app or an
 * ad URL is cancelled only when an ad SDK frame starts it. The host's own launches go through, and
 * with the activity switch off the ad screen opens too.
 */
package io.github.bellavio.fuckxiaobudianad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.kwad.sdk.AdCaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import run.xbud.android.mvp.ui.other.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchGuardTest {

    @Before
    public void setUp() throws Throwable {
        Module.load();
    }

    @Test
    public void adLaunchesAreCancelledAndTheAppsOwnGo() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        Intent adScreen = new Intent(activity, ActivityGuardTest.RewardVideoActivity.class);
        Intent external = new Intent().setClassName("com.example.shop", "com.example.shop.Home");
        Intent adUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ad.toutiao.com/click"));

        activity.startActivity(adScreen);
        // AdCaller lives in com.kwad.sdk, so this launch comes from an ad SDK frame on the stack.
        AdCaller.run(() -> activity.startActivity(external));
        AdCaller.run(() -> activity.startActivity(adUrl));
        // None of the three launches reached Robolectric's queue of started activities.
        assertNull(shadow.getNextStartedActivity());
        assertEquals(3, Module.hits("launch", 3));

        // The same external and ad URL intents pass from the test's own code, so these two are
        // judged by their caller, not by their target.
        activity.startActivity(external);
        assertEquals(external, shadow.getNextStartedActivity());
        activity.startActivity(adUrl);
        assertEquals(adUrl, shadow.getNextStartedActivity());
        // Blocking ad screens follows "t_activity", the same switch that finishes ad activities in
        // ActivityGuardTest.
        Module.toggle("t_activity", false);
        activity.startActivity(adScreen);
        assertEquals(adScreen, shadow.getNextStartedActivity());
    }
}
