/*
 * Stand-in for the Xposed framework's IXposedHookLoadPackage: the interface of a module's entry
 * class, named in its assets/xposed_init, which the framework calls for each loaded package.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam param) throws Throwable;
}
