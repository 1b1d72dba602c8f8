/*
 * Abstract base for result types; clear() is an empty hook for subclasses.
 */
package com.melranex.places.assist;

public abstract class BaseResult {
    protected void clear() {

    }
}
