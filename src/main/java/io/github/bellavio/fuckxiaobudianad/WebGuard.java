/*
 * Hooks every WebView.loadUrl overload. When RemoteSettings.web() is on and the first argument is
 * a String that AdPolicy.adUrl matches, it skips the load and counts a "web" hit.
 */
package io.github.bellavio.fuckxiaobudianad;

import android.webkit.WebView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

public final class WebGuard {

    public static void install() {
        XposedBridge.hookAllMethods(WebView.class, "loadUrl", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam p) {
                if (!RemoteSettings.web() || p.args == null || p.args.length == 0) return;
                Object value = p.args[0];
                if (!(value instanceof String)) return;

                String url = (String) value;
                if (AdPolicy.adUrl(url)) {
                    RemoteSettings.hit("web");
                    HookLog.i("blocked ad url: " + url);
                    // Setting a result in a before-hook skips the original loadUrl; null suits its
                    // void return.
                    p.setResult(null);
                }
            }
        });
        HookLog.i("WebGuard installed");
    }

    private WebGuard() {}
}
