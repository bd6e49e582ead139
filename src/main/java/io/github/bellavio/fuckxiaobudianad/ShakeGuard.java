/*
 * Hooks every SensorManager.registerListener overload. A listener for a motion sensor is refused,
 * so the call returns false: with the all-sensors switch on, every such listener ("sensor" hit);
 * otherwise, with the shake switch on, one whose class is an ad class or that an ad SDK registers
 * ("shake" hit). Other listeners register as usual.
 */
package io.github.bellavio.fuckxiaobudianad;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

/** 拦截摇一摇等运动传感器监听。 */
public final class ShakeGuard {

    public static void install() {
        XposedBridge.hookAllMethods(SensorManager.class, "registerListener", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // Only the overloads that name a Sensor after the listener are judged.
                if (param.args.length < 2 || !(param.args[1] instanceof Sensor)
                        || !motion((Sensor) param.args[1])) return;
                Object listener = param.args[0];
                String name = listener == null ? null : listener.getClass().getName();
                String category;
                if (RemoteSettings.sensorAll()) {
                    category = "sensor";
                } else if (RemoteSettings.shake()
                        && (AdPolicy.adViewClass(name) || AdPolicy.sdkCaller())) {
                    category = "shake";
                } else {
                    return;
                }
                RemoteSettings.hit(category);
                HookLog.i("blocked " + category + " listener: " + name);
                param.setResult(false);
            }
        });
        HookLog.i("ShakeGuard installed");
    }

    private static boolean motion(Sensor sensor) {
        int type = sensor.getType();
        return type == Sensor.TYPE_ACCELEROMETER || type == Sensor.TYPE_LINEAR_ACCELERATION
                || type == Sensor.TYPE_GRAVITY || type == Sensor.TYPE_GYROSCOPE;
    }

    private ShakeGuard() {
    }
}
