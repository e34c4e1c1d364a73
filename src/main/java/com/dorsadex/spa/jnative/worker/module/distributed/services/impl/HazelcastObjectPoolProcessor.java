/*
 * Keeps a cluster-wide record of which pooled objects are checked out. It uses one entry per pool
 * id in a shared Hazelcast map, whose value maps each borrowed object to the UUID of the member
 * that took it. Borrowing and returning both take the same cluster lock, read the pool's map,
 * change it and write it back under the pool id, so concurrent members apply their changes one at
 * a time. An object counts as free whenever it is absent from its pool's map.
 */
package com.dorsadex.spa.jnative.worker.module.distributed.services.impl;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.dorsadex.spa.jnative.worker.module.distributed.services.ObjectPoolProcessor;
import com.dorsadex.spa.jnative.worker.module.distributed.services.config.DistributedServiceConnectionProperties;
import com.dorsadex.spa.jnative.worker.module.distributed.services.config.HazelcastInstanceProvider;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HazelcastObjectPoolProcessor<T extends Serializable> implements ObjectPoolProcessor<T> {

    private static final Logger logger = LoggerFactory.getLogger(HazelcastObjectPoolProcessor.class);
    private static final String OBJECT_POOL_CACHE_ACCESS_LOCK = "objectPoolCacheAccessLock";
    private static final String OBJECT_POOL_CACHE_NAME = "objectPoolCache";

    /**
     * UUID of this member's local endpoint, stored as the owner of each object this instance
     * borrows; returnObject does not check it.
     */
    private String hazelcastClientUuid;
    private Map<String, Map<Object, String>> poolCache;
    private Lock lock;


    public HazelcastObjectPoolProcessor(DistributedServiceConnectionProperties distributedServiceConnectionProperties) {
        HazelcastInstanceProvider hazelcastInstanceProvider = new HazelcastInstanceProvider(distributedServiceConnectionProperties);
        HazelcastInstance hazelcastInstance = hazelcastInstanceProvider.getHzInstanceWithRetry();
        poolCache = hazelcastInstance.getMap(OBJECT_POOL_CACHE_NAME);
        // One lock name covers every pool id, so a borrow in one pool also waits for work on any
        // other pool.
        lock = hazelcastInstance.getCPSubsystem().getLock(OBJECT_POOL_CACHE_ACCESS_LOCK);
        hazelcastClientUuid = hazelcastInstance.getLocalEndpoint().getUuid().toString();
    }

    @Override
    public T borrowObject(String poolId, List<T> availableObjects) {
        logger.trace("Trying to borrow object from pool '{}', available objects size = {}", poolId, availableObjects.size());
        //Checking whether any of the specified objects is already borrowed from the pool
        T result = null;
        // The read-check-write sequence must stay under the lock; otherwise two members could read
        // the same pool map and both claim the same object.
        lock.lock();
        try {
            Map<Object, String> pool = getPoolById(poolId);
            // Objects are tried in list order and the first one not in the pool map wins; e.g.
            // with [a, b, c] and a already borrowed, b is recorded and returned.
            for (T availableObject : availableObjects) {
                if (!contains(pool, availableObject)) {
                    pool.put(availableObject, hazelcastClientUuid);
                    // The shared entry changes only when the updated map is written back under the
                    // pool id, so this call must follow every change to the fetched map.
                    updatePoolCache(poolId, pool);
                    result = availableObject;
                    break;
                }
            }
            // Null means every listed object is currently borrowed; the caller decides whether to
            // retry.
            if (result == null) {
                logger.trace("Failed to borrow object from pool '{}' (borrowed {}, checked {})", poolId, pool.size(), availableObjects.size());
            }

            return result;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void returnObject(String poolId, Object poolableObject) {
        lock.lock();
        try {
            Map<Object, String> pool = getPoolById(poolId);
            // Removal matches by equals and hashCode and ignores which member borrowed the object;
            // returning an object that is not borrowed leaves the map as it was but still rewrites
            // it.
            pool.remove(poolableObject);
            updatePoolCache(poolId, pool);
            logger.trace("Returned object '{}' to pool '{}'", poolableObject, poolId);
        } finally {
            lock.unlock();
        }
    }

    private Map<Object, String> getPoolById(String poolId) {
        Map<Object, String> pool = poolCache.get(poolId);
        // A missing pool is created empty and stored at once, so the first borrow for any pool id
        // starts with nothing borrowed.
        if (pool == null) {
            pool = new HashMap<>();
            updatePoolCache(poolId, pool);
        }
        return pool;
    }

    private void updatePoolCache(String poolId, Map<Object, String> pool) {
        // IMap.set is preferred when available because, unlike put, it does not return the
        // previous value.
        if (poolCache instanceof IMap) {
            IMap<String, Map<Object, String>> imapPoolCache = (IMap<String, Map<Object, String>>) poolCache;
            imapPoolCache.set(poolId, pool);
        } else {
            poolCache.put(poolId, pool);
        }
    }

    private boolean contains(Map<Object, String> borrowedObjects, Object object) {
        return borrowedObjects.containsKey(object);
    }
}
