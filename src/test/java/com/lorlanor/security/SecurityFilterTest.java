/*
 * Drives requests through the full filter chain with MockMvc against TestServiceApplication's
 * controller. Every call carries a freshly issued bearer token unless a test builds the request
 * itself. It covers the status and error code answered for missing, malformed, unknown-client and
 * under-authorized requests, skipped URLs, impersonation and committed responses. RabbitTemplate
 * is mocked to verify or break the publishing of API client requests, and LogNotifier is spied to
 * confirm failures are reported.
 */
package com.lorlanor.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.lorlanor.log.notifier.LogNotifier;
import com.lorlanor.security.api.feed.ApiDetails;
import com.lorlanor.security.authentication.token.feed.UserTokenDetails;
import com.lorlanor.security.jwt.service.JWTService;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.amqp.AmqpConnectException;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.cache.CacheManager;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Boots the whole test service so the real security filters and cache run in front of the
 * controller.
 */
@SpringBootTest( classes = TestServiceApplication.class )
@AutoConfigureMockMvc
class SecurityFilterTest {

	@Autowired
	private MockMvc mockMvc;

	@Autowired
	private JWTService jwtService;

	@Autowired
	private CacheManager cacheManager;

	/**
	 * No broker is needed; the mock records convertAndSend calls and can be told to throw.
	 */
	@MockBean
	private RabbitTemplate rabbitTemplate;

	/**
	 * A spy keeps the real logging while letting the test verify the send call.
	 */
	@SpyBean
	private LogNotifier logNotifier;

	private static UserTokenDetails user( String clientId ) {
		UserTokenDetails user = new UserTokenDetails();
		user.setUserId( "7" );
		user.setUserName( "ann" );
		user.setName( "Ann Lee" );
		user.setCustomerId( 42 );
		user.setAuthorities( List.of( "USER_1" ) );
		user.setClientId( clientId );
		return user;
	}

