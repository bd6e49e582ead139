/*
 * Blocks ad SDK request calls with before-hooks that, while RemoteSettings.request() is on, record
 * a hit and replace the result so the original body never runs. The first route follows the
 * TTAdNative interface. A known implementation class is hooked at install time, and
 * TTAdSdk.getAdManager and createAdNative are watched so that implementations handed out later get
 * hooked when they first appear. The second route hooks the load, show and request methods
 * declared on a fixed list of SDK entry classes. The shared HOOKED set keeps a method from being
 * hooked twice across both routes.
 */
package io.github.bellavio.fuckxiaobudianad;

import android.content.Context;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * Disables ad request entry points.
 */
public final class AdRequestBlocker {

    /**
     * Package prefix used to resolve TTAdSdk and TTAdNative by name.
     */
    private static final String CSJ_API = "com.bytedance.sdk.openadsdk.";
    private static final String[] EXTRA_ENTRY_CLASSES = {
            "com.qq.e.ads.splash.SplashAD",
            "com.qq.e.ads.nativead.NativeAD", "com.qq.e.ads.banner.BannerAD",
            "com.qq.e.ads.interstitial.InterstitialAD",
            "com.qq.e.ads.rewardvideo.RewardVideoAD", "com.qq.e.ads.cfg.GDTAdSdk",
            "com.qq.e.ads.appdownload.APPDownloadAD",
            "com.sigmob.sdk.SigmobAdSdk", "com.kwad.sdk.api.KsAdSDK",
            "com.kwad.components.ad.sdk.KsAdSdk", "com.beizi.ad.sdk.BeiziAdSdk",
            "com.baidu.mobads.sdk.api.BaiduNativeManager",
            "com.baidu.mobads.sdk.api.SplashAd", "com.anythink.sdk.ATAdSDK",
            "com.qumeng.advlib.api.QuMengAdSdk",
            "com.octopus.ad.api.OctopusAdSdk", "xyz.adscope.amps.AdScopeSdk",
            "com.sy.adsdk.SyAdSdk", "com.gt.sdk.GtAdSdk",
            "com.mercury.sdk.MercuryAdSdk", "com.meishu.sdk.MeishuAdSdk",
            "com.fancy.mpsdk.MpAdSdk"
    };

    /**
     * Guarded by the class lock, since hookLoads and hookLoadLike are both static synchronized;
     * add returning false means the method is already hooked.
     */
    private static final Set<Method> HOOKED = new HashSet<Method>();
    /**
     * Guarded by its own monitor in logOnce and holds at most 60 distinct messages.
     */
    private static final Set<String> LOGGED = new HashSet<String>();

    public static void install(ClassLoader loader) {
        try {
            // findClassIfExists yields null when the class is absent, and hookLoads returns early
            // on null.
            hookLoads(XposedHelpers.findClassIfExists("com.byazt.io.c$c", loader));
        } catch (Throwable e) {
            HookLog.w("CSJ direct impl unavailable", e);
        }

        try {
            Class<?> sdk = XposedHelpers.findClassIfExists(CSJ_API + "TTAdSdk", loader);
            if (sdk != null) {
                // getMethod only finds a public getAdManager; the after-hook passes every manager
                // the call returns to hookFactory.
                XposedBridge.hookMethod(sdk.getMethod("getAdManager"),
                        new XC_MethodHook() {
                            @Override protected void afterHookedMethod(MethodHookParam param) {
                                Object manager = param.getResult();
                                if (manager != null) hookFactory(manager);
                            }
                        });
            }
        } catch (Throwable e) {
            HookLog.w("CSJ manager watch unavailable", e);
        }

        for (int i = 0; i < EXTRA_ENTRY_CLASSES.length; i++) {
            try {
                Class<?> type = XposedHelpers.findClassIfExists(
                        EXTRA_ENTRY_CLASSES[i], loader);
                if (type != null) hookLoadLike(type);
            } catch (Throwable e) {
                HookLog.w("entry unavailable: " + EXTRA_ENTRY_CLASSES[i], e);
            }
        }
        HookLog.i("AdRequestBlocker installed");
    }

