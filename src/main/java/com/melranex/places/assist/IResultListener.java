package com.melranex.places.assist;

/**
 * Listener for some operations
 */
public interface IResultListener<D> {

    /**
     * Receives the outcome of an operation, with D as the result type.
     */
    public void onResult(D data);
}
