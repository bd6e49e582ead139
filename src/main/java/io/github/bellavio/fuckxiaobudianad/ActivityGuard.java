/*
 * Hooks Instrumentation's activity create and resume callbacks, so every Activity in the process
 * passes one decision point right after it is created or resumed. On create, the switches in
 * RemoteSettings and the AdPolicy name rules choose one outcome: finish an ad Activity, replace
 * the splash screen with MainActivity once per process, or schedule a view scrub. On resume,
 * splash and ad Activities are handed to SkipGuard instead. Each callback first passes the
 * Activity to RemoteSettings.offer, and finished or redirected screens are counted through
 * RemoteSettings.hit.
 */
package io.github.bellavio.fuckxiaobudianad;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

/**
 * Finishes ad Activities and forwards the splash Activity to MainActivity.
 */
public final class ActivityGuard {

    /**
     * Set before the first redirect attempt and never cleared, so only the first splash creation
     * in a process is redirected, even if that attempt fails; later splash instances only get a
     * view scrub.
     */
    private static volatile boolean splashRedirected;

    public static void install() {
        // hookAllMethods covers every overload; the Activity is taken from the first argument, and
        // the instanceof check skips calls whose first argument is not an Activity.
        XposedBridge.hookAllMethods(Instrumentation.class, "callActivityOnCreate",
                new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        Object arg = param.args.length > 0 ? param.args[0] : null;
                        if (!(arg instanceof Activity)) return;
                        Activity activity = (Activity) arg;
                        String name = activity.getClass().getName();
                        RemoteSettings.offer(activity);

                        // The ad check runs before the splash check, so a name matching both is
                        // finished rather than redirected; the scrub only runs when neither branch
                        // applies.
                        if (RemoteSettings.adActivity() && AdPolicy.adActivity(name)) {
                            kill(activity, name);
                        } else if (RemoteSettings.splash() && AdPolicy.isSplash(name)) {
                            redirectSplash(activity, name);
                        } else if (RemoteSettings.adView()) {
                            ViewGuard.scheduleScrub(activity);
                        }
                    }
                });

        XposedBridge.hookAllMethods(Instrumentation.class, "callActivityOnResume",
                new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        Object arg = param.args.length > 0 ? param.args[0] : null;
                        if (!(arg instanceof Activity)) return;
                        Activity activity = (Activity) arg;
                        String name = activity.getClass().getName();
                        RemoteSettings.offer(activity);

                        // Unlike the create hook, this check ignores the adActivity and splash
                        // switches, so SkipGuard is scheduled for such screens on every resume.
                        if (AdPolicy.isSplash(name) || AdPolicy.adActivity(name)) {
                            SkipGuard.schedule(activity);
                        } else if (RemoteSettings.adView()) {
                            ViewGuard.scheduleScrub(activity);
                        }
                    }
                });

        HookLog.i("ActivityGuard installed");
    }

    private static void kill(Activity activity, String className) {
        try {
            // The result is set before finish so that a caller which started this screen for a
            // result receives a cancel.
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
            RemoteSettings.hit("activity");
            HookLog.i("blocked ad Activity: " + className);
        } catch (Throwable e) {
            HookLog.w("cannot finish ad Activity: " + className, e);
        }
    }

    private static void redirectSplash(Activity activity, String className) {
        if (splashRedirected) {
            ViewGuard.scheduleScrub(activity);
            return;
        }
        splashRedirected = true;
        try {
            Intent intent = new Intent();
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task instead of
            // stacking a new one on top.
            intent.setClassName("run.xbud.android", "run.xbud.android.mvp.ui.other.MainActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            activity.finish();
            RemoteSettings.hit("splash");
            HookLog.i("splash redirected to MainActivity from " + className);
        } catch (Throwable e) {
            HookLog.w("splash redirect failed: " + className, e);
            // The fallback uses the package's launch intent, but only when its component is not
            // itself a splash class, which would otherwise land back in the splash branch;
            // NEW_TASK is added for this launch.
            try {
                Intent intent = activity.getPackageManager()
                        .getLaunchIntentForPackage("run.xbud.android");
                if (intent != null && intent.getComponent() != null
                        && !AdPolicy.isSplash(intent.getComponent().getClassName())) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                    RemoteSettings.hit("splash");
                    HookLog.i("splash redirected via launch intent");
                }
            } catch (Throwable fallback) {
                HookLog.w("splash fallback failed", fallback);
            }
        }
    }

    private ActivityGuard() {
    }
}
