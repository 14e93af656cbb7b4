// Stand-in for the Facebook SDK's Session (no Facebook sign-in here).
package com.facebook;

public class Session {
	/**
	 * Empty here; the Facebook SDK's method closes the session and clears its cached token.
	 */
	public void closeAndClearTokenInformation() {
	}
}
