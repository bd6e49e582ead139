/*
 * Hides ad views inside the host app through Xposed hooks, and counts each hidden view with
 * RemoteSettings.hit("view"). Views whose class matches AdPolicy are forced to GONE when their
 * visibility is set or when they attach to a window. Each child added to a ViewGroup has its
 * subtree checked by class and by resource entry name. Every hook checks RemoteSettings.adView()
 * on each call, so turning the setting off stops hiding without removing the hooks. scheduleScrub
 * runs timed rescans of an activity's decor view on the main thread, with one active chain per
 * activity.
 */
package io.github.bellavio.fuckxiaobudianad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public final class ViewGuard {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Keeps the current scrub runnable for each activity, so a new call can cancel the old chain;
     * weak keys let a finished activity's entry be collected.
     */
    private static final Map<Activity, Runnable> TASKS = new WeakHashMap<>();
    /**
     * Millisecond gaps between scrub passes. DELAYS[0] is never used as a gap because run
     * increments index before posting. That gives six passes, at 0, 300, 1100, 2600, 5600 and
     * 11600 ms.
     */
    private static final long[] DELAYS = {0, 300, 800, 1500, 3000, 6000};

    public static void install() {
        XposedBridge.hookAllMethods(View.class, "setVisibility", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam p) {
                if (!RemoteSettings.adView()) return;
                View v = (View) p.thisObject;
                // Rewriting args[0] before the call makes the real setVisibility receive GONE, so
                // VISIBLE and INVISIBLE are both turned into GONE; a value already GONE is left
                // untouched.
                if (AdPolicy.adViewClass(v.getClass().getName()) && !isGone(p.args[0])) {
                    p.args[0] = View.GONE;
                }
            }
        });

        XposedBridge.hookAllMethods(ViewGroup.class, "addView", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam p) {
                if (!RemoteSettings.adView() || p.args == null || p.args.length == 0) return;
                Object value = p.args[0];
                // Runs after the add, so the child is already in place; whichever addView overload
                // was called, the child is args[0].
                if (value instanceof View) hide((View) value);
            }
        });

        XposedBridge.hookAllMethods(View.class, "onAttachedToWindow", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam p) {
                if (!RemoteSettings.adView()) return;
                View view = (View) p.thisObject;
                if (AdPolicy.adViewClass(view.getClass().getName()) && view.getVisibility() != View.GONE) {
                    // This call re-enters the setVisibility hook, which sees GONE and leaves it
                    // alone.
                    view.setVisibility(View.GONE);
                    RemoteSettings.hit("view");
                    HookLog.i("hidden attached ad view: " + view.getClass().getName());
                }
            }
        });

        HookLog.i("ViewGuard installed");
    }

    private static boolean isGone(Object value) {
        // Null or any non-Integer gives false, so the setVisibility hook then overwrites the
        // argument.
        return value instanceof Integer && (int) value == View.GONE;
    }

    public static void hide(View root) {
        if (root == null) return;

        String name = root.getClass().getName();
        boolean ad = AdPolicy.adViewClass(name);
        int id = root.getId();
        // The class-name test comes first; only views with an id also get a resource-name test.
        if (!ad && id != View.NO_ID) {
            try {
                String resource = root.getResources().getResourceEntryName(id);
                ad = AdPolicy.adResourceName(resource);
            } catch (Throwable ignored) {}
        }

        if (ad) {
            if (root.getVisibility() != View.GONE) {
                root.setVisibility(View.GONE);
                RemoteSettings.hit("view");
                HookLog.i("hidden ad view: " + name + " id=0x" + Integer.toHexString(root.getId()));
            }
            // Skips the children, since a GONE parent already hides its whole subtree.
            return;
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                hide(group.getChildAt(i));
            }
        }
    }

    /**
     * Runs the same tests as hide but changes nothing, and stops at the first match in a
     * depth-first walk.
     */
    public static boolean containsAdView(View root) {
        if (root == null) return false;
        if (AdPolicy.adViewClass(root.getClass().getName())) return true;

        int id = root.getId();
        if (id != View.NO_ID) {
            try {
                String resource = root.getResources().getResourceEntryName(id);
                if (AdPolicy.adResourceName(resource)) return true;
            } catch (Throwable ignored) {}
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsAdView(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    public static void scheduleScrub(Activity activity) {
        schedule(activity, TASKS, new Pass() {
            @Override
            public boolean run(Activity current) {
                try {
                    hide(current.getWindow().getDecorView());
                } catch (Throwable throwable) {
                    HookLog.w("scrub failed", throwable);
                }
                return false;
            }
        });
    }

    /** One timed pass over a live screen; returning true ends its chain. */
    interface Pass {
        boolean run(Activity current);
    }

    /**
     * Runs the pass on the main thread once per entry in DELAYS while the activity is alive,
     * keeping one chain per activity in tasks; SkipGuard's passes run here too.
     */
    static void schedule(Activity activity, Map<Activity, Runnable> tasks, Pass pass) {
        if (activity == null) return;

        // The posted runnable holds only this weak reference, so pending delays do not keep the
        // activity alive.
        WeakReference<Activity> ref = new WeakReference<>(activity);
        // Cancels any pending pass, so calling again restarts the sequence instead of running two
        // chains at once.
        Runnable old = tasks.remove(activity);
        if (old != null) MAIN.removeCallbacks(old);

        // Runs the pass once per entry in DELAYS while the activity is alive.
        Runnable task = new Runnable() {
            private int index;

            @Override
            public void run() {
                Activity current = ref.get();
                // Returning without reposting ends the chain for good.
                if (current == null || current.isFinishing() || current.isDestroyed()) return;
                if (pass.run(current)) return;

                index++;
                if (index < DELAYS.length) MAIN.postDelayed(this, DELAYS[index]);
            }
        };

        tasks.put(activity, task);
        // The first pass runs as soon as the main looper reaches it, which is DELAYS' zero slot.
        MAIN.post(task);
    }

    private ViewGuard() {}
}
