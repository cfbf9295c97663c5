/*
 * Sets up stateless, token-based web security. Every request must be authenticated, and CSRF
 * protection, sessions and anonymous users are turned off; failures reach an entry point that
 * answers 401. A custom AuthenticationFilter runs before Spring's basic-auth filter. It is built
 * from the authentication manager and the message, publisher, logged-in-user, cache and log beans
 * declared here. The manager delegates to one token provider backed by TokenAuthenticationService.
 * A fixed list of URL patterns, extended by an optional comma-separated property, bypasses the
 * security filter chain entirely.
 */
package com.lorlanor.security.config;

import com.lorlanor.cache.service.CacheService;
import com.lorlanor.log.notifier.LogNotifier;
import com.lorlanor.security.api.service.ApiPublisherService;
import com.lorlanor.security.authentication.filter.AuthenticationFilter;
import com.lorlanor.security.authentication.provider.TokenAuthenticationProvider;
import com.lorlanor.security.authentication.token.service.TokenAuthenticationService;
import com.lorlanor.security.loggedin.service.LoggedInUserService;
import com.lorlanor.security.loggedin.service.LoggedInUserServiceImpl;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

@Configurable
@EnableWebSecurity
@EnableGlobalMethodSecurity( prePostEnabled = true )
public class SecurityConfig extends WebSecurityConfigurerAdapter {
	private final static Logger LOGGER = LoggerFactory.getLogger( SecurityConfig.class );

	/**
	 * Null when the property is absent. Otherwise it is appended to the defaults and split only on
	 * commas, with no trimming, so entries must be ant patterns without spaces around them.
	 */
	@Value( "${skip.urls.from.security.filter:#{null}}" )
	private String skippUrlsFromFilter;

	@Override
	protected void configure( HttpSecurity http ) throws Exception {
		// @formatter:off
		http
			.csrf().disable()
				.sessionManagement()
				.sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
				.authorizeRequests().anyRequest().authenticated().and()
				.anonymous().disable()
				.exceptionHandling().authenticationEntryPoint(unauthorizedEntryPoint());

			// Puts token authentication ahead of any basic-auth processing in the chain.
			http.addFilterBefore(buildAuthenticationFilter(), BasicAuthenticationFilter.class);
		// @formatter:on
	}

	private Filter buildAuthenticationFilter() throws Exception {
		// authenticationManager() comes from the adapter and is backed by the provider registered
		// in configure(AuthenticationManagerBuilder). The other arguments are calls to this
		// class's @Bean methods.
		return new AuthenticationFilter( authenticationManager(), messageSource(), apiPublisherService(), loggedInUserService(), cacheService(), logNotifier());
	}

	@Override
	public void configure( WebSecurity web ) {
		String skippUrls = getDefaultSystemSkippUrls();
		if ( skippUrlsFromFilter != null && !skippUrlsFromFilter.isEmpty() ) {

			skippUrls += "," + skippUrlsFromFilter;
		}
		String[] finalUrls = skippUrls.split( "," );
		for ( String skip : finalUrls ) {
			LOGGER.warn( "Skipping Spring security filter for url [{}]", skip );
		}
		// Ignored paths skip the whole Spring Security filter chain, including the custom
		// authentication filter, so no Authentication is built for requests to them.
		web.ignoring().antMatchers( finalUrls );
	}

	/*
	 * URLs that are always excluded from the security filter.
	 */
	private String getDefaultSystemSkippUrls() {
		// Entries must stay comma-separated with no spaces, because configure(WebSecurity) splits
		// this string on commas without trimming.
		return "/actuator/**,/error/**,/build/**,/version/**,/swagger-ui.html,/v2/api-docs/**,/configuration/ui/**,/swagger-resources/**"
				+ ",/configuration/security/**,/webjars/**,/v1/users/backend/**,/v1/tokens/backend/**,/v1/vehicles/backend/**,/v1/groups/backend/**,"
				+ "/v1/devices/backend/**,/v1/messages/backend/**,/v1/reports/backend/**,/v1/alerts/backend/**,/v1/geofences/backend/**,/v1/places/backend/**,/v1/**/build/**";
	}


	@Override
	protected void configure( AuthenticationManagerBuilder auth ) {
		// This is the only provider registered, so every authentication the manager handles goes
		// through the token provider.
		auth.authenticationProvider( tokenAuthenticationProvider() );
	}

	@Bean
	public TokenAuthenticationService tokenAuthenticationService() {
		return new TokenAuthenticationService();
	}

	@Bean
	public AuthenticationProvider tokenAuthenticationProvider() {
		return new TokenAuthenticationProvider( tokenAuthenticationService() );
	}

	@Bean
	public AuthenticationEntryPoint unauthorizedEntryPoint() {
		// Sends status 401 for any request that reaches the entry point without valid
		// authentication.
		return ( request, response, authException ) -> response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
	}

	@Bean
	public static MessageSource messageSource() {
		ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
		messageSource.setBasename( "classpath:locale/messages" );
		messageSource.setDefaultEncoding( "UTF-8" );
		return messageSource;
	}

	@Bean
	public ApiPublisherService apiPublisherService() {
		return new ApiPublisherService();
	}

	@Bean
	public LoggedInUserService loggedInUserService() {
		return new LoggedInUserServiceImpl();
	}

	@Bean
	public CacheService cacheService() {
		return new CacheService();
	}

	@Bean
	public LogNotifier logNotifier(){
		return new LogNotifier();
	}

}
