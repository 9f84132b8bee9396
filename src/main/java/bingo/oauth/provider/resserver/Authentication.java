package bingo.oauth.provider.resserver;

import java.io.Serializable;
import java.util.Date;

public interface Authentication extends Serializable {


	public String getResourceId();

	public String getAccessToken();

	public Date getAccessTokenExpiry();

	/**
	 * True means the token must not be used from cache; a missing expiry also counts as expired in
	 * OAuthAuthentication.
	 */
	public boolean isAccessTokenExpires();

	public String getClientPrincipal();

	public String getUserPrincipal();

	public boolean isAuthenticated();

	public boolean isClientOnly();

}
