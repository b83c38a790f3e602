package com.syvatec.laguindiajos;

/**
 * The state of Audio279953_PlaylistManager's last job, kept in its preferences by name.
 */
public enum PlaylistStatus {
	/**
	 * Saved by name, so a renamed constant no longer matches a stored value.
	 */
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
