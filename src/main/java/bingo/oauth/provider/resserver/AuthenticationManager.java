/*
 * Contract for one token scheme: detect it on a request, extract the token, and authenticate the
 * request.
 */
package bingo.oauth.provider.resserver;

import javax.servlet.http.HttpServletRequest;

public interface AuthenticationManager {

	/**
	 * 是否支持
	 */
	boolean isSupport(HttpServletRequest request);

	Authentication authenticate(HttpServletRequest request)
			throws AuthenticationException;

	String resolveAccessToken(HttpServletRequest request);

}
