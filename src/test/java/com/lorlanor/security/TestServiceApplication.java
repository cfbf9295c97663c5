/*
 * A minimal service that uses the library as a consumer would. It imports SecurityConfig and
 * JWTService and adds its own controller, whose endpoints SecurityFilterTest calls. These
 * endpoints expose the logged-in user and performer, require an authority the test user lacks,
 * fail after committing a body, or sit on URLs reached without a token.
 */
package com.lorlanor.security;

import com.lorlanor.security.config.SecurityConfig;
import com.lorlanor.security.jwt.service.JWTService;
import com.lorlanor.security.loggedin.service.LoggedInUserService;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Import;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A service as it uses the library: it imports SecurityConfig and JWTService, with a controller of its own.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EnableCaching
@Import( { SecurityConfig.class, JWTService.class, TestServiceApplication.TestController.class } )
public class TestServiceApplication {

	// Listed in @Import explicitly, since this configuration does no component scanning.
	@RestController
	public static class TestController {

		@Autowired
		private LoggedInUserService loggedInUserService;

		/**
		 * Reports the performer and impersonation fields so that tests can see whether headers or
		 * token claims named the performer.
		 */
		@GetMapping( "/v1/me" )
		public Map<String, Object> me() {
			Map<String, Object> me = new LinkedHashMap<>();
			me.put( "userId", loggedInUserService.getUserId() );
			me.put( "name", loggedInUserService.getName() );
			me.put( "performerId", loggedInUserService.getPerformerId() );
			me.put( "performerName", loggedInUserService.getPerformerName() );
			me.put( "impersonatedBy", loggedInUserService.getImpersonatedBy() );
			me.put( "impersonatedByName", loggedInUserService.getImpersonatedByName() );
			return me;
		}

		/**
		 * Used to get 403: the test tokens' authorities never expand to ADMIN_READ.
		 */
		@GetMapping( "/v1/admin" )
		@PreAuthorize( "hasAuthority('ADMIN_READ')" )
		public String admin() {
			return "admin";
		}

		@GetMapping( "/v1/partial" )
		public void partial( HttpServletResponse response ) throws IOException {
			response.getWriter().print( "partial" );
			// flushBuffer commits the response, so the exception that follows cannot change the
			// status or body already sent.
			response.flushBuffer();
			throw new IllegalStateException( "failed after the body was committed" );
		}

		/**
		 * One handler serves both paths, which SecurityFilterTest calls without any Authorization
		 * header.
		 */
		@GetMapping( { "/v1/users/backend/ping", "/v1/open/ping" } )
		public String ping() {
			return "pong";
		}
	}
}
