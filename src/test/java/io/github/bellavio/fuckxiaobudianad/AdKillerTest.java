/*
 * Checks where the module loads. Into the host's main process, all ten guards log "installed" and
 * nothing logs "failed". Into another package, or into the host's ":push" process, nothing logs
 * "loaded" or "installed".
 */
package io.github.bellavio.fuckxiaobudianad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.robv.android.xposed.XposedLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdKillerTest {

    @Test
    public void loadsIntoTheHostsMainProcessOnly() throws Throwable {
        Application app = Module.load();
        String log = String.join("\n", Module.LOAD_LOG);
        // The trailing comma makes the line name exactly the main process, so
        // "run.xbud.android:push" would not match it.
        assertTrue(log.contains("module loaded: process=run.xbud.android,"));
        for (String guard : new String[] {"ActivityGuard", "LaunchGuard", "ShakeGuard",
                "PopupGuard", "ViewGuard", "AdRequestBlocker", "WebGuard", "NetGuard",
                "ServiceGuard", "SettingsInjector"}) {
            assertTrue(guard, log.contains(guard + " installed"));
        }
        assertTrue(log.contains("target version: 1.0"));
        assertFalse(log, log.contains("failed"));

        // Clearing the log means only the two loads below are checked. Module.LOAD_LOG keeps the
        // lines of the first load.
        ShadowLog.clear();
        XposedLoader.load(app, "com.example.other", "com.example.other");
        XposedLoader.load(app, "run.xbud.android", "run.xbud.android:push");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Xposed")) {
            assertFalse(item.msg, item.msg.contains("loaded") || item.msg.contains("installed"));
        }
    }
}
