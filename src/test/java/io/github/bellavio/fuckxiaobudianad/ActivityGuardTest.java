/*
 * Checks the activity guard through the loaded module under Robolectric. A host splash screen is
 * finished and replaced by MainActivity only on its first creation with the splash switch on. An
 * activity named like an ad is finished with RESULT_CANCELED while the activity switch is on. Each
 * block is counted through Module.hits.
 */
package io.github.bellavio.fuckxiaobudianad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import run.xbud.android.mvp.ui.other.MainActivity;
import run.xbud.android.mvp.ui.other.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityGuardTest {

    /** An ad screen by its name. */
    public static class RewardVideoActivity extends Activity {
    }

    @Before
    public void setUp() throws Throwable {
        // Module.load turns every toggle on and clears the counts before each test, so each test
        // starts from the same state.
        Module.load();
    }

    @Test
    public void onlyTheFirstSplashOfAProcessGoesToMainActivity() throws Exception {
        Module.toggle("t_splash", false);
        // With the switch off, this splash stays open and is not redirected. The next splash is
        // then still the one that gets redirected.
        assertFalse(Robolectric.buildActivity(SplashActivity.class).create().get().isFinishing());

        Module.toggle("t_splash", true);
        Activity first = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertTrue(first.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // Module.hits waits up to 3 s for the provider's count, because hits reach the provider
        // later than the block itself.
        assertEquals(1, Module.hits("splash", 1));

        // A second splash in the same process stays open, even with the switch still on.
        assertFalse(Robolectric.buildActivity(SplashActivity.class).create().get().isFinishing());
    }

    @Test
    public void adScreensAreFinishedCanceled() throws Exception {
        Activity ad = Robolectric.buildActivity(RewardVideoActivity.class).create().get();
        assertTrue(ad.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ad).getResultCode());
        assertEquals(1, Module.hits("activity", 1));

        // MainActivity's name is not an ad's, so it is left open while the switch is on.
        assertFalse(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
        Module.toggle("t_activity", false);
        assertFalse(Robolectric.buildActivity(RewardVideoActivity.class).create().get().isFinishing());
    }
}
