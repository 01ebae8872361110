/*
 * Mutable pair of a LockHolder and a value of type E. Both fields stay null until their setters
 * are called.
 */
package com.ixrarel.cache.element;

public class LockedObject<E> {

    private LockHolder lock;

    private E value;

    public LockHolder getLock() {
        return lock;
    }

    public void setLock(LockHolder lock) {
        this.lock = lock;
    }

    public E getValue() {
        return value;
    }

    public void setValue(E value) {
        this.value = value;
    }

}
