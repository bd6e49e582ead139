package com.kwad.sdk;

/** Test helper: runs code from inside an ad SDK's package, so that the SDK is on the stack. */
public final class AdCaller {

    public static void run(Runnable code) {
        code.run();
    }

    private AdCaller() {
    }
}