	/**
	 * Each token uses expiry 0 (five years) and session s1; the extra headers come as name, value
	 * pairs, and an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private ResultActions call( String url, UserTokenDetails user, String... headers ) throws Exception {
		var request = get( url ).header( "Authorization", "Bearer " + jwtService.generateAccessToken( user, 0, "s1" ) );
		for ( int i = 0; i < headers.length; i += 2 ) {
			request.header( headers[i], headers[i + 1] );
		}
		return mockMvc.perform( request );
	}

	@Test
	void tokenReachesTheControllerAsItsUser() throws Exception {
		// Without impersonation, the performer id and name equal the user's own.
		call( "/v1/me", user( null ) ).andExpect( status().isOk() )
				.andExpect( jsonPath( "$.userId" ).value( "7" ) )
				.andExpect( jsonPath( "$.name" ).value( "Ann Lee" ) )
				.andExpect( jsonPath( "$.performerId" ).value( "7" ) )
				.andExpect( jsonPath( "$.performerName" ).value( "Ann Lee" ) );
		// A token without a client id is not published.
		verifyNoInteractions( rabbitTemplate );

		// Both an empty list and null authorities still reach the controller; the raw array gives
		// an unchecked conversion warning only.
		for ( List<String> none : new List[] { List.of(), null } ) {
			UserTokenDetails withoutAuthorities = user( null );
			withoutAuthorities.setAuthorities( none );
			call( "/v1/me", withoutAuthorities ).andExpect( status().isOk() ).andExpect( jsonPath( "$.userId" ).value( "7" ) );
		}
	}

	@Test
	void failureAfterTheBodyIsCommittedLeavesTheBodyAsWritten() throws Exception {
		// The endpoint flushes "partial" and then throws, so the 200 status and body already sent
		// stay as written and no error body replaces them.
		call( "/v1/partial", user( null ) ).andExpect( status().isOk() ).andExpect( content().string( "partial" ) );
	}

	@Test
	void missingHeaderAnswers400WithGL010() throws Exception {
		// A request with no Authorization header at all is answered 400 with GL010, not 401.
		mockMvc.perform( get( "/v1/me" ) ).andExpect( status().isBadRequest() )
				.andExpect( jsonPath( "$.errorCode" ).value( "GL010" ) )
				.andExpect( jsonPath( "$.status" ).value( 400 ) )
				.andExpect( jsonPath( "$.message" ).value( "The Authorization header is missing." ) );
	}

	@Test
	void notBearerOrUnparseableTokenAnswers401WithGL011() throws Exception {
		// A non-Bearer scheme and a Bearer value that cannot be parsed both give 401 with GL011.
		for ( String header : new String[] { "Basic YW5uOnNlY3JldA==", "Bearer not.a.token" } ) {
			mockMvc.perform( get( "/v1/me" ).header( "Authorization", header ) ).andExpect( status().isUnauthorized() )
					.andExpect( jsonPath( "$.errorCode" ).value( "GL011" ) )
					.andExpect( jsonPath( "$.error" ).value( "UNAUTHORIZED" ) );
		}
	}

	@Test
	void validApiClientRequestIsPublished() throws Exception {
		// The application context, and so this cache, is shared between tests, which is why each
		// test uses its own client id.
		cacheManager.getCache( "apiToken" ).put( "client-1", true );
		call( "/v1/me", user( "client-1" ) ).andExpect( status().isOk() );

		ArgumentCaptor<Object> published = ArgumentCaptor.forClass( Object.class );
		// The two-argument convertAndSend sends to the template's default exchange with this
		// routing key.
		verify( rabbitTemplate ).convertAndSend( eq( "all_api_analytic-rk" ), published.capture() );
		ApiDetails apiDetails = (ApiDetails) published.getValue();
		assertEquals( 200, apiDetails.getStatus() );
		assertEquals( "/v1/me", apiDetails.getUrl() );
		assertEquals( "client-1", apiDetails.getClientId() );
	}

	@Test
	void clientIdAbsentFromCacheAnswers401AndPublishesNothing() throws Exception {
		call( "/v1/me", user( "client-unknown" ) ).andExpect( status().isUnauthorized() )
				.andExpect( jsonPath( "$.errorCode" ).value( "GL011" ) );
		verifyNoInteractions( rabbitTemplate );
	}

	@Test
	void failedPublishIsNotifiedAndTheRequestStillAnswers() throws Exception {
		// Any publish now throws, whatever the routing key or payload.
		cacheManager.getCache( "apiToken" ).put( "client-2", true );
		AmqpConnectException failure = new AmqpConnectException( new RuntimeException( "no broker" ) );
		doThrow( failure ).when( rabbitTemplate ).convertAndSend( anyString(), any( Object.class ) );

		call( "/v1/me", user( "client-2" ) ).andExpect( status().isOk() );
		// The request still answers 200, and the notifier receives the very exception that was
		// thrown.
		verify( logNotifier ).send( "API Activity RMQ publish", failure );
	}

	@Test
	void skippedUrlsAnswerWithoutAuthorization() throws Exception {
		// Both skipped paths answer without any Authorization header.
		mockMvc.perform( get( "/v1/users/backend/ping" ) ).andExpect( status().isOk() ).andExpect( content().string( "pong" ) );
		mockMvc.perform( get( "/v1/open/ping" ) ).andExpect( status().isOk() ).andExpect( content().string( "pong" ) );
	}

	@Test
	void tokenWithoutTheAuthorityAnswers403() throws Exception {
		// USER_1 does not expand to ADMIN_READ, so the authenticated request gets 403 rather than
		// 401.
		call( "/v1/admin", user( null ) ).andExpect( status().isForbidden() );
	}

	@Test
	void impersonationHeadersThenTokenClaimsNameThePerformer() throws Exception {
		// impersonatorId and impersonatorName headers name the performer and also fill
		// impersonatedBy and impersonatedByName.
		call( "/v1/me", user( null ), "impersonatorId", "1", "impersonatorName", "Admin" )
				.andExpect( jsonPath( "$.performerId" ).value( "1" ) )
				.andExpect( jsonPath( "$.performerName" ).value( "Admin" ) )
				.andExpect( jsonPath( "$.impersonatedBy" ).value( "1" ) )
				.andExpect( jsonPath( "$.impersonatedByName" ).value( "Admin" ) );

		// Without headers, the token's impersonation claims name the performer instead.
		UserTokenDetails impersonated = user( null );
		impersonated.setImpersonatedBy( "2" );
		impersonated.setImpersonatedByName( "Support" );
		call( "/v1/me", impersonated )
				.andExpect( jsonPath( "$.performerId" ).value( "2" ) )
				.andExpect( jsonPath( "$.performerName" ).value( "Support" ) );
	}
}
