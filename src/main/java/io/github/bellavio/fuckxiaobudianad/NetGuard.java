package io.github.bellavio.fuckxiaobudianad;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.net.InetAddress;

/** 在网络层拦截控件层拦不到的广告资源。 */
public final class NetGuard {

    /**
     * loader must be the target app's ClassLoader, because the OkHttp lookup goes through it.
     */
    public static void install(ClassLoader loader) {
        // InetAddress.getAllByName 实参 0 为主机名，拦截广告域名的 DNS 解析。
        // 命中时返回 127.0.0.1。
        XposedBridge.hookAllMethods(InetAddress.class, "getAllByName", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // DNS 层广告域名判定。
                if (!RemoteSettings.net()) return;
                // Calls with no arguments, or whose first argument is not a String, are left
                // untouched.
                if (param.args == null || param.args.length == 0) return;
                Object host = param.args[0];
                if (!(host instanceof String) || !AdPolicy.adUrl((String) host)) return;
                // A fresh loopback array is built for each hit. If building it fails, the lookup
                // goes ahead normally instead of throwing.
                InetAddress[] loopback = loopback();
                if (loopback != null) {
                    // Setting the result before the call skips the real resolver, so the ad host
                    // is never actually looked up.
                    param.setResult(loopback);
                    RemoteSettings.hit("net");
                    HookLog.i("dns blocked: " + host);
                }
            }
        });
        XposedBridge.hookAllMethods(InetAddress.class, "getByName", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // 同上，getByName 返回单个地址。
                if (!RemoteSettings.net()) return;
                if (param.args == null || param.args.length == 0) return;
                Object host = param.args[0];
                if (!(host instanceof String) || !AdPolicy.adUrl((String) host)) return;
                InetAddress[] loopback = loopback();
                // The length check guards index 0. loopback only ever returns a one-element array
                // or null.
                if (loopback != null && loopback.length > 0) {
                    param.setResult(loopback[0]);
                    RemoteSettings.hit("net");
                    HookLog.i("dns blocked: " + host);
                }
            }
        });
        // findClassIfExists returns null when the class is absent, so the outer catch covers only
        // failures while hooking.
        try {
            // 读取 OkHttp Request$Builder.build() 的结果后改写 URL。
            Class<?> builder = XposedHelpers.findClassIfExists("okhttp3.Request$Builder", loader);
            if (builder != null) {
                XposedBridge.hookAllMethods(builder, "build", new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        // 请求 URL 判定。
                        if (!RemoteSettings.net()) return;
                        // afterHookedMethod sees the Request that build produced. A null result
                        // leaves nothing to inspect.
                        Object request = param.getResult();
                        if (request == null) return;
                        try {
                            Object url = XposedHelpers.callMethod(request, "url");
                            // String.valueOf turns the URL object into its full text, so the same
                            // adUrl rule used for DNS applies here.
                            String value = String.valueOf(url);
                            if (!AdPolicy.adUrl(value)) return;
                            // 改写 URL 指向本机。
                            Object next = XposedHelpers.callMethod(request, "newBuilder");
                            XposedHelpers.callMethod(next, "url", "http://127.0.0.1/");
                            param.setResult(XposedHelpers.callMethod(next, "build"));
                            RemoteSettings.hit("net");
                            HookLog.i("okhttp ad request blocked: " + value);
                        } catch (Throwable e) {
                            // On any reflection failure, build's original result stays in place
                            // and the request goes out unmodified.
                            HookLog.w("okhttp rewrite failed", e);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            // 缺失不影响 DNS 层继续生效。
            HookLog.w("okhttp unavailable", t);
        }
        HookLog.i("NetGuard installed");
    }

    private static InetAddress[] loopback() {
        try {
            return new InetAddress[]{InetAddress.getByAddress(new byte[]{127, 0, 0, 1})};
        } catch (Throwable t) {
            return null;
        }
    }

    private NetGuard() {
    }
}
