// Stand-in for the Adjust SDK's log levels (com.adjust.sdk.LogLevel); see Adjust.
package com.adjust.sdk;

/**
 * Adjust's SDK has more levels than these two.
 */
public enum LogLevel {
    VERBOSE, SUPRESS
}
