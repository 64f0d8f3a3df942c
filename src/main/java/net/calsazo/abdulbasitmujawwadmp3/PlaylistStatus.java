/*
 * Stages of loading, expanding and saving, each ending in success, failure or cancellation.
 */
package net.calsazo.abdulbasitmujawwadmp3;

/** Status of a playlist manager, kept by name in its preferences. */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
