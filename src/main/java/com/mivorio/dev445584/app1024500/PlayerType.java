package com.mivorio.dev445584.app1024500;

/**
 * The player the audio screens ask AudioService for; the PLAYER_TYPE extra carries its ordinal.
 * STREAM plays bundled files, downloads and streams alike.
 */
public enum PlayerType {
    STREAM
}
