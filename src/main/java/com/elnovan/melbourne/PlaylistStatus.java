/*
 * Statuses travel by constant name: Radio177046 parses a broadcast status with valueOf and
 * compares a stored one with EXPANDED or SAVED, so renaming a constant breaks both.
 */
package com.elnovan.melbourne;

/**
 * The state of a playlist manager's load, expand or save, kept in its shared preferences under
 * "STATUS" and sent with its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
