package com.unicom.dcLoader;

import android.content.Context;

/** Test helper in the place of the optional Unicom pay SDK that SDKCore.registerEnvironment looks for: it records its init. */
public class Utils {
    public static Context initialized;

    public interface UnipayPayResultListener {
    }

    /**
     * Each call makes a new instance; only the static field keeps state.
     */
    public static Utils getInstances() {
        return new Utils();
    }

    public void initSDK(Context context, UnipayPayResultListener listener) {
        // Recorded so tests can check that application start initialised it.
        initialized = context;
    }
}
