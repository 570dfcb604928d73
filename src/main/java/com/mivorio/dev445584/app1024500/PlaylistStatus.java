package com.mivorio.dev445584.app1024500;

/**
 * Where a PlaylistManager stands with its playlist. The managers store it by name() in their
 * preferences and read it back with valueOf, so the names are fixed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
