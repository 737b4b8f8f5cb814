package net.mivorio.dev260045.app515452;

/**
 * Where a station's playlist manager is with its playlist; kept in its preferences so screens can
 * read it without binding.
 */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * Loading, expanding and saving each have an in-progress state, a success state, an error
     * state and (except saving) a cancelled state.
     */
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
