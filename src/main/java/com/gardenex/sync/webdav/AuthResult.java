/*
 * Possible outcomes of an authentication attempt, stored as the status in SlagridAuthState.
 */
package com.gardenex.sync.webdav;

public enum AuthResult {
	BAD_REQUEST,
	PIN_FORCED,
	OBSOLETE_APPLICATION_VERSION,
	BLOCKED_DEVICE,
	AUTHENTICATION_FAILURE,
	PERMISSION_DENIED,
	MAINTENANCE_MODE,
	OK
	
}
