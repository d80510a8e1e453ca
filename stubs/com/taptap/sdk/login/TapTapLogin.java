/*
 * Stand-in for TapTap's SDK, whose services cannot be reached from these machines.
 */
package com.taptap.sdk.login;

import android.app.Activity;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.util.UUID;

public final class TapTapLogin {
    /** A test may set these to make the next login fail, be cancelled or give no OpenID. */
    public static TapTapException failure = null;
    public static boolean cancel = false;
    public static boolean withoutOpenId = false;
    /** The scopes that the last login asked for. */
    public static String[] lastScopes = null;

    private static TapTapAccount current = null;

    private TapTapLogin() {}

    public static void loginWithScopes(Activity activity, String[] scopes,
                                       TapTapCallback<TapTapAccount> callback) {
        lastScopes = scopes;
        if (cancel) {
            callback.onCancel();
        } else if (failure != null) {
            callback.onFail(failure);
        } else {
            current = new TapTapAccount(withoutOpenId ? null : UUID.randomUUID().toString());
            callback.onSuccess(current);
        }
    }

    public static TapTapAccount getCurrentTapAccount() {
        return current;
    }

    public static void logout() {
        current = null;
    }
}
