// Stand-in for the Facebook SDK 3.x SessionLoginBehavior (local sign-in service); only the members the app calls.
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
