/*
 * Declares read-only accessors for details of the current authenticated user: identity, contact
 * details, organisation ids, preferences, groups, authorities and impersonation. The performer
 * accessors name who actually acted, which differs from the user while impersonating.
 */
package com.lorlanor.security.loggedin.service;

import java.util.List;
import java.util.Map;

public interface LoggedInUserService {

    String getRoleId();

    String getToken();

    Integer getCustomerId();

    String getEmailId();

    String getUserId();

    String getUsername();

    String getFirstName();

    String getName();

    String getLastName();

    String getPerformerName();

    String getPerformerId();

    String getUserType();

    String getMobileNumber();

    Byte getCountryId();

    Short getCompanyId();

    Map<String,String> getPreferences();

    List<String> getGroups();

    String getImpersonatedBy();

    String getImpersonatedByName();

    String getClientId();

    List<String> getAuthorities();

    String getAccountKey();
}
