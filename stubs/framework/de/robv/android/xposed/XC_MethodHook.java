/*
 * Stand-in for the Xposed framework's XC_MethodHook: the callbacks around a hooked method. A
 * before-callback that sets a result skips the original method and the remaining before-callbacks;
 * args may be rewritten before the original runs; an after-callback sees and may replace the
 * result.
 */
package de.robv.android.xposed;

public abstract class XC_MethodHook {

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    /** One call of a hooked method. */
    public static final class MethodHookParam {
        public Object thisObject;
        public Object[] args;
        private Object result;
        boolean returnEarly;

        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
            this.returnEarly = true;
        }

        void setOriginalResult(Object result) {
            this.result = result;
        }
    }
}
