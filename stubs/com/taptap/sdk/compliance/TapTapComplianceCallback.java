/*
 * Stand-in for TapTap's SDK, whose services cannot be reached from these machines.
 */
package com.taptap.sdk.compliance;

import java.util.Map;

public interface TapTapComplianceCallback {
    void onComplianceResult(int code, Map<String, ?> extras);
}
