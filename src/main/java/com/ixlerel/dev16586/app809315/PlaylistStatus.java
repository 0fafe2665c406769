package com.ixlerel.dev16586.app809315;

/** Where a playlist manager is with its playlist; kept by name in the manager's preferences. */
public enum PlaylistStatus {
    /**
     * Kept by name, so renaming or removing a constant strands the stored values.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
