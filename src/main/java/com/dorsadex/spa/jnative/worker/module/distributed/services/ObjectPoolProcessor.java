/*
 * Declares a pool that lends one of the given serializable objects under a pool name and later
 * takes it back.
 */
package com.dorsadex.spa.jnative.worker.module.distributed.services;

import java.io.Serializable;
import java.util.List;

public interface ObjectPoolProcessor<T extends Serializable> {

    T borrowObject(String poolName, List<T> objects);

    void returnObject(String poolName, Object poolableObject);

}
