/*
 * Lists the load, expand and save stages of a playlist manager, each with its outcomes: done,
 * error or cancelled.
 */
package com.Vellenia.nokiaringthone.jamandulu;

/**
 * Where a playlist manager stands; stored by name, so the names stay as they are.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
