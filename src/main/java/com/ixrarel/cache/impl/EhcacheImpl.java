/*
 * Adapts an Ehcache region to the Cache interface. The constructor gets the singleton CacheManager
 * and looks up the named cache, creating it with the manager's defaults when it does not exist.
 * get, set and remove pass String keys straight through as Element keys, and get unwraps the
 * stored object or returns null on a miss.
 */
package com.ixrarel.cache.impl;

import com.ixrarel.cache.Cache;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用ehcache存储数据。
 */
public class EhcacheImpl implements Cache {

    private static Logger log = LoggerFactory.getLogger(EhcacheImpl.class);

    /**
     * ehcache
     */
    private Ehcache ehcache;

    private CacheManager cm;

    public EhcacheImpl(String cacheName) {
        log.info("ehcache is being initiated.");
        cm = CacheManager.create();
        ehcache = cm.getCache(cacheName);
        if (ehcache == null) {
            // The cache is added and then looked up again, so that ehcache is non-null for every
            // later call.
            cm.addCache(cacheName);
            ehcache = cm.getCache(cacheName);
        }
    }

    public EhcacheImpl() {
        this("ehcache");
    }

    public void clear() {
        log.info("ehcache is cleared.");
        ehcache.removeAll();
    }

    public Object get(String key) {
        log.debug("Getting object '{}' from ehcache.", key);
        Element element = ehcache.get(key);
        if (element == null) {
            log.debug("The object '{}' is not found in ehcache.", key);
            return null;
        }

        log.debug("The object '{}' is found in ehcache.", key);
        return element.getObjectValue();
    }

    public void remove(String key) {
        log.debug("Remove object '{}' from ehcache.", key);
        ehcache.remove(key);
    }

    public void set(String key, Object obj) {
        log.debug("Adding or updating Object '{}' in ehcache.", key);
        ehcache.put(new Element(key, obj));
    }

    public void shutdown() {
        log.info("ehcache is shutting down.");
        // This stops the whole shared manager, so it affects every cache the manager holds, not
        // just this one.
        cm.shutdown();
    }

    public Ehcache getEhcache() {
        return ehcache;
    }

}
