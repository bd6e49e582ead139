/*
 * Keeps a cached copy of the toggles and per-category hit counters inside the hooked app's
 * process, and syncs both with the module's ContentProvider through ContentResolver.call. Hook
 * code only reads flags and calls hit, so it never waits on IPC. A single daemon worker started by
 * start wakes every second: it pulls toggles and pings about every three seconds, and sends
 * pending hit deltas with "inc" calls on every pass. LOCAL holds this process's running totals,
 * used when stats cannot reach the provider. PENDING holds what has not yet been sent. All toggles
 * count as on until the provider answers.
 */
package io.github.bellavio.fuckxiaobudianad;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import de.robv.android.xposed.XposedHelpers;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 在被注入进程内缓存开关并累计命中。
 *
 * 命中先进入 LOCAL/PENDING，后台线程定期经 ContentProvider 回写；
 * 开关也由后台线程定期从 ContentProvider 拉取。
 */
public final class RemoteSettings {

    // 开关索引，对应 Prefs.TOGGLE_KEYS 与 FLAGS。
    public static final int I_SPLASH = 0, I_ACTIVITY = 1, I_POPUP = 2, I_SHAKE = 3, I_VIEW = 4;
    /**
     * Each index must equal the position of its key in Prefs.TOGGLE_KEYS; for example, I_NET is 7,
     * which is "t_net".
     */
    public static final int I_REQUEST = 5, I_WEB = 6, I_NET = 7, I_SERVICE = 8, I_SENSOR = 9, I_SKIP = 10;

    private static final Uri URI = Uri.parse("content://" + Prefs.AUTHORITY);
    private static final long FLUSH_MS = 1_000L;
    /**
     * The worker checks this on each one-second pass, so pulls happen about every three to four
     * seconds. For example, after a pull at 0 ms the check first passes at the pass near 3000 ms,
     * plus any drift.
     */
    private static final long REFRESH_MS = 3_000L;

    /** 开关缓存，默认全开 */
    private static final boolean[] FLAGS = new boolean[Prefs.TOGGLE_KEYS.length];
    /** 本进程累计命中；stats 远程读取失败时用作降级 */
    private static final AtomicLong[] LOCAL = new AtomicLong[Prefs.CATEGORIES.length];
    /** 未写入 ContentProvider 的待提交增量 */
    private static final AtomicLong[] PENDING = new AtomicLong[Prefs.CATEGORIES.length];
    /**
     * Written by offer from any thread and read by the worker; volatile makes the latest value
     * visible to it.
     */
    private static volatile Context appContext;
    private static volatile boolean ipcOk;
    /** provider 最近一次返回的 last_seen 时间戳 */
    private static volatile long lastSeen;
    private static volatile boolean started;

    static {
        // Until the first successful pull, every hook behaves as enabled.
        Arrays.fill(FLAGS, true);
        for (int i = 0; i < LOCAL.length; i++) {
            LOCAL[i] = new AtomicLong();
            PENDING[i] = new AtomicLong();
        }
    }

    private RemoteSettings() {
    }

