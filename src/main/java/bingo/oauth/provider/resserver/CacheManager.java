/*
 * Storage of Authentication results keyed by access token string.
 */
package bingo.oauth.provider.resserver;

public interface CacheManager {

	Authentication get(String accessToken);

	void remove(String accessToken);

	void set(String accessToken, Authentication oauth2Authentication);


}
