package com.dorsadex.spa.jnative.worker.module.distributed.services.impl.exception;

/**
 * Unchecked failure of an object-pool run: no object could be borrowed, or the action failed.
 */
public class ObjectPoolException extends RuntimeException {

    public ObjectPoolException(String message, Throwable cause) {
        super(message, cause);
    }
}