    /** 记录用于与 ContentProvider 通信的 Context，优先取 ApplicationContext */
    public static void offer(Context context) {
        if (context == null) return;
        // getApplicationContext can return null early in startup; the given context is kept in
        // that case.
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    /** 未 offer 时回退到 ActivityThread.currentApplication() */
    public static Context context() {
        Context ctx = appContext;
        if (ctx != null) return ctx;
        try {
            // Reflects on the hidden ActivityThread class. Any failure, including no application
            // yet, gives null, and the worker skips that pass.
            Class<?> at = Class.forName("android.app.ActivityThread");
            return (Context) XposedHelpers.callStaticMethod(at, "currentApplication");
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean flag(int idx) {
        // Out-of-range indices give false instead of throwing.
        return idx >= 0 && idx < FLAGS.length && FLAGS[idx];
    }

    // 按开关索引查表的语义化访问器。
    public static boolean splash() { return flag(I_SPLASH); }
    public static boolean adActivity() { return flag(I_ACTIVITY); }
    public static boolean popup() { return flag(I_POPUP); }
    public static boolean shake() { return flag(I_SHAKE); }
    public static boolean adView() { return flag(I_VIEW); }
    public static boolean request() { return flag(I_REQUEST); }
    public static boolean web() { return flag(I_WEB); }
    public static boolean net() { return flag(I_NET); }
    public static boolean service() { return flag(I_SERVICE); }
    public static boolean sensorAll() { return flag(I_SENSOR); }
    public static boolean skip() { return flag(I_SKIP); }

    /** 最近一次 stats 是否成功经 ContentProvider 取回 */
    public static boolean ipcOk() { return ipcOk; }

    /**
     * 启动后台 worker：每 REFRESH_MS 拉取开关并 ping，每 FLUSH_MS 回写待提交命中。
     */
    public static void start(final ClassLoader ignored) {
        if (started) return; // 每个进程只起一个 worker，避免重复写入
        started = true;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Starting at 0 makes the first pass that has a context pull config and ping right
                // away.
                long nextRefresh = 0L;
                while (true) {
                    try {
                        long now = System.currentTimeMillis();
                        Context ctx = context();
                        // With no context nothing is sent, and hits keep piling up in PENDING.
                        if (ctx != null) {
                            if (now - nextRefresh >= REFRESH_MS) {
                                nextRefresh = now;
                                pullConfig(ctx);
                                ping(ctx);
                            }
                            flush(ctx);
                        }
                    } catch (Throwable t) {
                        // Errors are logged and the loop goes on after the sleep, so a single
                        // failure never ends syncing.
                        HookLog.w("settings worker error", t);
                    }
                    try {
                        Thread.sleep(FLUSH_MS);
                    } catch (InterruptedException e) {
                        // An interrupt is the only way the loop ends.
                        return;
                    }
                }
            }
        }, "xbud-adkiller");
        // A daemon thread does not keep the process alive on its own.
        worker.setDaemon(true);
        worker.start();
        HookLog.i("settings worker started");
    }

    /** 记一次命中：仅本地与待提交队列 */
    public static void hit(String category) {
        int index = indexOf(category);
        // Unknown category names are dropped. Both counters go up, so the local fallback and the
        // remote sync each see the hit.
        if (index < 0) return;
        LOCAL[index].incrementAndGet();
        PENDING[index].incrementAndGet();
    }

    /** 远程拉总统计。第 0 项为总数，随后按 Prefs.CATEGORIES 顺序返回。 */
    public static long[] stats(Context ctx) {
        // Index 0 is the total and indices 1 to 12 follow Prefs.CATEGORIES. For example, a
        // provider "net" count of 4 lands in result[8], because "net" is category 7.
        long[] result = new long[Prefs.CATEGORIES.length + 1];
        boolean remote = true;
        try {
            Bundle b = ctx.getContentResolver().call(URI, "stats", null, null);
            // A Bundle without "total" counts as a failure, the same as an exception.
            if (b != null && b.containsKey(Prefs.KEY_TOTAL)) {
                result[0] = b.getLong(Prefs.KEY_TOTAL, 0L);
                for (int i = 0; i < Prefs.CATEGORIES.length; i++) {
                    result[i + 1] = b.getLong(Prefs.CATEGORIES[i], 0L);
                }
                lastSeen = b.getLong(Prefs.KEY_LAST_SEEN, 0L);
            } else {
                remote = false;
            }
        } catch (Throwable t) {
            HookLog.w("stats failed", t);
            // 远程失败时下面降级为本进程内统计。
            remote = false;
        }
        // ipcOk reflects only this latest stats call.
        ipcOk = remote;
        if (!remote) {
            // The fallback sums LOCAL, so it covers only hits in this process since start or the
            // last reset; for example, popup 2 plus net 3 gives a total of 5.
            long total = 0;
            for (int i = 0; i < LOCAL.length; i++) {
                result[i + 1] = LOCAL[i].get();
                total += result[i + 1];
            }
            result[0] = total;
        }
        return result;
    }

    /** provider 最近一次返回的时间戳，0 表示尚未取得 */
    public static long lastSeen() {
        return lastSeen;
    }

    // ---- 通信封装 ---------------------------------------------------------

