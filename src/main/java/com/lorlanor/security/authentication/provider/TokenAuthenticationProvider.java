/*
 * Hands Spring Security's pre-authenticated tokens to TokenAuthenticationService, which checks the
 * bearer token inside and returns the resulting Authentication.
 */
package com.lorlanor.security.authentication.provider;

import com.lorlanor.security.authentication.feed.Principal;
import com.lorlanor.security.authentication.token.service.TokenAuthenticationService;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

/**
 * Authenticates the PreAuthenticatedAuthenticationToken that AuthenticationFilter builds around
 * the bearer token, through TokenAuthenticationService.
 */
public class TokenAuthenticationProvider implements AuthenticationProvider {

	private final TokenAuthenticationService tokenAuthenticationService;

	public TokenAuthenticationProvider( TokenAuthenticationService tokenAuthenticationService ) {
		this.tokenAuthenticationService = tokenAuthenticationService;
	}

	@Override
	public Authentication authenticate( Authentication authentication ) {
		// The principal must be a Principal, or the cast throws ClassCastException. Expired or
		// foreign-signed tokens make getAuthentication throw AccessDeniedException with message
		// GL011, which passes through unchanged.
		return tokenAuthenticationService.getAuthentication( (Principal) authentication.getPrincipal() );
	}

	@Override
	public boolean supports( Class<?> authentication ) {
		// ProviderManager routes only PreAuthenticatedAuthenticationToken and its subclasses here;
		// other token types go to other providers.
		return PreAuthenticatedAuthenticationToken.class.isAssignableFrom( authentication );
	}
}
