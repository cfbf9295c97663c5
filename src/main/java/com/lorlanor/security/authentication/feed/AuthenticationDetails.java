/*
 * Turns the user token details and the request Principal into a Spring Security Authentication
 * that the rest of the application reads from the security context. The constructor copies the
 * user fields and wraps each authority string as a SimpleGrantedAuthority. It takes the
 * impersonator from the Principal when the Principal has an impersonator id, and otherwise takes
 * it from the token details. It then records a "customer > user" summary through MDCLogger. The
 * raw token string serves as credentials, details and principal, and the object reports itself as
 * authenticated. On JSON output null fields are left out, and on input unknown properties are
 * ignored.
 */
package com.lorlanor.security.authentication.feed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.lorlanor.mdc.logger.MDCLogger;
import com.lorlanor.security.authentication.token.feed.UserTokenDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticationDetails implements Authentication {

    private static final long serialVersionUID = 3287452296998919448L;
    private final String userId;
    private final String userName;
    private final String emailId;
    private final String roleId;
    private final Integer customerId;
    private final String firstName;
    private final String lastName;
    private final String name;
    private final String mobileNumber;
    private final String token;
    private final Map<String, String> preferences;
    private final List<String> modules;
    /**
     * Built in the constructor from the token's authority strings; moduleAuthority keeps the same
     * values as plain strings.
     */
    private final List<GrantedAuthority> authorities = new ArrayList<>();
    private final String userType;
    private final Byte countryId;
    private final Short companyId;
    private final List<String> groups;
    /**
     * Filled from the Principal or from the token details, depending on whether the Principal has
     * an impersonator id.
     */
    private final String impersonatedBy;
    private final String impersonatedByName;
    private final String clientId;
    private final String accountKey;
    private final List<String> moduleAuthority;


    /**
     * Both arguments must be non-null, and userTokenDetails.getAuthorities() must return a
     * non-null list, because forEach is called on it directly and would throw a
     * NullPointerException otherwise.
     */
    public AuthenticationDetails(UserTokenDetails userTokenDetails, Principal principal) {
        this.userName = userTokenDetails.getUserName();
        this.userId = userTokenDetails.getUserId();
        this.emailId = userTokenDetails.getEmailId();
        this.firstName = userTokenDetails.getFirstName();
        this.lastName = userTokenDetails.getLastName();
        this.name = userTokenDetails.getName();
        this.mobileNumber = userTokenDetails.getMobileNumber();
        this.roleId = userTokenDetails.getRoleId();
        this.customerId = userTokenDetails.getCustomerId();
        this.userType = userTokenDetails.getUserType();
        // Each authority string becomes its own SimpleGrantedAuthority in list order, and
        // duplicate strings are kept as duplicates.
        userTokenDetails.getAuthorities().forEach(authority -> this.authorities.add(new SimpleGrantedAuthority(authority)));
        this.token = principal.getToken();
        this.preferences = userTokenDetails.getPreferences();
        this.groups = userTokenDetails.getGroups();
        this.modules = userTokenDetails.getModules();
        this.countryId = userTokenDetails.getCountryId();
        this.companyId = userTokenDetails.getCompanyId();
        // Only the impersonator id decides the branch. For example, a Principal with id "a1" and a
        // null name gives impersonatedBy "a1" and impersonatedByName null, even when the token
        // details hold a name.
        if (principal.getImpersonatorId() != null) {
            //If admin wants to impersonate then impersonation details will be received in principal
            this.impersonatedBy = principal.getImpersonatorId();
            this.impersonatedByName = principal.getImpersonatorName();
        } else {
            //If impersonation details are not provided by admin then retrieve it from user token
            this.impersonatedBy = userTokenDetails.getImpersonatedBy();
            this.impersonatedByName = userTokenDetails.getImpersonatedByName();
        }
        this.clientId = userTokenDetails.getClientId();
        this.accountKey = userTokenDetails.getAccountKey();
        // This keeps the same list object that supplied the granted authorities above, as strings
        // rather than GrantedAuthority objects.
        this.moduleAuthority = userTokenDetails.getAuthorities();
        // With customerId 42 and userName "jdoe" this gives "42 > jdoe". With impersonatedByName
        // "Admin" it becomes "42 > jdoe : impersonatedBy :Admin". A null customerId shows as
        // "null".
        String loggedInUserInfo = customerId + " > " + userName;
        if (impersonatedByName != null) {
            loggedInUserInfo += " : impersonatedBy :" + impersonatedByName;
        }
        // Building this object therefore also updates the logged-in user info held by MDCLogger,
        // not just this instance.
        MDCLogger.setLoggedInUserInfo(loggedInUserInfo);
    }


    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return authorities;
    }

    /**
     * getCredentials, getDetails and getPrincipal all return the same token string.
     */
    @Override
    public Object getCredentials() {
        return token;
    }

    @Override
    public Object getDetails() {
        return token;
    }

    @Override
    public Object getPrincipal() {
        return token;
    }

    @Override
    public boolean isAuthenticated() {
        // The result is fixed at true, so AuthenticationFilter.authenticate accepts any instance
        // of this class that the manager returns.
        return true;
    }

    /**
     * The body is empty, so a call has no effect on isAuthenticated.
     */
    @Override
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
    }

    /**
     * Returns the name field from the token details, not userName.
     */
    @Override
    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmailId() {
        return emailId;
    }

    public String getRoleId() {
        return roleId;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getToken() {
        return token;
    }

    public Map<String, String> getPreferences() {
        return preferences;
    }

    public List<String> getModules() {
        return modules;
    }

    public String getUserType() {
        return userType;
    }

    public Byte getCountryId() {
        return countryId;
    }

    public Short getCompanyId() {
        return companyId;
    }

    public List<String> getGroups() {
        return groups;
    }

    public String getImpersonatedBy() {
        return impersonatedBy;
    }

    public String getImpersonatedByName() {
        return impersonatedByName;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * These are the raw authority strings, unlike getAuthorities, which returns the wrapped
     * SimpleGrantedAuthority list.
     */
    public List<String> getModuleAuthority() {
        return moduleAuthority;
    }

    public String getAccountKey() {
        return accountKey;
    }

    @Override
    public String toString() {
        return "AuthenticationDetails{" +
                "userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", emailId='" + emailId + '\'' +
                ", roleId='" + roleId + '\'' +
                ", customerId=" + customerId +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", name='" + name + '\'' +
                ", mobileNumber='" + mobileNumber + '\'' +
                ", token='" + token + '\'' +
                ", preferences=" + preferences +
                ", modules=" + modules +
                ", authorities=" + authorities +
                ", userType='" + userType + '\'' +
                ", countryId=" + countryId +
                ", companyId=" + companyId +
                ", groups=" + groups +
                ", accountKey='" + accountKey + '\'' +
                ", clientId='" + clientId + '\'' +
                ", moduleAuthority=" + moduleAuthority +
                ", impersonatedBy='" + impersonatedBy + '\'' +
                ", impersonatedByName='" + impersonatedByName + '\'' +
                '}';
    }
}
