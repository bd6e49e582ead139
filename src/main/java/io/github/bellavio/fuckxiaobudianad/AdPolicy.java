/*
 * Stateless string rules shared by the guards. Class names are matched against ad SDK package
 * prefixes and simple-name keywords, resource names against keywords where a word starts, URLs
 * against a substring list, and splash screens against the target package. sdkCaller applies the
 * prefix rule to the current call stack.
 * Every check returns false on null input.
 */
package io.github.bellavio.fuckxiaobudianad;

/**
 * Shared ad-classification rules.
 */
public final class AdPolicy {

    /**
     * Each prefix ends in a dot, so it only matches whole package segments; for example "com.kc."
     * does not match "com.kcx.Foo".
     */
    private static final String[] SDK_PREFIXES = {
            "com.bytedance.sdk.openadsdk.",
            "com.byazt.", "com.kwad.", "com.qq.e.", "com.baidu.mobads.",
            "com.beizi.", "biz.beizi.adn.", "com.bz.",
            "com.sy.adsdk.", "com.gt.sdk.", "xyz.adscope.amps.", "com.kc.",
            "com.octopus.ad.", "com.qumeng.advlib.", "com.sigmob.sdk.",
            "com.meishu.sdk.", "com.mercury.sdk.", "cj.mobile.",
            "com.fancy.mpsdk.", "com.anythink.",
            "com.bykv.vk.", "com.ss.android.ads."
    };

    /**
     * Matched only against the lowercased simple class name, where a word of the name starts, so a
     * keyword that appears only in a package segment, or "adactivity" in "UploadActivity", does
     * not count.
     */
    private static final String[] AD_CLASS_KEYWORDS = {
            "adsdk", "adview", "adcontainer", "advert", "advertise", "adsplash",
            "splashad", "nativead", "bannerad", "interstitialad", "rewardvideo",
            "fullscreenvideo", "adwebview", "adactivity", "adlayout", "adimage",
            "adtext", "adbutton", "shakead", "shakelistener"
    };

    private static final String[] AD_RES_KEYWORDS = {
            "advert", "adsdk", "ad_", "_ad", "adlayout", "adcontainer", "banner",
            "ksad_", "gdt_", "ptg_", "interstitial", "splash_ad", "native_ad",
            "reward", "popup_ad"
    };

    private static final String[] AD_HOSTS = {
            "pangolin.snssdk.com", "is.snssdk.com", "api.pangolin-sdk-toutiao.com",
            "gromore.pangolin-sdk-toutiao.com", "ad.toutiao.com", "adnet.qq.com",
            "ad.mobile.qq.com", "gdt.qq.com", "mi.gdt.qq.com", "c2s.qq.com",
            "adxserver.qq.com", "sdk.kwad.com", "ad-sdk.kuaishou.com",
            "adservice.kuaishou.com", "adservice.kuaishou.cn", "api.ads.mobvista.com",
            "ms.applovin.com", "ads.mobvista.com", "adash-emas.cn-hangzhou.aliyuncs.com",
            "api.sigmob.cn", "adservice.sigmob.cn", "sdk.beizi.cn", "biz.beizi.cn",
            "adscope.cn", "ads.adscope.cn", "api.octopusad.com", "adv.qumeng.com",
            "ads.anythink.io", "anythink.io"
    };

    public static boolean sdkClass(String className) {
        if (className == null) return false;
        for (String prefix : SDK_PREFIXES) {
            if (className.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * Example: "com.foo.ui.SplashAdView" becomes "splashadview" after the last dot, which contains
     * "splashad" and "adview", so the method returns true.
     */
    private static boolean classKeyword(String className) {
        if (className == null) return false;
        String simple = className.substring(className.lastIndexOf('.') + 1);
        String lower = simple.toLowerCase();
        for (String keyword : AD_CLASS_KEYWORDS) {
            if (wordStart(simple, lower, keyword)) return true;
        }
        return false;
    }

    /**
     * True when keyword stands in lower where a word of name starts: at its start, at a capital,
     * after a non-letter, or with a first character that is no lowercase letter, such as "_ad".
     */
    private static boolean wordStart(String name, String lower, String keyword) {
        for (int at = lower.indexOf(keyword); at >= 0; at = lower.indexOf(keyword, at + 1)) {
            if (at == 0 || !Character.isLowerCase(name.charAt(at))
                    || !Character.isLetter(name.charAt(at - 1))) return true;
        }
        return false;
    }

    public static boolean adViewClass(String className) {
        return sdkClass(className) || classKeyword(className);
    }

    /**
     * Activities use the same rule as views: any class under an SDK prefix, or any keyword in the
     * simple name.
     */
    public static boolean adActivity(String className) {
        return adViewClass(className);
    }

    /**
     * Unlike classKeyword, this matches in the whole lowercased name, where a word starts; for
     * example "ksad_splash_container" hits "ksad_", and "load_more" does not hit "ad_".
     */
    public static boolean adResourceName(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase();
        for (String keyword : AD_RES_KEYWORDS) {
            if (wordStart(name, lower, keyword)) return true;
        }
        return false;
    }

    /**
     * This is a plain substring test on the whole lowercased URL, so a listed host also matches
     * when it appears in a path or query. "anythink.io" alone already covers "ads.anythink.io".
     */
    public static boolean adUrl(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase();
        for (String host : AD_HOSTS) {
            if (lower.contains(host)) return true;
        }
        return false;
    }

    public static boolean isSplash(String className) {
        if (className == null) return false;
        if ("run.xbud.android.mvp.ui.other.SplashActivity".equals(className)) return true;
        // Besides the exact class, any class under the target package whose lowercased name
        // contains "splash" counts.
        return className.startsWith("run.xbud.android")
                && className.toLowerCase().contains("splash");
    }

    /** Looks at the top 40 stack frames for an ad SDK caller, skipping this module and Xposed. */
    public static boolean sdkCaller() {
        // The 40-frame cap also counts the skipped module and Xposed frames, so a deep hook chain
        // leaves fewer frames for the SDK check.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stack.length && i < 40; i++) {
            String name = stack[i].getClassName();
            if (name.startsWith("io.github.bellavio.fuckxiaobudianad.")) continue;
            if (name.startsWith("de.robv.android.xposed.")) continue;
            if (sdkClass(name)) return true;
        }
        return false;
    }

    private AdPolicy() {
    }
}
