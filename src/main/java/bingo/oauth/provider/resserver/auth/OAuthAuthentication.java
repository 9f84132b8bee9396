/*
 * Holds the outcome of a token check: the token, its optional expiry, client and user principals,
 * a resource id and any extra properties from the check result. A non-empty principal of either
 * kind makes it authenticated. A non-empty user principal makes it not client-only. Expiry is
 * judged against the current clock on each call.
 */
package bingo.oauth.provider.resserver.auth;

import bingo.oauth.provider.resserver.Authentication;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OAuthAuthentication implements Authentication {

	private static final long serialVersionUID = 3118371952506928769L;

	protected String accessToken;

	protected Date accessTokenExpiry;

	/** 终端ID */
	protected String clientPrincipal;

	/** 用户ID */
	protected String userPrincipal;

	protected String resourceId;
	
	/**
	 * Starts as an empty map; setUserProperties replaces it with the caller's map itself, not a
	 * copy.
	 */
	protected Map<Object,Object> userProperties=new HashMap<Object,Object>();
	
	public void setUserProperties(Map<Object,Object> props) {
		userProperties=props;
	}

	public String getClientPrincipal() {
		return clientPrincipal;
	}

	public void setClientPrincipal(String clientPrincipal) {
		this.clientPrincipal = clientPrincipal;
	}

	public String getUserPrincipal() {
		return userPrincipal;
	}

	public void setUserPrincipal(String userPrincipal) {
		this.userPrincipal = userPrincipal;
	}

	public OAuthAuthentication() {
		super();

	}

	public OAuthAuthentication(String accessToken, String resourceId) {
		super();
		this.accessToken = accessToken;
		this.resourceId = resourceId;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getResourceId() {
		return resourceId;
	}

	@Override
	public boolean isAuthenticated() {
		if (clientPrincipal != null && !"".equals(clientPrincipal))
			return true;
		if (userPrincipal != null && !"".equals(userPrincipal))
			return true;

		return false;
	}

	@Override
	public boolean isClientOnly() {
		if (userPrincipal != null && !"".equals(userPrincipal)) {

			return false;
		}

		return true;
	}

	@Override
	public Date getAccessTokenExpiry() {
		return accessTokenExpiry;
	}

	public void setAccessTokenExpiry(Date accessTokenExpiry) {
		this.accessTokenExpiry = accessTokenExpiry;
	}

	/**
	 * At exactly the expiry millisecond the token still counts as valid; only a time strictly past
	 * it is expired.
	 */
	@Override
	public boolean isAccessTokenExpires() {
		if (accessTokenExpiry == null) {
			return true;
		}

		if (System.currentTimeMillis() > accessTokenExpiry.getTime()) {
			return true;
		}
		return false;
	}
	public Object getPorperty(Object key) {
		return userProperties.get(key);
	}

}
