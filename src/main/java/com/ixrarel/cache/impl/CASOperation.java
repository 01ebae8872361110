package com.ixrarel.cache.impl;

/**
 * A CASOperation implements a method to replace (at CAS) a value given an original value.
 * <p/>
 * Implementations of this interface are used for the {@link SpyMemcached#cas(String, CASOperation)} method.
 *
 * @see SpyMemcached#cas(String, CASOperation)
 */
public interface CASOperation<T> {

    /**
     * Returns the new value to be stored given the current value.
     *
     * @param current the current value of the stored element.
     * @return the new value for the element, may be the current value if
     *         no need to change it.
     */
    T getNewValue(T current);
}
