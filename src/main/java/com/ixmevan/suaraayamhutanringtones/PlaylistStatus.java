package com.ixmevan.suaraayamhutanringtones;

/**
 * State of a playlist manager request. Stored by name in the manager's preferences and sent with
 * its broadcasts.
 */
public enum PlaylistStatus
{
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
