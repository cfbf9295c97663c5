/*
 * Issues and reads HS256-signed JWTs using a base64 secret from configuration. Access tokens carry
 * a user's details under short claim names, while refresh tokens carry only the user id and
 * session id. Every token gets a random id, issue time, fixed issuer, audience and expiry. When an
 * access token is read, its claims are copied back into a UserTokenDetails and compact authorities
 * are expanded into module_permission names; when one is written, authorities are shortened
 * through ModuleEnum. init() must run before tokens are generated, because it sets the signing key
 * bytes and the refresh lifetime.
 */
package com.lorlanor.security.jwt.service;

import com.lorlanor.security.authentication.token.feed.UserTokenDetails;
import com.lorlanor.security.module.util.ModuleEnum;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Configurable
public class JWTService {

	/**
	 * Claim keys. The writer in addUserTokenDetailsClaim and the reader in
	 * getUserTokenDetailsFromAccessToken must use the same key, or the reader gets null for that
	 * value.
	 */
	private static final String NAME = "n";
	private static final String FIRST_NAME = "f";
	private static final Logger LOGGER = LoggerFactory.getLogger(JWTService.class);
	private static final SignatureAlgorithm SIGNATURE_ALGORITHM = SignatureAlgorithm.HS256;
	private static final String ACCOUNT_KEY = "ack";
	private static final String CLIENT_ID = "cd";
	private static final String LAST_NAME = "l";
	private static final String USER_ID = "u";
	private static final String USER_NAME = "un";
	private static final String USER_TYPE = "t";
	private static final String COMPANY_ID = "cmid";
	private static final String COUNTRY_ID = "ctyid";
	private static final String CUSTOMER_ID = "cid";
	private static final String AUTHORITIES = "a";
	private static final String GROUPS = "gps";
	private static final String PREFERENCES = "p";
	private static final String MODULES = "m";
	private static final String ROLE_ID = "r";
	private static final String IMPERSONATED_BY = "imb";
	private static final String IMPERSONATED_BY_NAME = "imn";
	private static final String SESSION_ID="_sid";

	@Value("${jwt.token.secret.key}")
	private String secretKey;
	/**
	 * Decoded once in init() and used only for signing. decodeJWT decodes secretKey again on each
	 * call.
	 */
	private byte[] secretKeyBytes;

	/**
	 * The default of 480 minutes becomes 28,800 seconds, which is eight hours, once init()
	 * converts it.
	 */
	@Value("${refresh.token.expiry.in.minute:480}")
	private int refreshExpireInMinute;
	private long refreshExpireInSeconds;

	@PostConstruct
	public void init() {
		secretKeyBytes = DatatypeConverter.parseBase64Binary(secretKey);
		// The product is computed as an int before it is widened, so the minute value must stay at
		// or below 35,791,394 to avoid overflow.
		refreshExpireInSeconds = refreshExpireInMinute * 60;
	}

