/*
 * Recognizes OAuth 1 style requests by an Authorization header starting with "oauth " or by an
 * oauth_consumer_key parameter. It builds an OAuthAuthentication from the map returned by the
 * token check endpoint. Caching is off here: fromCache returns null and toCache does nothing.
 */
package bingo.oauth.provider.resserver.auth;

import bingo.oauth.provider.resserver.Authentication;
import bingo.oauth.provider.resserver.AuthenticationException;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class OAuth1AuthenticationManager extends
		AbstractAuthenticationManager {

	private String accessTokenCheckEndpoint;

	public OAuth1AuthenticationManager(String accessTokenCheckEndpoint){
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
	 * The header prefix test ignores case and needs the trailing space, so "OAuth x" matches but
	 * "OAuthx" does not.
	 */
	@Override
	public boolean isSupport(HttpServletRequest request) {
		Enumeration<String> headers = request.getHeaders("Authorization");
		while (headers.hasMoreElements()) {
			String value = headers.nextElement();
			if (value.toLowerCase().startsWith("oauth ")) {
				return true;
			}
		}
		if (request.getParameter("oauth_consumer_key") != null) {
			return true;
		}

		return false;

	}

	/**
	 * Returns the text after the "oauth " prefix of the first matching header, trimmed, so "OAuth
	 * abc " gives "abc". Without such a header it falls back to the oauth_consumer_key parameter,
	 * or null when that is absent too.
	 */
	@Override
	public String resolveAccessToken(HttpServletRequest request) {

		String accessToken = null;

		Enumeration<String> headers = request.getHeaders("Authorization");
		while (headers.hasMoreElements()) {
			String value = headers.nextElement();
			if (value.toLowerCase().startsWith("oauth ")) {
				accessToken = value.substring("oauth ".length()).trim();
				return accessToken;
			}
		}
		if (accessToken == null) {
			accessToken = request.getParameter("oauth_consumer_key");
		}
		return accessToken;

	}

	/**
	 * The three known keys are removed from the caller's map, and that same map object then
	 * becomes the user properties, so later changes to it show through. A result with neither a
	 * non-empty clientPrincipal nor a non-empty userPrincipal makes this method throw a
	 * RuntimeException.
	 */
	@Override
	protected Authentication parseAuthentication(Map result)
			throws AuthenticationException {

		OAuthAuthentication authentication = new OAuthAuthentication();

		authentication.setClientPrincipal((String) result
				.get("clientPrincipal"));

		authentication
				.setUserPrincipal((String) result.get("userPrincipal"));

		authentication.setAccessToken((String) result.get("accessToken"));

		result.remove("clientPrincipal");
		result.remove("userPrincipal");
		result.remove("accessToken");
		authentication.setUserProperties(result);

		if (!authentication.isAuthenticated()) {
			throw new RuntimeException(
					"can't check access token by AuthrServer :"
							+ authentication.getAccessToken());
		}
		return authentication;

	}

	@Override
	protected Authentication fromCache(HttpServletRequest request) {
	
		return null;
	}

	@Override
	protected void toCache(Authentication authentication) {
		
	}

}
