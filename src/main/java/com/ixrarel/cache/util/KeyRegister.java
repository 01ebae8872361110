/*
 * Collects keys for each thread in an insertion-ordered set, so a duplicate is stored once and get
 * iterates in registration order. A thread sees only its own set, and clear empties only that set.
 */
package com.ixrarel.cache.util;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 组记录器
 */
public class KeyRegister {

    private final static ThreadLocal<Set<String>> register = new ThreadLocal<Set<String>>() {
        protected LinkedHashSet<String> initialValue() {
            return new LinkedHashSet<String>();
        }
    };

    public void regist(String key) {
        register.get().add(key);
    }

    public Iterator<String> get() {
        return register.get().iterator();
    }

    public void clear() {
        register.get().clear();
    }
}
