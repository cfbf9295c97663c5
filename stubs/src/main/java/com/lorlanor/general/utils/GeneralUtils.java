// Stand-in for the maker's general utilities (com.lorlanor.general), which no registry serves:
// only the request helpers this library calls.
package com.lorlanor.general.utils;

import javax.servlet.http.HttpServletRequest;

public class GeneralUtils {

	public static String getUserAgent( HttpServletRequest request ) {
		return request.getHeader( "User-Agent" );
	}

	/**
	 * The first address of X-Forwarded-For, else the remote address.
	 */
	public static String getSourceIp( HttpServletRequest request ) {
		String forwardedFor = request.getHeader( "X-Forwarded-For" );
		if ( forwardedFor == null || forwardedFor.isEmpty() ) {
			return request.getRemoteAddr();
		}
		return forwardedFor.split( "," )[0].trim();
	}
}
