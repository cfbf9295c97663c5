/*
 * Turns a principal's token into a Spring Authentication. The JWT service decodes the token into
 * user details, and those details are wrapped with the principal in an AuthenticationDetails. Any
 * exception from decoding is logged and rethrown as an AccessDeniedException, so callers see one
 * exception type for every unreadable token.
 */
package com.lorlanor.security.authentication.token.service;

import com.lorlanor.security.authentication.feed.AuthenticationDetails;
import com.lorlanor.security.authentication.feed.Principal;
import com.lorlanor.security.authentication.token.feed.UserTokenDetails;
import com.lorlanor.security.jwt.service.JWTService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Configurable
@Service
public class TokenAuthenticationService {


	private static final Logger LOGGER = LoggerFactory.getLogger( TokenAuthenticationService.class );

	@Autowired
	private JWTService jwtService;

	public Authentication getAuthentication( Principal principal ) {

		UserTokenDetails userTokenDetails = getUserTokenDetails( principal.getToken() );
		return new AuthenticationDetails( userTokenDetails, principal );
	}

	private UserTokenDetails getUserTokenDetails( String token ) {

		try {
			return jwtService.getUserTokenDetailsFromAccessToken( token );
		} catch (Exception e) {
			LOGGER.warn( "Invalid_Token_Notification [{}]", e.getLocalizedMessage() );
			// The message is a code rather than text, and the original exception is not passed on
			// as the cause, so its detail survives only in the warning log.
			throw new AccessDeniedException( "GL011" );
		}
	}


}
