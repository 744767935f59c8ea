/*
 * Lists the states of a manager's last load, expand or save, grouped by operation, with UNKNOWN
 * first.
 */
package com.mivorio.dev353832.app746232;

/**
 * Where a PlaylistManager's last LOAD, EXPAND or SAVE stands. The managers store it by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