    private static void hookFactory(Object manager) {
        try {
            for (Method method : manager.getClass().getMethods()) {
                // Only the public single-argument createAdNative(Context) is hooked, and the
                // runtime class of its result goes to hookLoads.
                if (!"createAdNative".equals(method.getName())
                        || method.getParameterTypes().length != 1
                        || method.getParameterTypes()[0] != Context.class) continue;
                XposedBridge.hookMethod(method, new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        Object adNative = param.getResult();
                        if (adNative != null) hookLoads(adNative.getClass());
                    }
                });
            }
        } catch (Throwable e) {
            HookLog.w("CSJ factory unavailable", e);
        }
    }

    private static synchronized void hookLoads(Class<?> candidate) {
        if (candidate == null) return;
        try {
            ClassLoader loader = candidate.getClassLoader();
            // TTAdNative is resolved through the candidate's own loader without initialising it; a
            // candidate that does not implement it is skipped.
            Class<?> api = Class.forName(CSJ_API + "TTAdNative", false, loader);
            if (!api.isAssignableFrom(candidate)) return;
            int count = 0;
            for (Method apiMethod : api.getMethods()) {
                // Only void methods named load* are taken from the interface. They are then
                // resolved on the concrete class, so the hook lands on the implementation rather
                // than the interface declaration.
                if (!apiMethod.getName().startsWith("load")
                        || apiMethod.getReturnType() != void.class) continue;
                final Method target = candidate.getMethod(
                        apiMethod.getName(), apiMethod.getParameterTypes());
                // HOOKED.add comes last in the condition, so it records only methods that pass the
                // abstract and static checks and are about to be hooked.
                if (Modifier.isAbstract(target.getModifiers())
                        || Modifier.isStatic(target.getModifiers())
                        || !HOOKED.add(target)) continue;
                XposedBridge.hookMethod(target, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam param) {
                        if (!RemoteSettings.request()) return;
                        RemoteSettings.hit("request");
                        logOnce("CSJ request blocked: " + target.getName());
                        // Setting a result in a before-hook skips the original method; for these
                        // void methods null is the only possible result.
                        param.setResult(null);
                    }
                });
                count++;
            }
            HookLog.i("CSJ load hooks on " + candidate.getName() + ": " + count);
        } catch (Throwable e) {
            HookLog.w("CSJ load hooks failed: " + candidate.getName(), e);
        }
    }

    private static synchronized void hookLoadLike(Class<?> type) {
        int count = 0;
        // getDeclaredMethods covers methods declared on this class itself, including non-public
        // ones, but not inherited ones.
        for (final Method method : type.getDeclaredMethods()) {
            String name = method.getName();
            if (!name.startsWith("load") && !name.startsWith("show")
                    && !name.startsWith("request")) continue;
            final Class<?> returnType = method.getReturnType();
            // Only void and boolean returns are handled, because those are the results this hook
            // can fake; other return types are left alone.
            if ((returnType != void.class && returnType != boolean.class)
                    || Modifier.isAbstract(method.getModifiers())
                    || Modifier.isStatic(method.getModifiers())
                    || !HOOKED.add(method)) continue;
            XposedBridge.hookMethod(method, new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam param) {
                    if (!RemoteSettings.request()) return;
                    RemoteSettings.hit("request");
                    logOnce("SDK call blocked: "
                            + method.getDeclaringClass().getName()
                            + "." + method.getName());
                    // Boolean methods get FALSE, so a blocked boolean show call reports failure to
                    // its caller; void methods get null.
                    param.setResult(returnType == boolean.class ? Boolean.FALSE : null);
                }
            });
            count++;
        }
        if (count > 0) HookLog.i("SDK hooks on " + type.getName() + ": " + count);
    }

    private static void logOnce(String message) {
        synchronized (LOGGED) {
            // After 60 distinct messages nothing more is logged, which keeps the log bounded;
            // repeats of a stored message are dropped because add returns false.
            if (LOGGED.size() >= 60) return;
            if (LOGGED.add(message)) HookLog.i(message);
        }
    }

    private AdRequestBlocker() {
    }
}
