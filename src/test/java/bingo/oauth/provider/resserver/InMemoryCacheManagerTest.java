/*
 * Checks how InMemoryCacheManager limits its size and clears expired entries. A set at
 * topCacheSize evicts the soonest-expiring entry, and an entry without an expiry goes before any
 * timed one. Every flushInterval-th set sweeps expired entries, which stay retrievable until then.
 */
package bingo.oauth.provider.resserver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import bingo.oauth.provider.resserver.auth.OAuthAuthentication;

import java.util.Date;

import org.junit.Test;

public class InMemoryCacheManagerTest {

	private final InMemoryCacheManager cacheManager = new InMemoryCacheManager();

	@Test
	public void atTopCacheSizeTheSoonestExpiringEntryIsDropped() {
		// With room for two, the third set must evict one entry.
		cacheManager.setTopCacheSize(2);
		set("later", 20000);
		set("soonest", 5000);
		set("new", 10000);
		assertNull(cacheManager.get("soonest"));
		assertNotNull(cacheManager.get("later"));
		assertNotNull(cacheManager.get("new"));
	}

	@Test
	public void atTopCacheSizeAnEntryWithoutExpiryIsDroppedFirst() {
		cacheManager.setTopCacheSize(2);
		// The expiry stays null here, unlike entries made through the helper.
		cacheManager.set("no-expiry", new OAuthAuthentication("no-expiry", null));
		set("later", 20000);
		set("new", 10000);
		assertNull(cacheManager.get("no-expiry"));
		assertNotNull(cacheManager.get("later"));
	}

	@Test
	public void everyFlushIntervalthSetSweepsOutExpiredEntries() {
		// The third set triggers the sweep. After only two sets the expired entry is still
		// returned.
		cacheManager.setFlushInterval(3);
		set("expired", -1000);
		set("live", 10000);
		assertNotNull(cacheManager.get("expired"));
		set("new", 10000);
		assertNull(cacheManager.get("expired"));
		assertNotNull(cacheManager.get("live"));
		assertNotNull(cacheManager.get("new"));
	}

	/**
	 * The expiry is relative to now, so a negative offset makes the entry already expired.
	 */
	private void set(String accessToken, long expiresInMillis) {
		OAuthAuthentication authentication = new OAuthAuthentication(accessToken, null);
		authentication.setAccessTokenExpiry(new Date(System.currentTimeMillis()
				+ expiresInMillis));
		cacheManager.set(accessToken, authentication);
	}

}
