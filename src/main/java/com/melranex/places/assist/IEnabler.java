/*
 * Single-method contract for switching a component on or off.
 */
package com.melranex.places.assist;

public interface IEnabler {
    void setEnabled(boolean enabled);
}
