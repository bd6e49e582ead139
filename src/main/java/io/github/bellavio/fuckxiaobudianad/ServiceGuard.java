/*
 * Keeps ad SDK services from starting and drops notifications that ad SDK code posts. The start
 * and bind calls of ContextWrapper are skipped when the Intent's component is an ad SDK class
 * (null for a start, false for a bind), and every NotificationManager.notify overload called from
 * an ad SDK is dropped. Each block records a "service" hit, while the service switch is on.
 */
package io.github.bellavio.fuckxiaobudianad;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

/** 拦截广告 SDK 的服务与通知。 */
public final class ServiceGuard {

    /** loader is the app's class loader, handed in as to NetGuard; the hooks need none. */
    public static void install(ClassLoader loader) {
        blockStart("startService", null);
        blockStart("startForegroundService", null);
        blockStart("bindService", Boolean.FALSE);
        XposedBridge.hookAllMethods(NotificationManager.class, "notify", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                if (!RemoteSettings.service() || !AdPolicy.sdkCaller()) return;
                RemoteSettings.hit("service");
                HookLog.i("dropped ad notification");
                param.setResult(null);
            }
        });
        HookLog.i("ServiceGuard installed");
    }

    private static void blockStart(final String method, final Object blocked) {
        XposedBridge.hookAllMethods(ContextWrapper.class, method, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                if (!RemoteSettings.service()) return;
                Object arg = param.args.length > 0 ? param.args[0] : null;
                if (!(arg instanceof Intent)) return;
                ComponentName component = ((Intent) arg).getComponent();
                if (component == null || !AdPolicy.sdkClass(component.getClassName())) return;
                RemoteSettings.hit("service");
                HookLog.i("blocked " + method + ": " + component.getClassName());
                param.setResult(blocked);
            }
        });
    }

    private ServiceGuard() {
    }
}
