package com.mivorio.dev640835.app635264;

/**
 * The step a playlist manager is in, or how its last step ended. Stored by name under the
 * manager's STATUS preference and sent in its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
