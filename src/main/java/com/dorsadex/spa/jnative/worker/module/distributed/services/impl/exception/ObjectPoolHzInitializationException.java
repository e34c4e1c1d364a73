/*
 * Unchecked exception built from either a message or a wrapped cause, so throwers need not declare
 * it.
 */
package com.dorsadex.spa.jnative.worker.module.distributed.services.impl.exception;

public class ObjectPoolHzInitializationException extends RuntimeException {

    public ObjectPoolHzInitializationException(String message) {
        super(message);
    }

    /**
     * The message comes from the cause's toString, or is null when the cause is null.
     */
    public ObjectPoolHzInitializationException(Throwable e) {
        super(e);
    }
}
