/*
 * Looks up an already-running Hazelcast client by its configured instance name, retrying with a
 * linearly growing pause, and turns a failed lookup into ObjectPoolHzInitializationException. It
 * never creates a client; HazelcastConfig must have done so under the same name.
 */
package com.dorsadex.spa.jnative.worker.module.distributed.services.config;

import com.google.common.util.concurrent.Uninterruptibles;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.core.HazelcastInstance;
import com.dorsadex.spa.jnative.worker.module.distributed.services.impl.exception.ObjectPoolHzInitializationException;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HazelcastInstanceProvider {

    private static final Logger logger = LoggerFactory.getLogger(HazelcastInstanceProvider.class);

    private final DistributedServiceConnectionProperties distributedServiceConnectionProperties;

    public HazelcastInstanceProvider(DistributedServiceConnectionProperties distributedServiceConnectionProperties) {
        this.distributedServiceConnectionProperties = distributedServiceConnectionProperties;
    }

    public HazelcastInstance getHzInstanceWithRetry(int maxAttempts, int waitingPeriodSec) {
        Exception lastException = null;
        int count = 0;

        while (count < maxAttempts) {
            try {
                HazelcastInstance hazelcastInstance = HazelcastClient.getHazelcastClientByName(distributedServiceConnectionProperties.getHazelcastBotPluginInstanceName());

                if (null != hazelcastInstance) {
                    return hazelcastInstance;
                }

            } catch (Exception e) {
                lastException = e;
                logger.warn("Can't fetch hazelcast instance.", e);
            } finally {
                // In finally, so it runs after every attempt, including a successful one and the
                // last: with 5 attempts and 5 s the pauses are 0, 5, 10, 15 and 20 s, 50 s in all.
                Uninterruptibles.sleepUninterruptibly((long) count * waitingPeriodSec, TimeUnit.SECONDS);
                count++;
            }
        }

        // The last exception thrown wins even if later attempts returned null; the message form is
        // used only when no attempt threw.
        if (null != lastException) {
            throw new ObjectPoolHzInitializationException(lastException);
        }

        throw new ObjectPoolHzInitializationException("Worker can't work correctly, because it can not fetch hazelcast instance");
    }

    /**
     * Uses the configured retry count and wait, 5 and 5 by default.
     */
    public HazelcastInstance getHzInstanceWithRetry() {
        return getHzInstanceWithRetry(
                distributedServiceConnectionProperties.getHazelcastClientInitializationRetryCount(),
                distributedServiceConnectionProperties.getHazelcastClientInitializationRetryWaitSecs()
        );
    }
}
