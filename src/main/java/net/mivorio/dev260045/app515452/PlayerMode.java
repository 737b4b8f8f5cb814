package net.mivorio.dev260045.app515452;

/** How the player takes remote tracks: streamed as they play. */
public enum PlayerMode {
    STREAM
}
