/*
 * Holds the shared names for the module's settings: the preferences file name, the provider
 * authority, the statistic keys, and parallel tables of category keys and toggle keys with their
 * display names. It also has helpers that read and write these values in a private
 * SharedPreferences file. Counts are stored under "total" and under "cat_" plus the category key;
 * toggles are stored under their own keys. The arrays are indexed in lockstep, so reordering an
 * entry in one must be mirrored in its partner and in RemoteSettings' index constants.
 */
package io.github.bellavio.fuckxiaobudianad;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 设置与统计的键、分类和开关表，以及本地 SharedPreferences 存取。
 */
public final class Prefs {

    public static final String NAME = "adkiller";
    public static final String AUTHORITY = "io.github.example_user.fuckxiaobudianad.provider";
    public static final String KEY_TOTAL = "total";
    public static final String PREFIX_CATEGORY = "cat_";
    public static final String KEY_LAST_SEEN = "last_seen";

    /** 统计维度；顺序固定，RemoteSettings.stats 按此顺序返回。 */
    public static final String[] CATEGORIES = {
            "splash", "activity", "popup", "shake", "view", "request",
            "web", "net", "service", "sensor", "skip", "launch"
    };
    /**
     * CATEGORY_NAMES[i] labels CATEGORIES[i]. Both have twelve entries, and "launch" is the one
     * category with no toggle.
     */
    public static final String[] CATEGORY_NAMES = {
            "开屏广告", "广告页面", "弹窗广告", "摇一摇跳转", "广告控件",
            "广告请求", "广告网页", "广告域名", "广告服务与通知", "运动传感器",
            "自动跳过", "跳转拦截"
    };

    /** 开关键；顺序与 RemoteSettings 的 I_* 索引对应。 */
    public static final String[] TOGGLE_KEYS = {
            "t_splash", "t_activity", "t_popup", "t_shake", "t_view",
            "t_request", "t_web", "t_net", "t_service", "t_sensor", "t_skip"
    };
    /**
     * TOGGLE_NAMES[i] labels TOGGLE_KEYS[i]; there are eleven entries, one fewer than the
     * categories.
     */
    public static final String[] TOGGLE_NAMES = {
            "拦截开屏广告", "拦截广告页面（插屏/激励/全屏）", "拦截弹窗广告",
            "拦截摇一摇跳转", "隐藏广告控件", "拦截广告请求", "拦截广告网页",
            "拦截广告域名（网络层）", "拦截广告服务与通知",
            "拦截全部运动传感器", "自动点击跳过按钮"
    };

    public static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean toggle(Context context, String key, boolean def) {
        return sp(context).getBoolean(key, def);
    }

    public static void setToggle(Context context, String key, boolean on) {
        sp(context).edit().putBoolean(key, on).apply();
    }

    public static long total(Context context) {
        return sp(context).getLong(KEY_TOTAL, 0L);
    }

    public static long category(Context context, String key) {
        return sp(context).getLong(PREFIX_CATEGORY + key, 0L);
    }

    /** 在同一次 edit 中累计总数和分类。 */
    public static void add(Context context, String key, long count) {
        // A zero or negative count writes nothing. For example, with total 5 and cat_net 2,
        // add(context, "net", 3) stores total 8 and cat_net 5.
        if (count <= 0) return;
        SharedPreferences sp = sp(context);
        sp.edit()
                .putLong(KEY_TOTAL, sp.getLong(KEY_TOTAL, 0L) + count)
                .putLong(PREFIX_CATEGORY + key, category(context, key) + count)
                .apply();
    }

    /** 清零统计各项。 */
    public static void reset(Context context) {
        // Only the total and the known category counts are removed; toggle values are kept.
        SharedPreferences.Editor editor = sp(context).edit();
        editor.remove(KEY_TOTAL);
        for (int i = 0; i < CATEGORIES.length; i++) {
            editor.remove(PREFIX_CATEGORY + CATEGORIES[i]);
        }
        editor.apply();
    }

    private Prefs() {
    }
}
