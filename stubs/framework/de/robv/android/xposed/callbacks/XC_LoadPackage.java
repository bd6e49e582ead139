/*
 * Stand-in for the Xposed framework's XC_LoadPackage: only the parameter that the framework hands
 * to handleLoadPackage, with the members that the module reads.
 */
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {

    /** The package being loaded, its process and the app's class loader. */
    public static final class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
    }
}
