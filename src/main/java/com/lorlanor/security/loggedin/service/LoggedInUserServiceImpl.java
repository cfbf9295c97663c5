/*
 * Reads every value from the AuthenticationDetails held in the Spring Security context. The
 * details are fetched afresh on each call rather than cached, so results follow whatever
 * authentication is current when a getter runs. Most getters pass one field straight through,
 * while the two performer getters fall back from the impersonator to the user.
 */
package com.lorlanor.security.loggedin.service;

import com.lorlanor.security.authentication.feed.AuthenticationDetails;

import java.util.List;
import java.util.Map;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class LoggedInUserServiceImpl implements LoggedInUserService {

    /**
     * Precondition for every getter: the context must hold an AuthenticationDetails. Any other
     * Authentication type throws ClassCastException here, and an empty context yields null, so the
     * caller's next call throws NullPointerException.
     */
    private AuthenticationDetails getLoggedInAuthentication() {
        return (AuthenticationDetails) SecurityContextHolder.getContext().getAuthentication();
    }

    @Override
    public String getRoleId() {
        return getLoggedInAuthentication().getRoleId();
    }

    @Override
    public String getToken() {
        return getLoggedInAuthentication().getToken();
    }

    @Override
    public Integer getCustomerId() {
        return getLoggedInAuthentication().getCustomerId();
    }

    @Override
    public String getEmailId() {
        return getLoggedInAuthentication().getEmailId();
    }

    @Override
    public String getUserId() {
        return getLoggedInAuthentication().getUserId();
    }

    @Override
    public String getUsername() {
        // The interface name getUsername maps onto the details' getUserName.
        return getLoggedInAuthentication().getUserName();
    }

    @Override
    public String getFirstName() {
        return getLoggedInAuthentication().getFirstName();
    }

    @Override
    public String getLastName() {
        return getLoggedInAuthentication().getLastName();
    }

    @Override
    public String getName() {
        return getLoggedInAuthentication().getName();
    }

    @Override
    public String getPerformerName() {
        // A null impersonator name means no impersonation, so the user's own name is returned.
        String name = getLoggedInAuthentication().getImpersonatedByName();
        if (name == null) {
            name = getLoggedInAuthentication().getName();
        }
        return name;
    }

    @Override
    public String getPerformerId() {
        // Same fallback as getPerformerName but for ids: if admin id a1 is acting as user u7, this
        // returns a1, and with no impersonator it returns u7.
        String userId = getLoggedInAuthentication().getImpersonatedBy();
        if (userId == null) {
            userId = getLoggedInAuthentication().getUserId();
        }
        return userId;
    }

    @Override
    public String getUserType() {
        return getLoggedInAuthentication().getUserType();
    }

    @Override
    public String getMobileNumber() {
        return getLoggedInAuthentication().getMobileNumber();
    }

    @Override
    public Byte getCountryId() {
        return getLoggedInAuthentication().getCountryId();
    }

    @Override
    public Short getCompanyId() {
        return getLoggedInAuthentication().getCompanyId();
    }

    @Override
    public Map<String, String> getPreferences() {
        return getLoggedInAuthentication().getPreferences();
    }

    @Override
    public List<String> getGroups() {
        return getLoggedInAuthentication().getGroups();
    }

    @Override
    public String getImpersonatedBy() {
        return getLoggedInAuthentication().getImpersonatedBy();
    }

    @Override
    public String getImpersonatedByName() {
        return getLoggedInAuthentication().getImpersonatedByName();
    }

    @Override
    public String getClientId() {
        return getLoggedInAuthentication().getClientId();
    }

    @Override
    public List<String> getAuthorities() {
        // Authorities come from the details' module authority list, not from a call to
        // getAuthorities on the authentication.
        return getLoggedInAuthentication().getModuleAuthority();
    }

    @Override
    public String getAccountKey() {
        return getLoggedInAuthentication().getAccountKey();
    }
}
