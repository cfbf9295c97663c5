/*
 * Starts a Spring Boot service that gets the library's security setup and token service by
 * importing SecurityConfig and JWTService. Caching is enabled so that the apiToken cache written
 * by the controller exists.
 */
package com.lorlanor.example;

import com.lorlanor.security.config.SecurityConfig;
import com.lorlanor.security.jwt.service.JWTService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Import;

/**
 * A web service secured by the library: it imports SecurityConfig and JWTService.
 */
@SpringBootApplication
@EnableCaching
@Import( { SecurityConfig.class, JWTService.class } )
public class ExampleApplication {

	public static void main( String[] args ) {
		SpringApplication.run( ExampleApplication.class, args );
	}
}
