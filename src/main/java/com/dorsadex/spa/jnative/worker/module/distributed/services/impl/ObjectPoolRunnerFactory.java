/*
 * Builds pool runners that all share the one injected ObjectPoolProcessor. Polling, timeout and
 * sleep settings come from configuration when the caller leaves them null. createObjectPoolRunner
 * rejects a blank pool id before any runner is built.
 */
package com.dorsadex.spa.jnative.worker.module.distributed.services.impl;

import com.dorsadex.spa.jnative.worker.module.distributed.services.ObjectPoolProcessor;
import com.dorsadex.spa.jnative.worker.module.distributed.services.ObjectPoolRunner;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ObjectPoolRunnerFactory<T extends Serializable, R> {

    private final ObjectPoolProcessor<T> objectPoolProcessor;

    private final long defaultPollingIntervalMs;
    private final long defaultTimeoutMs;
    private final int defaultSleepBetweenChecksMillis;

    @Autowired
    public ObjectPoolRunnerFactory(ObjectPoolProcessor<T> objectPoolProcessor,
                                   @Value("${object.pool.polling.interval.in.millis:-1}") Long pollingIntervalMs,
                                   @Value("${object.pool.timeout.in.millis:120000}") Long timeoutMs,
                                   @Value("${object.pool.sleep.between.checks.in.millis:50}") Integer sleepBetweenChecksMillis) {
        this.objectPoolProcessor = objectPoolProcessor;
        this.defaultPollingIntervalMs = pollingIntervalMs;
        this.defaultTimeoutMs = timeoutMs;
        this.defaultSleepBetweenChecksMillis = sleepBetweenChecksMillis;
    }

    public ObjectPoolRunner<T, R> createObjectPoolRunner(String poolId) {
        // All three settings fall back to the configured defaults.
        return createObjectPoolRunner(poolId, null, null, null);
    }

    public ObjectPoolRunner<T, R> createObjectPoolRunner(String poolId,
                                                         Long pollingIntervalMs, Long timeoutMs, Integer sleepBetweenChecksMillis) {
        if (StringUtils.isBlank(poolId)) {
            throw new IllegalArgumentException("poolId should not be null or empty");
        }

        // Each null argument is replaced on its own; e.g. passing only a 5000 ms timeout keeps the
        // default -1 polling and 50 ms sleep.
        return new HazelcastObjectPoolRunner<>(objectPoolProcessor,
                poolId,
                pollingIntervalMs != null ? pollingIntervalMs : defaultPollingIntervalMs,
                timeoutMs != null ? timeoutMs : defaultTimeoutMs,
                sleepBetweenChecksMillis != null ? sleepBetweenChecksMillis : defaultSleepBetweenChecksMillis);
    }
}
