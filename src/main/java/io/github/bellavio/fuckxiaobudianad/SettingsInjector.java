/*
 * Adds the module's entry, "去广告设置", to the host's settings screen: any Activity under the
 * target package whose class name contains "setting" in any case gets it once, when it is created.
 * The entry opens a plain AlertDialog with the eleven toggles, read with RemoteSettings.config and
 * each change sent with RemoteSettings.setToggle. From there a second dialog shows the counts from
 * RemoteSettings.stats, where they came from and when the module last answered, and a reset.
 */
package io.github.bellavio.fuckxiaobudianad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

/** 在宿主设置页加入模块设置入口与对话框。 */
public final class SettingsInjector {

    public static void install() {
        XposedBridge.hookAllMethods(Instrumentation.class, "callActivityOnCreate",
                new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        Object arg = param.args.length > 0 ? param.args[0] : null;
                        if (!(arg instanceof Activity)) return;
                        Activity activity = (Activity) arg;
                        String name = activity.getClass().getName();
                        if (!name.startsWith("run.xbud.android")
                                || !name.toLowerCase().contains("setting")) return;
                        addEntry(activity);
                        HookLog.i("settings entry added to " + name);
                    }
                });
        HookLog.i("SettingsInjector installed");
    }

    /** The entry goes first into the screen's own layout, or into the content frame. */
    private static void addEntry(final Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View first = content.getChildAt(0);
        ViewGroup parent = first instanceof ViewGroup ? (ViewGroup) first : content;
        TextView entry = new TextView(activity);
        entry.setText("去广告设置");
        entry.setTextSize(16);
        entry.setPadding(48, 36, 48, 36);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showToggles(activity); }
        });
        parent.addView(entry, 0);
    }

    private static void showToggles(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("去广告设置")
                .setMultiChoiceItems(Prefs.TOGGLE_NAMES, RemoteSettings.config(activity),
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean on) {
                                RemoteSettings.setToggle(activity, Prefs.TOGGLE_KEYS[which], on);
                            }
                        })
                .setNeutralButton("拦截统计", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        showStats(activity);
                    }
                })
                .setPositiveButton("关闭", null)
                .show();
    }

    private static void showStats(final Activity activity) {
        long[] stats = RemoteSettings.stats(activity);
        long seen = RemoteSettings.lastSeen();
        StringBuilder text = new StringBuilder()
                .append(RemoteSettings.ipcOk() ? "数据来自模块" : "模块未响应，仅本进程数据")
                .append("\n模块最近响应：")
                .append(seen > 0 ? DateFormat.format("yyyy-MM-dd HH:mm:ss", seen) : "尚未响应")
                .append("\n\n总计：").append(stats[0]);
        for (int i = 0; i < Prefs.CATEGORY_NAMES.length; i++) {
            text.append('\n').append(Prefs.CATEGORY_NAMES[i]).append("：").append(stats[i + 1]);
        }
        new AlertDialog.Builder(activity)
                .setTitle("拦截统计")
                .setMessage(text)
                .setNegativeButton("清零", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        RemoteSettings.reset(activity);
                    }
                })
                .setPositiveButton("关闭", null)
                .show();
    }

    private SettingsInjector() {
    }
}
