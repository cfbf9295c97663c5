/*
 * Holds constants for reading a bearer token from the Authorization request header.
 */
package com.lorlanor.security.utils;

public class TokenUtils {
    public static final String AUTHORIZATION_HEADER = "Authorization";

    public static final String AUTHORIZATION_PREFIX = "Bearer ";
    /**
     * This is 7 including the space, so "Bearer abc".substring(SKIP_LENGTH) gives "abc".
     */
    public static final int SKIP_LENGTH = AUTHORIZATION_PREFIX.length();
}
