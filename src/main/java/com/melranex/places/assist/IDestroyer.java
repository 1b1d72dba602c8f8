package com.melranex.places.assist;

/**
 * A single method, so an anonymous class or a lambda can implement it.
 */
public interface IDestroyer {
    /**
     * Do Operation to release things at UI end
     */
    void destroy();
}
