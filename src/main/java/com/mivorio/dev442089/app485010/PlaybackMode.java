/*
 * An enum with a single value; a constant added before STREAM would change the ordinals sent as
 * extras.
 */
package com.mivorio.dev442089.app485010;

/**
 * How the player gets its audio. Its ordinal travels as the PLAYER_TYPE extra (0 = STREAM).
 */
public enum PlaybackMode {
    STREAM
}
