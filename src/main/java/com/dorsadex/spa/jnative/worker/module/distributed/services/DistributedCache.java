package com.dorsadex.spa.jnative.worker.module.distributed.services;

import java.util.function.Supplier;

/**
 * Contract for a key-value cache shared between worker JVMs; the only bound implementation is
 * either the Hazelcast one or StubCache.
 */
public interface DistributedCache {

    /**
     * Get value by key from cache
     */
    Object get(String key);

    /**
     * Get value by key from cache. If there is no value for this key,
     * a distributed lock will be acquired and value computation will be executed
     *
     * @param key      - String
     * @param supplier - Supplier#get is invoked when cache value cannot be found
     * @return value
     */
    <T> T getOrCompute(String key, Supplier<T> supplier);

    /**
     * Returns true only if an entry for the key existed and was removed.
     */
    boolean remove(String key);

    /**
     * Removes only while the current value equals oldValue.
     */
    boolean remove(String key, Object oldValue);

    Object getAndPut(String key, Object value);

    Object getAndRemove(String key);

}
