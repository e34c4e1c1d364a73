/*
 * Runs a caller's function with one object borrowed from a named pool, then hands the object back.
 * executeUsingObjectPool gets the object from borrowObject. borrowObject keeps calling the
 * processor, sleeping between tries and reloading the candidate list when the polling interval
 * says so, until it gets an object or the timeout passes. The object is returned in a finally
 * block, so it goes back whether the function succeeds or throws. Any exception from borrowing or
 * from the function reaches the caller wrapped in ObjectPoolException.
 */
package com.dorsadex.spa.jnative.worker.module.distributed.services.impl;

import com.dorsadex.spa.jnative.worker.module.distributed.services.ObjectPoolProcessor;
import com.dorsadex.spa.jnative.worker.module.distributed.services.ObjectPoolRunner;
import com.dorsadex.spa.jnative.worker.module.distributed.services.impl.exception.ObjectPoolException;

import java.io.Serializable;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HazelcastObjectPoolRunner<T extends Serializable, R> implements ObjectPoolRunner<T, R> {

    private static final Logger logger = LoggerFactory.getLogger(HazelcastObjectPoolRunner.class);

    private static final String ERROR_MESSAGE = "Failed to execute object-pool body";

    private final ObjectPoolProcessor<T> objectPoolProcessor;
    private final String poolId;

    /**
     * A negative polling interval means the candidate list is fetched once per borrow; zero
     * refetches it on every try.
     */
    private final long pollingIntervalMs;
    private final long timeoutMs;
    private final int sleepBetweenChecksMillis;

    public HazelcastObjectPoolRunner(ObjectPoolProcessor<T> objectPoolProcessor, String poolId,
                                     long pollingIntervalMs, long timeoutMs, int sleepBetweenChecksMillis) {
        if (StringUtils.isBlank(poolId)) {
            throw new IllegalArgumentException("poolId should not be null or empty");
        }

        this.objectPoolProcessor = objectPoolProcessor;
        this.poolId = poolId;
        this.pollingIntervalMs = pollingIntervalMs;
        this.timeoutMs = timeoutMs;
        this.sleepBetweenChecksMillis = sleepBetweenChecksMillis;
    }

    @Override
    public R executeUsingObjectPool(Supplier<List<T>> sharedObjectsSupplier, Function<T, R> sharedObjectProcessor) {
        logger.trace("Executing ObjectPoolPlugin");
        T poolableObject = null;
        try {
            poolableObject = borrowObject(sharedObjectsSupplier, poolId, pollingIntervalMs, timeoutMs);
            return sharedObjectProcessor.apply(poolableObject);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared before wrapping the exception.
            Thread.currentThread().interrupt();
            throw new ObjectPoolException(ERROR_MESSAGE, e);
        } catch (Exception e) {
            // This also wraps the IllegalArgumentException for an empty list and the
            // IllegalStateException for a timeout.
            throw new ObjectPoolException(ERROR_MESSAGE, e);
        } finally {
            // Null when borrowing failed; nothing was taken, so nothing is returned.
            if (poolableObject != null) {
                try {
                    objectPoolProcessor.returnObject(poolId, poolableObject);
                } catch (Exception e) {
                    // A failed return is only logged, so it neither hides the function's result
                    // nor replaces its exception.
                    logger.error("Failed to return object to the pool {}", poolId, e);
                }
            }
        }
    }

    @Override
    public R executeUsingObjectPool(List<T> sharedObjects, Function<T, R> sharedObjectProcessor) {
        // The supplier yields the same list on every reload, so the polling interval changes
        // nothing here.
        return executeUsingObjectPool(() -> sharedObjects, sharedObjectProcessor);
    }

    private T borrowObject(Supplier<List<T>> sharedObjectsSupplier, String poolId,
                           Long pollingInterval, Long waitTimeout) throws InterruptedException {
        List<T> availableObjects = null;
        long startTime = System.currentTimeMillis();
        long latestPollTime = startTime;
        boolean timeout;
        do {
            // The list counts as outdated once pollingInterval milliseconds have passed since the
            // last load; e.g. with 1000 ms, a try at 1200 ms after loading fetches a fresh list.
            boolean objectsOutdated = pollingInterval >= 0 &&
                    System.currentTimeMillis() - latestPollTime >= pollingInterval;
            if (availableObjects == null || objectsOutdated) {
                availableObjects = sharedObjectsSupplier.get();
                logger.trace("Loaded object list for selection from pool '{}'", poolId);
                latestPollTime = System.currentTimeMillis();
            }
            // Checked on every try, so a reload that yields an empty list also ends the wait at
            // once.
            if (availableObjects.isEmpty()) {
                throw new IllegalArgumentException("Empty pool '" + poolId + '\'');
            }
            T poolableObject = objectPoolProcessor.borrowObject(poolId, availableObjects);
            if (poolableObject != null) {
                logger.trace("Object '{}' was borrowed from pool '{}'", poolableObject, poolId);
                return poolableObject;
            }
            Thread.sleep(sleepBetweenChecksMillis);
            // The timeout is tested only after a failed try and a sleep, so at least one try
            // always happens; with a 120000 ms timeout and 50 ms sleep this allows at most about
            // 2400 tries, fewer when each try takes longer.
            timeout = System.currentTimeMillis() - startTime >= waitTimeout;
        } while (!timeout);

        logger.debug("Exceeded timeout {} threshold for pool '{}'", waitTimeout, poolId);

        throw new IllegalStateException("Exceeded waiting threshold for pool " + poolId);
    }
}
