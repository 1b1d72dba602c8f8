/*
 * Contract for components that react to the back key and return a boolean result.
 */
package com.melranex.places.assist;

public interface IBackPresser {
    boolean onBackPressed();
}
