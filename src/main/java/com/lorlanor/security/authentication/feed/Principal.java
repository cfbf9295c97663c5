/*
 * Immutable holder for the token taken from the Authorization header and the optional impersonator
 * id and name taken from request headers. The filter wraps it in a pre-authenticated token for the
 * AuthenticationManager. AuthenticationDetails later checks whether the impersonator id is
 * non-null to decide whose impersonation data to use.
 */
package com.lorlanor.security.authentication.feed;

public class Principal {
    private final String token;
    private final String impersonatorId;
    private final String impersonatorName;

    public Principal(String token, String impersonatorId, String impersonatorName) {
        this.token = token;
        this.impersonatorId = impersonatorId;
        this.impersonatorName = impersonatorName;
    }

    public String getToken() {
        return token;
    }

    public String getImpersonatorId() {
        return impersonatorId;
    }

    public String getImpersonatorName() {
        return impersonatorName;
    }

    @Override
    public String toString() {
        return "Principal{" +
                "token='" + token + '\'' +
                ", impersonatorId='" + impersonatorId + '\'' +
                ", impersonatorName='" + impersonatorName + '\'' +
                '}';
    }
}
