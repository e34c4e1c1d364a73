/*
 * Adapts a Hazelcast JCache ICache to DistributedCache, passing most calls straight through;
 * getOrCompute adds a double-checked fill guarded by a cluster-wide FencedLock.
 */
package com.dorsadex.spa.jnative.worker.module.distributed.services.cache;

import com.hazelcast.cache.ICache;
import com.hazelcast.cp.lock.FencedLock;
import com.dorsadex.spa.jnative.worker.module.distributed.services.DistributedCache;

import java.util.function.Supplier;

public class HazelcastDistributedCache implements DistributedCache {

    public static final String CACHE_NAME = "hzBotPluginsCache";
    public static final String LOCK_NAME = "objectCacheLock";

    private final ICache<String, Object> cache;
    private final FencedLock lock;

    public HazelcastDistributedCache(ICache<String, Object> cache, FencedLock lock) {
        this.cache = cache;
        this.lock = lock;
    }

    @Override
    public Object get(String key) {
        return cache.get(key);
    }

    @Override
    public <T> T getOrCompute(String key, Supplier<T> supplier) {
        // Fast path without locking: a hit returns at once, and the unchecked cast means a wrongly
        // typed value fails only where the caller uses it.
        Object cacheElement = cache.get(key);
        if (cacheElement != null) {
            return (T) cacheElement;
        }

        // One named lock guards every key, so computations for different keys also wait on each
        // other.
        lock.lock();
        try {
            // Read again under the lock because another member may have filled the key between the
            // first read and taking the lock; without it the supplier could run twice.
            cacheElement = cache.get(key);
            if (cacheElement == null) {
                cacheElement = supplier.get();
                cache.put(key, cacheElement);
            }

            return (T) cacheElement;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean remove(String key) {
        return cache.remove(key);
    }

    @Override
    public boolean remove(String key, Object oldValue) {
        return cache.remove(key, oldValue);
    }

    @Override
    public Object getAndPut(String key, Object value) {
        return cache.getAndPut(key, value);
    }

    @Override
    public Object getAndRemove(String key) {
        return cache.getAndRemove(key);
    }

}
