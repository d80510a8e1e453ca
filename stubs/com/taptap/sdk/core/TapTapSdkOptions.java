/*
 * Stand-in for TapTap's SDK, whose services cannot be reached from these machines.
 */
package com.taptap.sdk.core;

/** The stand-in keeps no options: nothing it does depends on them. */
public class TapTapSdkOptions {
    public TapTapSdkOptions(String clientId, String clientToken, int region) {}

    public void setScreenOrientation(int screenOrientation) {}

    public void setEnableLog(boolean enableLog) {}
}