	/**
	 * A lifetime of 0 selects the five-year default in signedAndCompact. The user name becomes the
	 * audience, and sessionId is stored under _sid.
	 */
	public String generateAccessToken(UserTokenDetails userTokenDetails, long expireInSeconds, String sessionId) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Going to generate the token for [{}] with expiry [{}]",
					userTokenDetails.getUserName(), expireInSeconds);
		}

		final JwtBuilder jwtBuilder = makeJWTBuilder(userTokenDetails.getUserName());
		addUserTokenDetailsClaim( userTokenDetails, jwtBuilder, sessionId );
		return signedAndCompact( expireInSeconds, jwtBuilder );
	}

	public String generateRefreshToken(String userId, String sessionId) {

		// The user id serves as both the audience and the "id" claim. The lifetime is
		// refreshExpireInSeconds, which is zero until init() runs; signedAndCompact then treats
		// that zero as the five-year default.
		final JwtBuilder jwtBuilder = makeJWTBuilder(userId);
		jwtBuilder.claim("id", userId);
		jwtBuilder.claim(SESSION_ID,sessionId);
		return signedAndCompact( refreshExpireInSeconds, jwtBuilder );
	}

	private JwtBuilder makeJWTBuilder(String audience) {

		// Each call gives the token a fresh random UUID as its id and the current time as its
		// issue time, and builds a new key from secretKeyBytes.
		return Jwts.builder().setId(UUID.randomUUID().toString()).setIssuedAt(new Date()).setIssuer("darby")
				.setAudience(audience).signWith(SIGNATURE_ALGORITHM,
						new SecretKeySpec(secretKeyBytes, SIGNATURE_ALGORITHM.getJcaName()));
	}

	private String signedAndCompact(long expireInSeconds, JwtBuilder jwtBuilder) {

		// Zero means no explicit expiry: fall back to five years
		if (expireInSeconds == 0) {
			// 157,680,000 = 5 × 365 × 24 × 3600 seconds. Negative values are not replaced and give
			// an expiry already in the past.
			expireInSeconds = 157680000L;
		}

		// The multiplication is done in long. Example: 3600 seconds gives an expiry one hour after
		// now.
		Date expiryDate = new Date(System.currentTimeMillis() + expireInSeconds * 1000);

		jwtBuilder.setExpiration(expiryDate);
		return jwtBuilder.compact();
	}

	public String getUserIdFromRefreshToken(String refreshToken) {
		// decodeJWT checks the signature and expiry. A bad or expired token makes the jjwt parser
		// throw, and null is never returned in its place.
		return decodeJWT(refreshToken).get("id", String.class);
	}

	public String getSessionIdFromRefreshToken(String refreshToken){
		return decodeJWT(refreshToken).get(SESSION_ID,String.class);
	}

	public UserTokenDetails getUserTokenDetailsFromAccessToken(String jwtToken) {

		Claims claims = decodeJWT(jwtToken);
		UserTokenDetails userTokenDetails = new UserTokenDetails();
		userTokenDetails.setName(claims.get(NAME, String.class));
		userTokenDetails.setFirstName(claims.get(FIRST_NAME, String.class));
		userTokenDetails.setLastName(claims.get(LAST_NAME, String.class));
		userTokenDetails.setUserType(claims.get(USER_TYPE, String.class));
		userTokenDetails.setUserName(claims.get(USER_NAME, String.class));
		userTokenDetails.setUserId(claims.get(USER_ID, String.class));
		userTokenDetails.setRoleId(claims.get(ROLE_ID, String.class));
		userTokenDetails.setCustomerId(claims.get(CUSTOMER_ID, Integer.class));
		userTokenDetails.setCountryId(claims.get(COUNTRY_ID, Byte.class));
		userTokenDetails.setCompanyId(claims.get(COMPANY_ID, Short.class));
		// The raw list is stored first and then replaced by its expanded form, so afterwards
		// getAuthorities() holds full names. A missing claim becomes an empty list.
		userTokenDetails.setAuthorities((List<String>) claims.get(AUTHORITIES, List.class));
		userTokenDetails.setAuthorities( identifyAndBuildAuthorities(userTokenDetails.getAuthorities()));
		userTokenDetails.setPreferences((Map<String, String>) claims.get(PREFERENCES, Map.class));
		userTokenDetails.setGroups((List<String>) claims.get(GROUPS, List.class));
		userTokenDetails.setModules((List<String>) claims.get(MODULES, List.class));
		userTokenDetails.setImpersonatedBy(claims.get(IMPERSONATED_BY, String.class));
		userTokenDetails.setImpersonatedByName(claims.get(IMPERSONATED_BY_NAME,String.class));
		userTokenDetails.setClientId(claims.get(CLIENT_ID, String.class));
		userTokenDetails.setAccountKey(claims.get(ACCOUNT_KEY, String.class));
				
		return userTokenDetails;
	}

	private Claims decodeJWT(String token) {
		// Verifies the HS256 signature with the same base64-decoded secret used for signing, and
		// throws on expired or tampered tokens.
		return Jwts.parser().setSigningKey(DatatypeConverter.parseBase64Binary(secretKey)).parseClaimsJws(token)
				.getBody();
	}

	private void addUserTokenDetailsClaim(UserTokenDetails userTokenDetails, JwtBuilder builder, String sessionId) {
		builder.claim(NAME, userTokenDetails.getName());
		builder.claim(FIRST_NAME, userTokenDetails.getFirstName());
		builder.claim(LAST_NAME, userTokenDetails.getLastName());
		builder.claim(USER_ID, userTokenDetails.getUserId());
		builder.claim(USER_NAME, userTokenDetails.getUserName());
		builder.claim(USER_TYPE, userTokenDetails.getUserType());
		builder.claim(COMPANY_ID, userTokenDetails.getCompanyId());
		builder.claim(COUNTRY_ID, userTokenDetails.getCountryId());
		builder.claim(CUSTOMER_ID, userTokenDetails.getCustomerId());
		// Each authority is stored in shortened form. The reader later maps module names back
		// through shortLookup, but only for lists it detects as the new format.
		builder.claim(AUTHORITIES, shortenAuthorities( userTokenDetails.getAuthorities()));
		builder.claim(GROUPS, userTokenDetails.getGroups());
		builder.claim(PREFERENCES, userTokenDetails.getPreferences());
		builder.claim(MODULES, userTokenDetails.getModules());
		builder.claim(ROLE_ID, userTokenDetails.getRoleId() );
		builder.claim(IMPERSONATED_BY, userTokenDetails.getImpersonatedBy() );
		builder.claim(IMPERSONATED_BY_NAME,userTokenDetails.getImpersonatedByName());
		builder.claim(CLIENT_ID,userTokenDetails.getClientId());
		builder.claim(ACCOUNT_KEY,userTokenDetails.getAccountKey());
		builder.claim(SESSION_ID, sessionId);
	}

	 private List<String> identifyAndBuildAuthorities(List<String> authorities ) {
        if (authorities == null || authorities.isEmpty()) {
            return new ArrayList<>();
        }
        // The first entry decides the format of the whole list. Example: "ab_12" contains a digit
        // and goes to extendAuthorities, while "ab_r" goes to buildAuthoritiesForOld.
        return isNew(authorities.get(0))? extendAuthorities( authorities) : buildAuthoritiesForOld( authorities );
    }

    // New-format authorities carry numeric permission codes
    private boolean isNew(String permission) {
        // A digit from 1 to 4 anywhere in the string, including the module part, marks it as new.
        return permission.contains("1") || permission.contains("2") || permission.contains("3") || permission.contains("4");
    }

    private List<String> shortenAuthorities(List<String> authorities) {
    	 List<String> auth = new ArrayList<>();
    	 if (authorities == null) {
    		 return auth;
    	 }
    	 authorities.forEach( authority -> {
    		 // Each authority needs an underscore, or tokens[1] throws
    		 // ArrayIndexOutOfBoundsException. Text after a second underscore is dropped, and a
    		 // module missing from longLookup is written as the text "null".
    		 String []tokens = authority.split("_");
    		 String moduleName = ModuleEnum.longLookup.get(tokens[0]);
    		 auth.add( moduleName + "_" + tokens[1]); 
    	 });
    	 return auth;
	}
    
	private List<String> extendAuthorities(List<String> authorities) {
        List<String> auth = new ArrayList<>();
        authorities.forEach(authority -> auth.addAll( buildExtendedAuthorities(authority)));
        return auth;
	}
	 
	private List<String> buildExtendedAuthorities(String authority) {
        List<String> modules = new ArrayList<>();
        String[] tokens = authority.split("_");
        String moduleName = ModuleEnum.shortLookup.get( tokens[0]);
        String permission = tokens[1];
        // Each character of the permission code yields one authority. Example: "ab_13" gives two
        // entries, the mapped module name joined to permissionLookup's value for "1" and to its
        // value for "3".
        for (int i = 0; i < permission.length(); i++) {
            modules.add(moduleName + "_" + ModuleEnum.permissionLookup.get(String.valueOf(permission.charAt(i))));
        }
        return modules;
    }
	 
    private List<String> buildAuthoritiesForOld(List<String> authorities ) {
		 
    	List<String> auth = new ArrayList<>();
		
		 authorities.forEach( authority -> {		 
			// Only the first letter found is replaced, checked in the order r, w, u, d. replace()
			// swaps every occurrence of that letter, including any in the module part; for example
			// "x_w" becomes "x_WRITE".
			if (authority.contains("r")) {
				auth.add(authority.replace("r", "READ"));
			} else if (authority.contains("w")) {
				auth.add(authority.replace("w", "WRITE"));
			} else if (authority.contains("u")) {
				auth.add(authority.replace("u", "UPDATE"));
			} else if (authority.contains("d")) {
				auth.add(authority.replace("d", "DELETE"));
			}else{
				// Authorities containing none of the four letters pass through unchanged.
				auth.add(authority);
			}			 			 
		});
		 
        return auth;
    }
}
