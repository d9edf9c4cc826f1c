/*
 * A plain enum with no behaviour; inserting a constant shifts the ordinals of the ones after it.
 */
package com.mivorio.dev706301.app778554;

/**
 * Where a playlist manager stands with its playlist: loading, expanding or saving, and how that ended.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, CANCELLED_LOADING, ERROR_LOADING, STALE, FRESH, NOT_FOUND,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
