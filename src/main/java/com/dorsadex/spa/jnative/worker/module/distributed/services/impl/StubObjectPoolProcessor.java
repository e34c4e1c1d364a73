/*
 * ObjectPoolProcessor whose borrow yields nothing and whose return does nothing;
 * ObjectPoolProcessorConfig registers it when jnw-module-service-mock-enabled is "true".
 */
package com.dorsadex.spa.jnative.worker.module.distributed.services.impl;

import com.dorsadex.spa.jnative.worker.module.distributed.services.ObjectPoolProcessor;

import java.io.Serializable;
import java.util.List;

class StubObjectPoolProcessor<T extends Serializable> implements ObjectPoolProcessor<T> {

    @Override
    public T borrowObject(String poolId, List<T> availableObjects) {
        // Null tells HazelcastObjectPoolRunner that no object is free, so it retries until its
        // timeout.
        return null;
    }

    @Override
    public void returnObject(String poolId, Object poolableObject) {

    }
}
