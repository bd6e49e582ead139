/*
 * The start, as the host app stand-in under Robolectric: the framework stand-in loads the module
 * from xposed_init into the main process of run.xbud.android, the host opens its splash screen,
 * and the module's log is printed.
 */
package run.xbud.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.robv.android.xposed.XposedLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import run.xbud.android.mvp.ui.other.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class HostStart {

    @Test
    public void start() throws Throwable {
        XposedLoader.load(RuntimeEnvironment.getApplication(), "run.xbud.android",
                "run.xbud.android");
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Xposed")) {
            System.out.println(item.msg);
        }
    }
}
