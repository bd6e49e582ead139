/*
 * The module's log. Each line goes through XposedBridge.log, so it lands where the framework's own
 * log goes, with a tag that tells the module's lines apart.
 */
package io.github.bellavio.fuckxiaobudianad;

import de.robv.android.xposed.XposedBridge;

public final class HookLog {

    private static final String TAG = "[AdKiller] ";

    public static void i(String message) {
        XposedBridge.log(TAG + message);
    }

    public static void w(String message, Throwable t) {
        XposedBridge.log(TAG + message + ": " + t);
    }

    private HookLog() {
    }
}
