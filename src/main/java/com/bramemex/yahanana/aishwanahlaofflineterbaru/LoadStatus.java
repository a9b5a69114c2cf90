/*
 * Values come in groups, one per phase (loading, expanding and saving): first the phase under way,
 * then the ways it can end.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

/**
 * What PlaylistManager is doing, or how its last piece of work ended.
 */
public enum LoadStatus {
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
