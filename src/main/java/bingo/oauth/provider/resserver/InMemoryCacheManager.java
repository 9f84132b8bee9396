/*
 * Keeps Authentication results in memory by access token, with a delay queue ordered by token
 * expiry used to purge entries. Each set counts calls. On every flushInterval-th call it drains
 * all expired queue entries from the map. When the map is at topCacheSize, it evicts the entry
 * with the earliest expiry before storing the new one. get and remove touch only the map.
 */
package bingo.oauth.provider.resserver;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class InMemoryCacheManager implements CacheManager {

	private static final int DEFAULT_FLUSH_INTERVAL = 1000;
	private static final int DEFAULT_TOP_CACHE_SIZE = 5000;

	/**
	 * Queue element whose delay is the milliseconds left until expiry. DelayQueue.poll hands it
	 * out only once that delay is zero or negative, while peek returns the soonest-expiring
	 * element whatever its delay.
	 */
	private static class Expiry<T> implements Delayed {

		private final long expiry;

		private final T value;

		public Expiry(T value, Date date) {
			this.value = value;
			// A missing expiry counts as already expired.
			this.expiry = date == null ? 0 : date.getTime();
		}

		public int compareTo(Delayed other) {
			if (this == other) {
				return 0;
			}
			long diff = this.getDelay(TimeUnit.MILLISECONDS)
					- other.getDelay(TimeUnit.MILLISECONDS);
			return (diff == 0 ? 0 : ((diff < 0) ? -1 : 1));
		}

		public long getDelay(TimeUnit unit) {
			return expiry - System.currentTimeMillis();
		}

		public T getValue() {
			return value;
		}

	}

	private int flushInterval = DEFAULT_FLUSH_INTERVAL;

	public void setFlushInterval(int flushInterval) {
		this.flushInterval = flushInterval;
	}

	public void setTopCacheSize(int topCacheSize) {
		this.topCacheSize = topCacheSize;
	}

	private AtomicInteger flushCounter = new AtomicInteger(0);
	private int topCacheSize = DEFAULT_TOP_CACHE_SIZE;
	private final ConcurrentHashMap<String, Authentication> cacheStore = new ConcurrentHashMap<String, Authentication>();
	private final DelayQueue<Expiry<String>> expiryQueue = new DelayQueue<Expiry<String>>();

	@Override
	public Authentication get(String accessToken) {
		return cacheStore.get(accessToken);
	}

	@Override
	public void set(String accessToken, Authentication oauth2Authentication) {
		// With the default interval of 1000, the counter reaches 1000 on the 1000th set, triggers
		// a flush and restarts at 0.
		if (flushCounter.incrementAndGet() >= flushInterval) {
			flush();
			flushCounter.set(0);
		}

		if (cacheStore.size() >= topCacheSize) {
			this.remove();
		}

		cacheStore.put(accessToken, oauth2Authentication);
		// Tokens without an expiry count as expired, so they are queued as already expired and the
		// next flush or eviction at capacity drops them. The queue uses the Authentication's own
		// token, which matches the map key only when callers pass that same token.
		expiryQueue.put(new Expiry<String>(oauth2Authentication
				.getAccessToken(), oauth2Authentication
				.getAccessTokenExpiry()));
	}

	@Override
	public void remove(String accessToken) {
		cacheStore.remove(accessToken);
	}

	public void clear() {
		cacheStore.clear();
		expiryQueue.clear();
	}

	private void flush() {
		for (Expiry<String> expiry = expiryQueue.poll(); expiry != null; expiry = expiryQueue
				.poll()) {
			cacheStore.remove(expiry.getValue());
		}
	}

	/**
	 * peek returns the head even when it has not yet expired, so at capacity the entry closest to
	 * expiry is dropped. On an empty queue nothing is evicted.
	 */
	private void remove() {
		Expiry<String> expiry = expiryQueue.peek();
		if (expiry != null) {
			expiryQueue.remove(expiry);
			cacheStore.remove(expiry.getValue());
		}
	}


}
