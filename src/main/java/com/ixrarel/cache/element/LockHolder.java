/*
 * Serializable marker whose only state is the time in milliseconds when the instance was created.
 */
package com.ixrarel.cache.element;

import java.io.Serializable;

/**
 * 创建缓存锁对象
 */
public class LockHolder implements Serializable {

    private static final long serialVersionUID = -5068741196032673365L;

    private long timestamp = System.currentTimeMillis();

    public long getTimestamp() {
        return timestamp;
    }

}
