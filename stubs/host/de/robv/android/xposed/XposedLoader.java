/*
 * Stand-in for the Xposed framework's loading step, run under Robolectric: the package being
 * loaded is installed on the device, then each class named in the module's assets/xposed_init is
 * created and its handleLoadPackage called with the package, its process name and the app's class
 * loader.
 */
package de.robv.android.xposed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class XposedLoader {

    public static void load(Context context, String packageName, String processName)
            throws Throwable {
        PackageInfo installed = new PackageInfo();
        installed.packageName = packageName;
        installed.versionName = "1.0";
        shadowOf(context.getPackageManager()).installPackage(installed);

        ClassLoader loader = context.getClassLoader();
        try (BufferedReader init = new BufferedReader(
                new InputStreamReader(context.getAssets().open("xposed_init")))) {
            for (String line = init.readLine(); line != null; line = init.readLine()) {
                if (line.trim().isEmpty()) continue;
                XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
                param.packageName = packageName;
                param.processName = processName;
                param.classLoader = loader;
                ((IXposedHookLoadPackage) Class.forName(line.trim(), true, loader)
                        .getDeclaredConstructor().newInstance()).handleLoadPackage(param);
            }
        }
    }

    private XposedLoader() {
    }
}
