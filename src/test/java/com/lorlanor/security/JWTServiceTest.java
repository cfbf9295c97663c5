/*
 * Checks JWTService's round trips: user details written into an access token are read back,
 * authorities are stored shortened and read back spelled out, and refresh tokens give back user
 * and session. It also checks that an expiry of 0 lasts five years, while
 * TokenAuthenticationService refuses expired or foreign-signed tokens with GL011. Raw claims are
 * read through a parser keyed with the configured secret, independent of JWTService.
 */
package com.lorlanor.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorlanor.security.authentication.feed.Principal;
import com.lorlanor.security.authentication.token.feed.UserTokenDetails;
import com.lorlanor.security.authentication.token.service.TokenAuthenticationService;
import com.lorlanor.security.jwt.service.JWTService;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * Only the two services are loaded, with no web layer; the properties file supplies the signing
 * secret both services and this test read.
 */
@SpringJUnitConfig( { JWTService.class, TokenAuthenticationService.class } )
@TestPropertySource( "/application.properties" )
class JWTServiceTest {

	@Autowired
	private JWTService jwtService;

	@Autowired
	private TokenAuthenticationService tokenAuthenticationService;

	// The same key JWTService signs with, so claims can parse its tokens directly.
	@Value( "${jwt.token.secret.key}" )
	private String secretKey;

	private static UserTokenDetails user( String... authorities ) {
		UserTokenDetails user = new UserTokenDetails();
		user.setUserId( "7" );
		user.setUserName( "ann" );
		user.setAuthorities( List.of( authorities ) );
		return user;
	}

	@Test
	void accessTokenGivesBackEveryClaimWithItsType() {
		UserTokenDetails user = user( "USER_1" );
		user.setName( "Ann Lee" );
		user.setFirstName( "Ann" );
		user.setLastName( "Lee" );
		user.setUserType( "CUSTOMER" );
		user.setRoleId( "r5" );
		user.setCustomerId( 42 );
		user.setCountryId( (byte) 3 );
		user.setCompanyId( (short) 900 );
		user.setGroups( List.of( "g1", "g2" ) );
		user.setPreferences( Map.of( "lang", "en" ) );
		user.setModules( List.of( "LIVE" ) );
		user.setImpersonatedBy( "2" );
		user.setImpersonatedByName( "Support" );
		user.setClientId( "client-1" );
		user.setAccountKey( "ak" );

		// The expiry of 60 keeps the token valid while it is parsed back; the session id plays no
		// part in these claims.
		UserTokenDetails back = jwtService.getUserTokenDetailsFromAccessToken( jwtService.generateAccessToken( user, 60, "s1" ) );
		assertEquals( "Ann Lee", back.getName() );
		assertEquals( "Ann", back.getFirstName() );
		assertEquals( "Lee", back.getLastName() );
		assertEquals( "7", back.getUserId() );
		assertEquals( "ann", back.getUserName() );
		assertEquals( "CUSTOMER", back.getUserType() );
		assertEquals( "r5", back.getRoleId() );
		assertEquals( Integer.valueOf( 42 ), back.getCustomerId() );
		assertEquals( Byte.valueOf( (byte) 3 ), back.getCountryId() );
		assertEquals( Short.valueOf( (short) 900 ), back.getCompanyId() );
		assertEquals( List.of( "g1", "g2" ), back.getGroups() );
		assertEquals( Map.of( "lang", "en" ), back.getPreferences() );
		assertEquals( List.of( "LIVE" ), back.getModules() );
		assertEquals( "2", back.getImpersonatedBy() );
		assertEquals( "Support", back.getImpersonatedByName() );
		assertEquals( "client-1", back.getClientId() );
		assertEquals( "ak", back.getAccountKey() );
	}

	@Test
	void authoritiesAreShortenedAndComeBackSpelledOut() {
		String newFormat = jwtService.generateAccessToken( user( "USER_12", "LIVE_4" ), 60, "s1" );
		// The raw claim "a" shows the stored form: USER_12 becomes UR_12 and LIVE_4 becomes LI_4.
		assertEquals( List.of( "UR_12", "LI_4" ), claims( newFormat ).get( "a", List.class ) );
		// Reading expands each numeric suffix into spelled-out authorities with the full prefix,
		// so two stored entries give three authorities.
		assertEquals( List.of( "USER_READ", "USER_WRITE", "LIVE_DELETE" ),
				jwtService.getUserTokenDetailsFromAccessToken( newFormat ).getAuthorities() );

		String oldFormat = jwtService.generateAccessToken( user( "USER_r", "LIVE_w", "ROLE_u", "TRIPS_d", "ADMIN_X" ), 60, "s1" );
		// Letter suffixes expand to words while the prefix stays short (USER_r gives UR_READ), and
		// an unknown letter such as X is kept as is (AD_X).
		assertEquals( List.of( "UR_READ", "LI_WRITE", "RL_UPDATE", "TR_DELETE", "AD_X" ),
				jwtService.getUserTokenDetailsFromAccessToken( oldFormat ).getAuthorities() );
	}

	@Test
	void zeroExpiryLastsFiveYearsWhileExpiredAndForeignTokensAreRefused() {
		Claims claims = claims( jwtService.generateAccessToken( user( "USER_1" ), 0, "s1" ) );
		// 157680000 seconds is 5 × 365 × 86400; the millisecond difference is divided by 1000, and
		// no leap day is counted.
		assertEquals( 157680000L, ( claims.getExpiration().getTime() - claims.getIssuedAt().getTime() ) / 1000 );

		// A negative expiry yields a token that is already expired when issued.
		String expired = jwtService.generateAccessToken( user( "USER_1" ), -60, "s1" );
		// Shaped like a real token (audience, u and a claims) but signed with another key, so only
		// the signature makes it foreign.
		String foreign = Jwts.builder().setAudience( "ann" ).claim( "u", "7" ).claim( "a", List.of( "UR_1" ) )
				.signWith( SignatureAlgorithm.HS256, "b3RoZXIta2V5LW9mLWFub3RoZXItaXNzdWVyLXdpdGgtMzItYnl0ZXM=" ).compact();
		// Both cases give the same message, GL011, so a caller cannot tell an expired token from a
		// foreign one.
		for ( String token : new String[] { expired, foreign } ) {
			AccessDeniedException refused = assertThrows( AccessDeniedException.class,
					() -> tokenAuthenticationService.getAuthentication( new Principal( token, null, null ) ) );
			assertEquals( "GL011", refused.getMessage() );
		}
	}

	@Test
	void refreshTokenGivesBackUserAndSession() {
		String refreshToken = jwtService.generateRefreshToken( "7", "session-9" );
		assertEquals( "7", jwtService.getUserIdFromRefreshToken( refreshToken ) );
		assertEquals( "session-9", jwtService.getSessionIdFromRefreshToken( refreshToken ) );
	}

	// jjwt's parseClaimsJws also throws for expired tokens, which is why this helper only reads
	// tokens issued with a positive or zero expiry.
	private Claims claims( String token ) {
		return Jwts.parser().setSigningKey( secretKey ).parseClaimsJws( token ).getBody();
	}
}
