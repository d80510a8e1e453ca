/*
 * Stand-in for TapTap's SDK, whose services cannot be reached from these machines.
 */
package com.taptap.sdk.core;

import android.content.Context;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;

import java.util.ArrayList;
import java.util.List;

public final class TapTapSdk {
    /** A test sets a code other than 0 to make init fail with it and failMessage. */
    public static int failCode = 0;
    public static String failMessage = "";

    private static final List<TapInitCallback> callbacks = new ArrayList<>();

    private TapTapSdk() {}

    public static void addInitCallback(TapInitCallback callback) {
        callbacks.add(callback);
    }

    /** Answers each kept callback once, then lets it go. */
    public static void init(Context context, TapTapSdkOptions options,
                            TapTapComplianceOptions compliance) {
        List<TapInitCallback> waiting = new ArrayList<>(callbacks);
        callbacks.clear();
        for (TapInitCallback callback : waiting) {
            if (failCode == 0) callback.onInitSuccess();
            else callback.onInitFail(failCode, failMessage);
        }
    }
}
