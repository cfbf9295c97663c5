/*
 * Authenticates each request from its Authorization header before the rest of the filter chain
 * runs. The prefix is stripped from the header, and the token plus the impersonator headers go
 * into a Principal inside a PreAuthenticatedAuthenticationToken. That token is passed to the
 * AuthenticationManager, and the result is stored in the SecurityContextHolder. If the logged-in
 * user has a client id, the cache must mark it valid; request metadata is then captured, and after
 * the chain it is completed with status and elapsed time and published. Each failure path except a
 * client disconnect clears the security context and writes a JSON error with a status and a
 * message resolved from an error code.
 */
package com.lorlanor.security.authentication.filter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lorlanor.cache.service.CacheService;
import com.lorlanor.general.utils.GeneralUtils;
import com.lorlanor.log.notifier.LogNotifier;
import com.lorlanor.mdc.logger.MDCLogger;
import com.lorlanor.rest.api.response.feed.Response;
import com.lorlanor.security.api.feed.ApiDetails;
import com.lorlanor.security.api.service.ApiPublisherService;
import com.lorlanor.security.authentication.feed.Principal;
import com.lorlanor.security.loggedin.service.LoggedInUserService;
import com.lorlanor.security.utils.TokenUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.web.filter.GenericFilterBean;

public class AuthenticationFilter extends GenericFilterBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationFilter.class);
    /**
     * Sent as helpLink in every error body written by returnUnAuthorizedAccess.
     */
    private final String errorCodeHelpLink =
            "https://developer.sample-portal.example/reference#error-codes";
    private final MessageSource messageSource;
    private final CacheService cacheService;
    private final AuthenticationManager authenticationManager;
    private final ApiPublisherService apiPublisherService;
    private final LoggedInUserService loggedInUserService;
    private final LogNotifier logNotifier;


    public AuthenticationFilter(AuthenticationManager authenticationManager, MessageSource messageSource, ApiPublisherService apiPublisherService,
                                LoggedInUserService loggedInUserService, CacheService cacheService, LogNotifier logNotifier) {
        this.authenticationManager = authenticationManager;
        this.messageSource = messageSource;
        this.apiPublisherService = apiPublisherService;
        this.loggedInUserService = loggedInUserService;
        this.cacheService = cacheService;
        this.logNotifier = logNotifier;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException {
        // Taken before authentication, so the published processing time covers authentication, the
        // client check and the downstream chain.
        long startTime = System.currentTimeMillis();
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        try {
            String authorizationKey = httpRequest.getHeader(TokenUtils.AUTHORIZATION_HEADER);
            // An empty header is treated the same as a missing one and gives 400 with GL010.
            if (authorizationKey != null && !authorizationKey.isEmpty()) {
                processTokenAuthentication(authorizationKey, httpRequest);
                // This runs after the security context is set and before the chain, so a client id
                // without a valid cache entry is rejected with 401 before any downstream handler
                // runs.
                ApiDetails apiDetails = buildApiDetails(httpRequest);
                chain.doFilter(request, response);
                // Reached only when the chain returns normally; if the chain throws, no activity
                // is published and the exception falls into the catch blocks below.
                checkAndPublishApiActivity(httpResponse, startTime, apiDetails);
            } else {
                //if no authorizationKey is there then return 400
                returnUnAuthorizedAccess(httpResponse, HttpStatus.BAD_REQUEST, "GL010");
            }
        } catch (IllegalArgumentException ex) {
            // This also covers IllegalArgumentException thrown from downstream code, which then
            // becomes 401 GL011.
            returnUnAuthorizedAccess(httpResponse, HttpStatus.UNAUTHORIZED, "GL011");
        } catch (AuthenticationException | AccessDeniedException ex) {
            // The exception message is used as the error code. The AccessDeniedException("GL011")
            // thrown in this class therefore yields code GL011.
            returnUnAuthorizedAccess(httpResponse, HttpStatus.UNAUTHORIZED, ex.getLocalizedMessage());
        } catch (ClientAbortException | SocketTimeoutException ex) {
            // No error body is written and the security context is left as it is; the URI and
            // query string are only logged.
            LOGGER.warn("ClientDisconnected for the request of URL [{}/{}]", httpRequest.getRequestURI(), httpRequest.getQueryString());
        } catch (Exception ex) {
            LOGGER.error("Exception occurred while processing authentication filter", ex);
            logNotifier.send("authentication filter ", ex);
            // Any other failure, including one from the downstream chain, is reported to the
            // notifier and becomes 500 GL009, unless the response is already committed.
            returnUnAuthorizedAccess(httpResponse, HttpStatus.INTERNAL_SERVER_ERROR, "GL009");
        }
    }

    /**
     * A null apiDetails means the user has no client id, so nothing is published. For example, a
     * start at 1000 ms and a finish at 1250 ms records 250 ms with the status the chain set.
     */
    private void checkAndPublishApiActivity(HttpServletResponse response, long startTime, ApiDetails apiDetails) {
        if (null != apiDetails) {
            apiDetails.setStatus(response.getStatus());
            apiDetails.setProcessingTime(System.currentTimeMillis() - startTime);
            apiPublisherService.publishApiDetails(apiDetails);
        }
    }

    private void processTokenAuthentication(String authenticationKey, HttpServletRequest httpRequest) {
        // The prefix may appear anywhere in the header, and the token is taken by dropping the
        // first TokenUtils.SKIP_LENGTH characters.
        if (authenticationKey.contains(TokenUtils.AUTHORIZATION_PREFIX)) {
            String plainToken = authenticationKey.substring(TokenUtils.SKIP_LENGTH);
            SecurityContextHolder.getContext().setAuthentication(authenticateWithToken(plainToken, httpRequest.getHeader("impersonatorName"), httpRequest.getHeader("impersonatorId")));
        } else {
            // A header without the prefix becomes 401 GL011 through the AccessDeniedException
            // handler in doFilter.
            throw new AccessDeniedException("GL011");
        }
    }


    /**
     * Returns null when there is no client id. Otherwise the cache region "apiToken" must hold
     * Boolean true for that client; false or a missing entry gives 401 GL011.
     */
    private ApiDetails buildApiDetails(HttpServletRequest httpRequest) {
        String clientId = loggedInUserService.getClientId();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("ClientID is [{}]", clientId);
        }
        if (null != clientId) {
            // A missing entry comes back as null, so the null check is needed before unboxing.
            Boolean valid = cacheService.get("apiToken", clientId, Boolean.class);
            if (valid != null && valid) {
                ApiDetails apiDetails = new ApiDetails();
                apiDetails.setMethod(httpRequest.getMethod());
                apiDetails.setQuery(httpRequest.getQueryString());
                apiDetails.setUrl(httpRequest.getRequestURI());
                apiDetails.setAgent(GeneralUtils.getUserAgent(httpRequest));
                apiDetails.setHost(GeneralUtils.getSourceIp(httpRequest));
                apiDetails.setClientId(clientId);
                return apiDetails;
            } else {
                LOGGER.warn("ClientID did not found in cache, throwing 401");
                throw new AccessDeniedException("GL011");
            }
        }
        return null;
    }


    private Authentication authenticateWithToken(String plainToken, String impersonatorName, String impersonatorId) {
        // The Principal constructor takes the id before the name, the reverse of this method's
        // parameters. The credentials are null because the token travels inside the Principal.
        PreAuthenticatedAuthenticationToken requestAuthentication =
                new PreAuthenticatedAuthenticationToken(new Principal(plainToken, impersonatorId, impersonatorName), null);
        return authenticate(requestAuthentication);
    }


    /**
     * This method to authenticate the provided authentication request
     * for token authentication through the authentication manager.
     *
     * @param requestAuthentication Authentication object
     * @return authentication response will be returned
     */
    private Authentication authenticate(Authentication requestAuthentication) {

        // An AuthenticationException from the manager is reported by doFilter with its message as
        // the error code. A null result or an unauthenticated result is turned into GL011 here.
        Authentication responseAuthentication = authenticationManager.authenticate(requestAuthentication);
        if (responseAuthentication == null || !responseAuthentication.isAuthenticated()) {
            throw new AccessDeniedException("GL011");
        }
        return responseAuthentication;
    }

    /**
     * This method to return unauthorized response
     *
     * @param response http response object
     * @throws IOException
     */
    private void returnUnAuthorizedAccess(HttpServletResponse response, HttpStatus httpStatus, String errorCode) throws IOException {
        //Even if response return from filter there may be chance of authentication context exists, so clearing it
        clearContext();
        //a response that is already committed keeps its status and body
        if (response.isCommitted()) {
            return;
        }
        // Status and content type are set before the writer is used, because the body below starts
        // the response output.
        response.setStatus(httpStatus.value());
        response.setContentType("application/json");
        Response errorResponse = new Response();
        // The code itself is the default message, so an unknown code such as GL009 appears both as
        // the message and as errorCode. The locale comes from the response.
        String errorMsg = messageSource.getMessage(errorCode, null, errorCode, response.getLocale());
        errorResponse.setMessage(errorMsg);
        errorResponse.setStatus(httpStatus.value());
        errorResponse.setErrorCode(errorCode);
        errorResponse.setError(httpStatus.name());
        errorResponse.setReferenceId(MDCLogger.getReferenceId());
        errorResponse.setHelpLink(this.errorCodeHelpLink);
        // A fresh mapper is built on each call. It writes dates as text in the given pattern
        // instead of as numeric timestamps.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"));
        response.getWriter().print(objectMapper.writeValueAsString(errorResponse));
    }


    /**
     * this method to clear the existing context
     */
    private void clearContext() {
        SecurityContextHolder.clearContext();
    }
}
