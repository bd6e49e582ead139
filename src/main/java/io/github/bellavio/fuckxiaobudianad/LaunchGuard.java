/*
 * Cancels Activity launches that look like ad navigation by hooking every
 * Instrumentation.execStartActivity overload. install registers the hook. shouldBlock scans the
 * call's arguments, and blocked judges each Intent against three rules: an ad Activity class, an
 * explicit jump to another package while an ad SDK is on the call stack, or an ad URL sent from
 * such a caller. Each block records a "launch" hit and a log line. Only the first rule is gated by
 * the activity toggle; the other two run whatever the toggles say.
 */
package io.github.bellavio.fuckxiaobudianad;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

/** 拦截 Activity 启动链，区分“广告页跳转”和“普通业务跳转”。 */
public final class LaunchGuard {

    public static void install() {
        // 多数跳转最终都走 execStartActivity。
        XposedBridge.hookAllMethods(Instrumentation.class, "execStartActivity", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // execStartActivity 多重载，目标为 Intent/Intent[]。
                // Activity 参数位置因版本而异，统一扫描 Intent 实参。
                if (shouldBlock(param.args)) {
                    // Setting a result before the call skips the real execStartActivity, so the
                    // launch never happens and the caller gets null back.
                    param.setResult(null);
                }
            }
        });
        HookLog.i("LaunchGuard installed");
    }

    /**
     * Returns true at the first Intent that blocked rejects. A null args array, non-Intent
     * arguments and empty Intent arrays all give false. Scanning every argument avoids depending
     * on where the Intent sits in each overload.
     */
    private static boolean shouldBlock(Object[] args) {
        if (args == null) return false;
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Intent) {
                if (blocked((Intent) arg)) return true;
            } else if (arg instanceof Intent[]) {
                Intent[] intents = (Intent[]) arg;
                for (int j = 0; j < intents.length; j++) {
                    // A null element is passed on as is; blocked returns false for it.
                    if (blocked(intents[j])) return true;
                }
            }
        }
        return false;
    }

    /**
     * Rules are tried in order and the first match wins. For example, an explicit Intent to
     * another package with an ad SDK frame on the stack is blocked by the second rule even when
     * the ad-Activity toggle is off.
     */
    private static boolean blocked(Intent intent) {
        if (intent == null) return false;
        ComponentName component = intent.getComponent();
        if (component != null) {
            String className = component.getClassName();
            // 显式广告 Activity；含“广告页内部跳转外部应用”，不能只按来源广告类拦截。
            // 跳转发自广告 SDK 后拉起的其它 App；放行当前目标包。
            if (RemoteSettings.adActivity() && AdPolicy.adActivity(className)) {
                RemoteSettings.hit("launch");
                HookLog.i("blocked launch of ad Activity: " + className);
                return true;
            }
            // An explicit target outside the host package counts as an ad jump only when
            // AdPolicy.sdkCaller also reports an ad SDK in the current call. Launches into the
            // host package itself always pass this rule.
            if (!"run.xbud.android".equals(component.getPackageName())
                    && AdPolicy.sdkCaller()) {
                RemoteSettings.hit("launch");
                HookLog.i("blocked ad jump to external app: " + component.flattenToShortString());
                return true;
            }
        }
        // 隐式 Intent 的 URL 跳转。
        // 无 component 不能直接判定广告，要求调用栈出现广告 SDK。
        if (intent.getData() != null && AdPolicy.adUrl(intent.getData().toString())
                && AdPolicy.sdkCaller()) {
            RemoteSettings.hit("launch");
            HookLog.i("blocked ad jump to url: " + intent.getData());
            return true;
        }
        return false;
    }

    private LaunchGuard() {
    }
}
