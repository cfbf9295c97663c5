/*
 * A mutable bean with no validation, so every field may be null. JWTServiceTest checks that every
 * field other than emailId, mobileNumber and authorities comes back equal after a trip through an
 * access token, while authorities come back expanded.
 */
package com.lorlanor.security.authentication.token.feed;

import java.util.List;
import java.util.Map;

/**
 * The user's details that an access token carries: JWTService writes them into the claims and
 * reads them back, and AuthenticationDetails copies them into the security context.
 */
public class UserTokenDetails {

    /**
     * Also the subject of the refresh token. When no one impersonates, the logged-in performer id
     * equals this value.
     */
    private String userId;
    private String userName;
    private String emailId;
    private String firstName;
    private String lastName;
    private String name;
    private String mobileNumber;
    private String roleId;
    private Integer customerId;
    private String userType;
    /**
     * Entries are prefix_suffix strings that the token stores shortened and that are read back
     * expanded; for example, USER_12 is stored as UR_12 and read back as USER_READ, USER_WRITE. An
     * empty or null list still lets a request authenticate, per SecurityFilterTest.
     */
    private List<String> authorities;
    private List<String> modules;
    private List<String> groups;
    private Map<String, String> preferences;
    /**
     * A Byte, so only -128 to 127 fit; the value comes back from the token as the same Byte.
     */
    private Byte countryId;
    /**
     * A Short holds -32768 to 32767; values such as 900, beyond a byte, need it.
     */
    private Short companyId;
    /**
     * When set, the logged-in performer id and name come from this field and impersonatedByName
     * instead of from the user; for example, 2 and Support.
     */
    private String impersonatedBy;
    private String impersonatedByName;
    /**
     * When non-null, a request with this token is answered 401 with GL011 unless the apiToken
     * cache holds the id, and each accepted request is published as ApiDetails; a null id skips
     * both.
     */
    private String clientId;
    private String accountKey;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public List<String> getAuthorities() {
        return authorities;
    }

    public void setAuthorities(List<String> authorities) {
        this.authorities = authorities;
    }

    public List<String> getModules() {
        return modules;
    }

    public void setModules(List<String> modules) {
        this.modules = modules;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public Map<String, String> getPreferences() {
        return preferences;
    }

    public void setPreferences(Map<String, String> preferences) {
        this.preferences = preferences;
    }

    public Byte getCountryId() {
        return countryId;
    }

    public void setCountryId(Byte countryId) {
        this.countryId = countryId;
    }

    public Short getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Short companyId) {
        this.companyId = companyId;
    }

    public String getImpersonatedBy() {
        return impersonatedBy;
    }

    public void setImpersonatedBy(String impersonatedBy) {
        this.impersonatedBy = impersonatedBy;
    }

    public String getImpersonatedByName() {
        return impersonatedByName;
    }

    public void setImpersonatedByName(String impersonatedByName) {
        this.impersonatedByName = impersonatedByName;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }
}
