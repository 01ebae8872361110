/*
 * Serializable holder for a group name and the time in milliseconds when the instance was built.
 * Neither value can change after construction.
 */
package com.ixrarel.cache.element;

import java.io.Serializable;

/**
 * 缓存键分组。用于分组失效。
 */
public class Group implements Serializable {
    /**
     * 生成序列id
     */
    private static final long serialVersionUID = 1904142919722137934L;

    private long timestamp = System.currentTimeMillis();

    private String name;

    public Group(String group) {
        super();
        name = group;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return name;
    }

}
