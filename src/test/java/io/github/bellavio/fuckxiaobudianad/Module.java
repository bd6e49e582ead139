package io.github.bellavio.fuckxiaobudianad;

import android.app.Application;

import de.robv.android.xposed.XposedLoader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: loads the module once per sandbox through the framework stand-in, into the host's
 * main process, and reads the hits that the settings worker brings to the provider.
 */
final class Module {

    /** The framework's log lines of that one load. */
    static final List<String> LOAD_LOG = new ArrayList<>();

    /** Loads the module if it is not yet, then turns every toggle on and clears the counts. */
    static Application load() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        if (LOAD_LOG.isEmpty()) {
            XposedLoader.load(app, "run.xbud.android", "run.xbud.android");
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Xposed")) LOAD_LOG.add(item.msg);
        }
        for (String key : Prefs.TOGGLE_KEYS) toggle(key, true);
        RemoteSettings.reset(app);
        return app;
    }

    static void toggle(String key, boolean on) {
        RemoteSettings.setToggle(RuntimeEnvironment.getApplication(), key, on);
    }

    /** The provider's count of a category, once it reaches the expected one or after 3 s. */
    static long hits(String category, long expected) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 30 && Prefs.category(app, category) < expected; i++) Thread.sleep(100);
        return Prefs.category(app, category);
    }

    private Module() {
    }
}
