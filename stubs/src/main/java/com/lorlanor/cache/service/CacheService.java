// Stand-in for the maker's cache library (com.lorlanor.cache), which no registry serves:
// only what this library calls, handed on to the service's Spring CacheManager.
package com.lorlanor.cache.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

public class CacheService {

	@Autowired
	private CacheManager cacheManager;

	/**
	 * The value cached under the key in the named cache, or null where the cache or the key is
	 * absent.
	 */
	public <T> T get( String cacheName, String key, Class<T> type ) {
		Cache cache = cacheManager.getCache( cacheName );
		return cache == null ? null : cache.get( key, type );
	}
}
