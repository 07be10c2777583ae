/*
 * Sent as name() strings, so renaming a constant changes the extra's value.
 */
package com.evtavia.flashalertoncallsms.call.Utils;

/**
 * What a blink service was started for; its name travels in the feature_type extra.
 */
public enum TestMode {
    CALL,
    NOTIFICATION,
    SMS,
    SMS_TEST,
    TEST
}
