/*
 * Generic lookup contract that returns a value of type V for a key of type K.
 */
package com.melranex.places.assist;

public interface IObjectGetter<K,V> {
    V getObject(K key);
}
