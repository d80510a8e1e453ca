/*
 * Stand-in for TapTap's SDK, whose services cannot be reached from these machines.
 */
package com.taptap.sdk.compliance.option;

/** The stand-in keeps no options: its check does not depend on them. */
public class TapTapComplianceOptions {
    public TapTapComplianceOptions(boolean first, boolean second) {}
}
