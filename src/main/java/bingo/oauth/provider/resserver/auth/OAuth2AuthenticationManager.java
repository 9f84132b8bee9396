/*
 * Recognizes bearer-token requests, authenticates them from the token check endpoint's result map,
 * and can keep results in an optional CacheManager. fromCache resolves the token from the request
 * and returns a cached result only while it is unexpired. toCache stores a result under its own
 * access token. With no cache manager set, fromCache returns null and toCache returns at once.
 */
package bingo.oauth.provider.resserver.auth;

import bingo.oauth.provider.resserver.Authentication;
import bingo.oauth.provider.resserver.AuthenticationException;
import bingo.oauth.provider.resserver.CacheManager;

import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class OAuth2AuthenticationManager extends
		AbstractAuthenticationManager {

	private static final String ACCESS_TOKEN = "access_token";

	private static final String BEARER_TYPE = "Bearer";

	private String accessTokenCheckEndpoint;
	
	private CacheManager cacheManager;


	public OAuth2AuthenticationManager(String accessTokenCheckEndpoint){
		this.accessTokenCheckEndpoint=accessTokenCheckEndpoint;
	}

	@Override
	protected String getAccessTokenCheckEndpoint() {
		return accessTokenCheckEndpoint;
	}

	public void setAccessTokenCheckEndpoint(String accessTokenCheckEndpoint) {
		this.accessTokenCheckEndpoint = accessTokenCheckEndpoint;
	}

	/**
	 * Matches a case-insensitive "bearer" prefix on any Authorization header, or an access_token
	 * request parameter.
	 */
	@Override
	public boolean isSupport(HttpServletRequest request) {
		Enumeration<String> headers = request.getHeaders("Authorization");
		while (headers.hasMoreElements()) {
			String value = headers.nextElement();
			if (value.toLowerCase().startsWith(BEARER_TYPE.toLowerCase())) {
				return true;
			}
		}
		if (request.getParameter(ACCESS_TOKEN) != null) {
			return true;
		}

		return false;

	}

	/**
	 * Drops the first six characters, the length of "Bearer", and trims, so "Bearer abc" gives
	 * "abc". The first matching header wins; otherwise the access_token parameter, or null, is
	 * returned.
	 */
	@Override
	public String resolveAccessToken(HttpServletRequest request) {
		String accessToken = null;

		Enumeration<String> headers = request.getHeaders("Authorization");
		while (headers.hasMoreElements()) {
			String value = headers.nextElement();
			if (value.toLowerCase().startsWith(BEARER_TYPE.toLowerCase())) {
				accessToken = value.substring(BEARER_TYPE.length()).trim();
				return accessToken;
			}
		}
		if (accessToken == null) {
			accessToken = request.getParameter(ACCESS_TOKEN);
		}
		return accessToken;

	}

	@Override
	protected OAuthAuthentication parseAuthentication(Map result)
			throws AuthenticationException {

		OAuthAuthentication oauth2Authentication = new OAuthAuthentication();

		oauth2Authentication.setClientPrincipal((String) result
				.get("clientPrincipal"));

		oauth2Authentication
				.setUserPrincipal((String) result.get("userPrincipal"));

		oauth2Authentication.setAccessToken((String) result.get("accessToken"));

		result.remove("clientPrincipal");
		result.remove("userPrincipal");
		result.remove("accessToken");
		oauth2Authentication.setUserProperties(result);

		
		// accessTokenExpiresIn is read after the map has become the user properties and is not
		// removed, so it stays visible there. It counts seconds from now: "3600" gives now plus
		// 3,600,000 ms. A missing or empty value leaves no expiry, which counts as expired, so
		// such results are never served from cache. A non-numeric value throws
		// NumberFormatException.
		String expiresIn = (String) result.get("accessTokenExpiresIn");

		if (expiresIn != null && !"".equals(expiresIn)) {
			Date expires = new Date(System.currentTimeMillis()
					+ (Long.parseLong(expiresIn) * 1000));
			oauth2Authentication.setAccessTokenExpiry(expires);
		}

		if (!oauth2Authentication.isAuthenticated()) {
			throw new RuntimeException(
					"can't check access token by AuthrServer :"
							+ oauth2Authentication.getAccessToken());
		}

		return oauth2Authentication;

	}

	@Override
	protected Authentication fromCache(HttpServletRequest request) {
		if (cacheManager == null) {
			return null;
		}
		String accessToken = resolveAccessToken(request);
		Authentication oauth2Authentication = cacheManager.get(accessToken);
		if (oauth2Authentication != null && !oauth2Authentication.isAccessTokenExpires()) {
			return oauth2Authentication;
		}
		return null;

	}

	@Override
	protected void toCache(Authentication oauth2Authentication) {
		if (cacheManager == null) {
			return;
		}
		// The key is the token reported by the check endpoint, so a later cache hit needs the
		// request's token to equal it exactly.
		String key = oauth2Authentication.getAccessToken();
		cacheManager.set(key,oauth2Authentication);
	}

	public OAuth2AuthenticationManager setCacheManager(CacheManager _cacheManager) {
		this.cacheManager = _cacheManager;
		return this;
	}

}
