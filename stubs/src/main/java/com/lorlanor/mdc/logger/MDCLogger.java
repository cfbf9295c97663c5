// Stand-in for the maker's MDC logging library (com.lorlanor.mdc), which no registry serves:
// puts the logged-in user into SLF4J's MDC and reads the request's reference id from it.
package com.lorlanor.mdc.logger;

import java.util.UUID;

import org.slf4j.MDC;

public class MDCLogger {
	private static final String LOGGED_IN_USER_INFO = "loggedInUserInfo";
	private static final String REFERENCE_ID = "referenceId";

	public static void setLoggedInUserInfo( String loggedInUserInfo ) {
		MDC.put( LOGGED_IN_USER_INFO, loggedInUserInfo );
	}

	/**
	 * The current request's reference id, or a new one where the MDC holds none.
	 */
	public static String getReferenceId() {
		String referenceId = MDC.get( REFERENCE_ID );
		return referenceId == null ? UUID.randomUUID().toString() : referenceId;
	}
}