    /**
     * 存活心跳：调用 provider 的 ping，并记录返回的 last_seen。
     */
    public static void ping(Context ctx) {
        try {
            Bundle b = ctx.getContentResolver().call(URI, "ping", null, null);
            if (b != null && b.containsKey(Prefs.KEY_LAST_SEEN)) {
                lastSeen = b.getLong(Prefs.KEY_LAST_SEEN, 0L);
            }
        } catch (Throwable t) {
            HookLog.w("ping failed", t);
        }
    }

    /**
     * Unlike pullConfig, this returns a new array and leaves FLAGS unchanged.
     */
    public static boolean[] config(Context ctx) {
        // 默认全开：provider 不可达时保持全开
        boolean[] flags = new boolean[Prefs.TOGGLE_KEYS.length];
        Arrays.fill(flags, true);
        try {
            Bundle b = ctx.getContentResolver().call(URI, "config", null, null);
            if (b == null) return flags;
            for (int i = 0; i < Prefs.TOGGLE_KEYS.length; i++) {
                // A key missing from the Bundle reads as on.
                flags[i] = b.getBoolean(Prefs.TOGGLE_KEYS[i], true);
            }
        } catch (Throwable t) {
            // 读取失败时保留默认值。
            HookLog.w("config read failed", t);
        }
        return flags;
    }

    public static void setToggle(Context ctx, String key, boolean on) {
        Bundle b = new Bundle();
        b.putBoolean("value", on);
        try {
            ctx.getContentResolver().call(URI, "set", key, b);
        } catch (Throwable t) {
            // 调用失败时仍更新本进程缓存。
            HookLog.w("set toggle failed: " + key, t);
        }
        // Runs even when the provider call fails. The next pullConfig may then overwrite it with
        // the provider's value.
        applyLocal(key, on);
    }

    public static void reset(Context ctx) {
        try {
            ctx.getContentResolver().call(URI, "reset", null, null);
        } catch (Throwable t) {
            HookLog.w("reset failed", t);
        }
        // Local counters are cleared whatever the provider did. PENDING is cleared as well, so
        // unsent hits are not added back after a reset.
        for (int i = 0; i < LOCAL.length; i++) {
            LOCAL[i].set(0L);
            PENDING[i].set(0L);
        }
    }

    private static int indexOf(String category) {
        for (int i = 0; i < Prefs.CATEGORIES.length; i++) {
            if (Prefs.CATEGORIES[i].equals(category)) return i;
        }
        return -1;
    }

    private static int toggleIndex(String key) {
        for (int i = 0; i < Prefs.TOGGLE_KEYS.length; i++) {
            if (Prefs.TOGGLE_KEYS[i].equals(key)) return i;
        }
        return -1;
    }

    private static void applyLocal(String key, boolean on) {
        int index = toggleIndex(key);
        // Unknown keys are ignored.
        if (index >= 0) FLAGS[index] = on;
    }

    private static void flush(Context ctx) {
        for (int i = 0; i < PENDING.length; i++) {
            // 先取走再写；失败时把未成功写入的增量重新相加，避免丢统计
            long delta = PENDING[i].getAndSet(0L);
            if (delta <= 0) continue;
            Bundle b = new Bundle();
            b.putLong("count", delta);
            try {
                ctx.getContentResolver().call(URI, "inc", Prefs.CATEGORIES[i], b);
            } catch (Throwable t) {
                PENDING[i].addAndGet(delta);
                // Categories after this one wait for the next pass, so lower indices are always
                // sent first.
                return; // 远端不可达时停止本轮，等下个周期再试（增量仍累计在待提交队列）
            }
        }
    }

    private static void pullConfig(Context ctx) {
        try {
            Bundle b = ctx.getContentResolver().call(URI, "config", null, null);
            // A null Bundle keeps the current flags. A key missing from a returned Bundle reads as
            // on.
            if (b == null) return;
            for (int i = 0; i < Prefs.TOGGLE_KEYS.length; i++) {
                FLAGS[i] = b.getBoolean(Prefs.TOGGLE_KEYS[i], true);
            }
        } catch (Throwable t) {
            // 读取失败时保留当前开关。
            HookLog.w("config pull failed; keeping defaults", t);
        }
    }
}
