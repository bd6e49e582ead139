/*
 * Suppresses ad windows at four entry points: Dialog.show, PopupWindow.showAtLocation and
 * showAsDropDown, and WindowManager.addView, hooked on WindowManagerImpl, which implements it. Each
 * checks the popup toggle first, then cancels the real call when the window's class is a known ad
 * view class or an ad SDK is on the call stack.
 * Dialogs that get past this are checked again after show(): their decor view is scanned with
 * ViewGuard.containsAdView and dismissed on a match. Popup windows have their content view scanned
 * before they show. Every block records a "popup" hit.
 */
package io.github.bellavio.fuckxiaobudianad;

import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

/** 拦截弹窗、覆盖层等新建出来的广告视图容器。 */
public final class PopupGuard {

    public static void install() {
        // Dialog.show：
        // 先按广告类名或调用方拦截；其余在 afterHook 中扫描内容，命中时立即 dismiss。
        XposedBridge.hookAllMethods(Dialog.class, "show", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // The toggle is read on every call, so changes pulled by RemoteSettings apply at
                // once.
                if (!RemoteSettings.popup()) return;
                String name = param.thisObject.getClass().getName();
                if (AdPolicy.adViewClass(name) || AdPolicy.sdkCaller()) {
                    RemoteSettings.hit("popup");
                    HookLog.i("blocked ad Dialog: " + name);
                    // A null result skips Dialog.show. afterHookedMethod still runs, but it then
                    // finds the dialog not showing unless it had already been shown before.
                    param.setResult(null);
                }
            }

            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                if (!RemoteSettings.popup()) return;
                Dialog dialog = (Dialog) param.thisObject;
                // show() 后读 Window 的 DecorView 检测内容，命中则 dismiss。
                if (dialog == null || !dialog.isShowing()) return;
                try {
                    // A missing window means there is no view tree to scan.
                    View root = dialog.getWindow() == null ? null
                            : dialog.getWindow().getDecorView();
                    if (root != null && ViewGuard.containsAdView(root)) {
                        dialog.dismiss();
                        RemoteSettings.hit("popup");
                        HookLog.i("dismissed Dialog with ad content: " + dialog.getClass().getName());
                    }
                } catch (Throwable t) {
                    // Inspection errors are logged and the dialog stays shown.
                    HookLog.w("dialog inspect failed", t);
                }
            }
        });
        XposedBridge.hookAllMethods(PopupWindow.class, "showAtLocation", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // showAtLocation 同源。
                if (!RemoteSettings.popup()) return;
                // Shares blockedPopup with showAsDropDown, so both entry points apply identical
                // rules.
                if (blockedPopup(param.thisObject)) param.setResult(null);
            }
        });
        XposedBridge.hookAllMethods(PopupWindow.class, "showAsDropDown", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // showAsDropDown 同源。
                if (!RemoteSettings.popup()) return;
                if (blockedPopup(param.thisObject)) param.setResult(null);
            }
        });
        // 直接 WindowManager.addView 的覆盖层。
        // 只检查第一个实参的 View。挂在 getSystemService 返回的实现类上。
        XposedBridge.hookAllMethods(XposedHelpers.findClass("android.view.WindowManagerImpl",
                WindowManager.class.getClassLoader()), "addView", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                if (!RemoteSettings.popup()) return;
                if (param.args == null || param.args.length == 0) return;
                // Only the first argument, the view being added, is inspected; layout params are
                // ignored.
                Object added = param.args[0];
                if (!(added instanceof View)) return;
                View view = (View) added;
                // Unlike popups, an overlay's children are not scanned. Only its own class name
                // and the caller decide.
                if (AdPolicy.adViewClass(view.getClass().getName()) || AdPolicy.sdkCaller()) {
                    RemoteSettings.hit("popup");
                    HookLog.i("blocked overlay view: " + view.getClass().getName());
                    // Skipping addView means the view is never attached to any window.
                    param.setResult(null);
                }
            }
        });
        HookLog.i("PopupGuard installed");
    }

    /**
     * The class-name or caller rule is tried first, then the content scan. The method records the
     * hit itself, so callers only cancel the call when it returns true.
     */
    private static boolean blockedPopup(Object thisObject) {
        if (thisObject == null) return false;
        String name = thisObject.getClass().getName();
        // 已知广告容器类命中即拦截；未知容器继续检查 contentView。
        if (AdPolicy.adViewClass(name) || AdPolicy.sdkCaller()) {
            RemoteSettings.hit("popup");
            HookLog.i("blocked ad PopupWindow: " + name);
            return true;
        }
        try {
            // The cast holds for both hooked PopupWindow methods. Any failure in the cast or the
            // scan falls through to false, so the popup shows.
            View content = ((PopupWindow) thisObject).getContentView();
            if (content != null && ViewGuard.containsAdView(content)) {
                RemoteSettings.hit("popup");
                HookLog.i("blocked PopupWindow with ad content: " + name);
                return true;
            }
        } catch (Throwable t) {
            // 拿不到内容时不阻止正常弹窗。
        }
        return false;
    }

    private PopupGuard() {
    }
}
