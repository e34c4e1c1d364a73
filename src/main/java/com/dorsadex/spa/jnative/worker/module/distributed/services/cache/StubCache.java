/*
 * Keeps cache entries in a ConcurrentHashMap local to this JVM and maps each DistributedCache call
 * onto the matching map operation; getOrCompute is synchronized, so two such calls on one missing
 * key run the supplier only once.
 */
package com.dorsadex.spa.jnative.worker.module.distributed.services.cache;

import com.dorsadex.spa.jnative.worker.module.distributed.services.DistributedCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Mock-mode cache: kept in memory of this JVM only, shared with no other worker.
 */
public class StubCache implements DistributedCache {

    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    @Override
    public Object get(String key) {
        return cache.get(key);
    }

    @Override
    public synchronized <T> T getOrCompute(String key, Supplier<T> supplier) {
        Object cacheElement = cache.get(key);
        if (cacheElement == null) {
            cacheElement = supplier.get();
            cache.put(key, cacheElement);
        }
        // The cast is unchecked, so asking for a type other than the stored one fails with
        // ClassCastException at the caller.
        return (T) cacheElement;
    }

    @Override
    public boolean remove(String key) {
        return cache.remove(key) != null;
    }

    @Override
    public boolean remove(String key, Object oldValue) {
        return cache.remove(key, oldValue);
    }

    @Override
    public Object getAndPut(String key, Object value) {
        // Returns the previous value, or null if the key was absent.
        return cache.put(key, value);
    }

    @Override
    public Object getAndRemove(String key) {
        return cache.remove(key);
    }
}
