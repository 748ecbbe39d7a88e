/*
 * The values form three groups, for load, expansion and save, each with an in-progress state and
 * its outcomes.
 */
package com.mivorio.dev442089.app485010;

/**
 * The state of a playlist manager's last load, expansion or save. The managers store it by name in
 * their preferences and send it by name in their broadcasts, so the names must not change.
 */
public enum ExpandStatus {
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
