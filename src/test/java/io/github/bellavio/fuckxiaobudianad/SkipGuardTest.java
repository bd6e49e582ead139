/*
 * Checks that a screen of the class named FullScreenVideoActivity gets its skip button clicked for
 * it. With t_skip on, the click comes within one second of main-looper time and is counted under
 * skip; with t_skip off, twelve seconds pass without it.
 */
package io.github.bellavio.fuckxiaobudianad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SkipGuardTest {

    /** An ad screen by its name, with a skip button. */
    public static class FullScreenVideoActivity extends Activity {
        /**
         * Set only by the button's click listener, so it records whether the skip button was
         * clicked.
         */
        boolean skipped;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Button skip = new Button(this);
            skip.setText("Skip 5s");
            skip.setOnClickListener(view -> skipped = true);
            setContentView(skip);
        }
    }

    @Before
    public void setUp() throws Throwable {
        Module.load();
        // Left on, ActivityGuard would finish the ad screen before it shows.
        Module.toggle("t_activity", false);
    }

    @Test
    public void skipButtonsOfAdScreensAreClicked() throws Exception {
        FullScreenVideoActivity ad =
                Robolectric.buildActivity(FullScreenVideoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ad.skipped);
        assertEquals(1, Module.hits("skip", 1));

        Module.toggle("t_skip", false);
        FullScreenVideoActivity kept =
                Robolectric.buildActivity(FullScreenVideoActivity.class).setup().get();
        // Twelve seconds, far past the one that sufficed above, so a click that is merely late
        // would still show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertFalse(kept.skipped);
    }
}
