/*
 * Stand-in for TapTap's SDK, whose services cannot be reached from these machines.
 */
package com.taptap.sdk.compliance;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TapTapCompliance {
    /** What startup answers; 500 means the player passed. A test may set these. */
    public static int resultCode = 500;
    public static Map<String, ?> resultExtras = null;
    /** When a test sets this, startup throws it. */
    public static RuntimeException startupError = null;
    public static int remainingSeconds = 3600;
    /** The OpenID that startup checked in, or null while no player is checked in. */
    public static String checkedIn = null;

    private static final List<TapTapComplianceCallback> callbacks = new ArrayList<>();

    private TapTapCompliance() {}

    public static void registerComplianceCallback(TapTapComplianceCallback callback) {
        callbacks.add(callback);
    }

    public static void unregisterComplianceCallback(TapTapComplianceCallback callback) {
        callbacks.remove(callback);
    }

    public static void startup(Activity activity, String openId) {
        if (startupError != null) throw startupError;
        checkedIn = resultCode == 500 ? openId : null;
        for (TapTapComplianceCallback callback : new ArrayList<>(callbacks)) {
            callback.onComplianceResult(resultCode, resultExtras);
        }
    }

    public static int getRemainingTime() {
        if (checkedIn == null) throw new IllegalStateException("no player checked in");
        return remainingSeconds;
    }
}
