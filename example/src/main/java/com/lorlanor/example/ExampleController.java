/*
 * Exposes two endpoints. issue builds an access and refresh token pair for posted user details,
 * and me echoes what LoggedInUserService reads from the caller's token. An access token from
 * issue, sent as a bearer header, is what lets me answer. issue also registers any client id in
 * the apiToken cache, because requests whose token carries an unregistered client id are refused.
 */
package com.lorlanor.example;

import com.lorlanor.security.authentication.token.feed.UserTokenDetails;
import com.lorlanor.security.jwt.service.JWTService;
import com.lorlanor.security.loggedin.service.LoggedInUserService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExampleController {

	@Autowired
	private JWTService jwtService;

	@Autowired
	private LoggedInUserService loggedInUserService;

	@Autowired
	private CacheManager cacheManager;

	/**
	 * The issuing side, on a URL that SecurityConfig skips by default. A client id is marked valid
	 * in the apiToken cache, as the issuing service does for API clients.
	 */
	@PostMapping( "/v1/tokens/backend" )
	public Map<String, String> issue( @RequestBody UserTokenDetails userTokenDetails ) {
		// One random session id goes into both tokens, so the session id read from the refresh
		// token names the same session as the access token.
		String sessionId = UUID.randomUUID().toString();
		if ( userTokenDetails.getClientId() != null ) {
			// The registration must happen before the token is used: a request whose token carries
			// a client id the cache lacks is answered 401 with GL011.
			cacheManager.getCache( "apiToken" ).put( userTokenDetails.getClientId(), true );
		}
		Map<String, String> tokens = new LinkedHashMap<>();
		// An expiry of 0 gives a token that lasts five years (157680000 seconds), as
		// JWTServiceTest checks.
		tokens.put( "accessToken", jwtService.generateAccessToken( userTokenDetails, 0, sessionId ) );
		tokens.put( "refreshToken", jwtService.generateRefreshToken( userTokenDetails.getUserId(), sessionId ) );
		return tokens;
	}

	@GetMapping( "/v1/users/me" )
	@PreAuthorize( "hasAuthority('USER_READ')" )
	public Map<String, Object> me() {
		Map<String, Object> me = new LinkedHashMap<>();
		me.put( "userId", loggedInUserService.getUserId() );
		me.put( "username", loggedInUserService.getUsername() );
		me.put( "name", loggedInUserService.getName() );
		me.put( "customerId", loggedInUserService.getCustomerId() );
		me.put( "countryId", loggedInUserService.getCountryId() );
		me.put( "companyId", loggedInUserService.getCompanyId() );
		me.put( "groups", loggedInUserService.getGroups() );
		me.put( "preferences", loggedInUserService.getPreferences() );
		me.put( "authorities", loggedInUserService.getAuthorities() );
		me.put( "clientId", loggedInUserService.getClientId() );
		// performerId and performerName equal the user's own id and name unless impersonation
		// headers or token claims name someone else.
		me.put( "performerId", loggedInUserService.getPerformerId() );
		me.put( "performerName", loggedInUserService.getPerformerName() );
		return me;
	}
}
