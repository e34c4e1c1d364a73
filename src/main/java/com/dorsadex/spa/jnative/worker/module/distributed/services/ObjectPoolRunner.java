package com.dorsadex.spa.jnative.worker.module.distributed.services;

import java.io.Serializable;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Runs an action with one object taken from a pool. T is bound to Serializable, and R is whatever
 * the action returns.
 */
public interface ObjectPoolRunner<T extends Serializable, R> {

    /**
     * Execute the method using available object in the objects supplier.
     * Objects supplier should provide a freshly list of objects.
     *
     * @param objectsSupplier - objects supplier
     * @param action          - some method accepting one of existing object
     * @return action result
     */
    R executeUsingObjectPool(Supplier<List<T>> objectsSupplier, Function<T, R> action);

    /**
     * Execute the method using available object in the objects list.
     *
     * @param objects - list of object available for using
     * @param action  - some method accepting one of existing object
     * @return action result
     */
    R executeUsingObjectPool(List<T> objects, Function<T, R> action);

}
