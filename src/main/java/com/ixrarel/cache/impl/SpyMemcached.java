/*
 * Implements the Cache interface over memcached servers reached through the spymemcached client.
 * Every method builds its server key as keyPrefix + key and passes it through Utils.encodeKey, so
 * get, set, add, remove and cas all map a logical key to the same stored key. Each asynchronous
 * call waits at most timeout seconds for its Future. On failure it cancels the Future, logs a
 * warning and yields null or false instead of throwing. cas differs: it throws when op is null or
 * nothing is stored. Writes use expInSecond as the expiry.
 */
package com.ixrarel.cache.impl;

import com.ixrarel.cache.Cache;
import com.ixrarel.cache.util.Utils;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.BinaryConnectionFactory;
import net.spy.memcached.CASResponse;
import net.spy.memcached.CASValue;
import net.spy.memcached.MemcachedClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用Memcached作为缓存。
 */
public class SpyMemcached implements Cache {

    static {
        // This runs in a static block, so the property is set before any constructor builds a
        // client; it routes the client library's own logging to SLF4J.
        System.setProperty("net.spy.log.LoggerImpl", "net.spy.memcached.compat.log.SLF4JLogger");
    }

    private static Logger log = LoggerFactory.getLogger(SpyMemcached.class);

    private MemcachedClient memcached;

    /**
     * That is 2,592,000 seconds. Memcached reads expiry values above 30 days as absolute Unix
     * times, so this is the longest relative expiry.
     */
    private int expInSecond = 60 * 60 * 24 * 30; // 30 Days

    /**
     * Null until set. While it is null, every key gets a literal "null" prefix.
     */
    private String keyPrefix;

    /**
     * Seconds that each operation waits on its Future before giving up.
     */
    private int timeout = 2;

    public SpyMemcached(String addrs, boolean isBinary) {
        log.info("Memcached client is being initiated.");
        try {
            if (isBinary) {
                // The binary protocol is used only when isBinary is true; otherwise the client
                // uses its default text protocol. AddrUtil parses addrs as host:port entries, e.g.
                // "h1:11211 h2:11211".
                memcached = new MemcachedClient(new BinaryConnectionFactory(),
                        AddrUtil.getAddresses(addrs));
            } else {
                memcached = new MemcachedClient(AddrUtil.getAddresses(addrs));
            }

        } catch (IOException e) {
            log.error("init memcached client error.", e);
            // The exception is rethrown unchecked so that a failed setup aborts construction and
            // never leaves memcached unset.
            throw new RuntimeException(e);
        }
    }

    public void setExpInSecond(int expInSecond) {
        this.expInSecond = expInSecond;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void remove(String key) {
        log.debug("Remove object '{}' from memcached.", key);
        Future<Boolean> f = memcached.delete(Utils.encodeKey(keyPrefix + key));
        try {
            f.get(timeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            // The Future is cancelled without interrupting, and the failure is only logged, so
            // callers never see a failed delete.
            f.cancel(false);
            log.warn("Memcached client exception.", e);
        }
    }

    public void clear() {
        log.info("Memcached is cleared.");
        // flush invalidates items on every connected server, including keys that do not carry
        // keyPrefix.
        memcached.flush();
    }

    public Object get(String key) {
        log.debug("Getting object '{}' from memcached.", key);
        Object val = null;
        Future<Object> f = memcached.asyncGet(Utils.encodeKey(keyPrefix + key));
        try {
            val = f.get(timeout, TimeUnit.SECONDS);
            if (val == null) {
                log.debug("The object '{}' is not found in the memcached.", key);
                return null;
            } else {
                log.debug("The object '{}' is found in the memcached.", key);
                return val;
            }
        } catch (Exception e) {
            f.cancel(false);
            log.warn("Memcached client exception.", e);

        }
        // This is reached only after an exception, so a timeout looks the same to callers as a
        // cache miss.
        return null;
    }

    public void set(String key, Object val) {
        log.debug("Adding or updating Object '{}' in the memcached.", key);
        // The outer try catches errors raised while queuing the set or encoding the key; the inner
        // one handles waiting for the result.
        try {
            Future<Boolean> f = memcached.set(Utils.encodeKey(keyPrefix + key), expInSecond, val);
            try {
                f.get(timeout, TimeUnit.SECONDS);
            } catch (Exception e) {
                f.cancel(false);
                log.warn("Memcached client exception.", e);
            }
        } catch (Exception e) {
            log.error("set cache error.", e);
        }
    }

    public void shutdown() {
        log.info("Memcached client is shutting down.");
        memcached.shutdown();
    }

    public void setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public boolean add(String key, Object val) {
        // add stores only when the key is absent. true means this call created the entry; false
        // covers both an existing key and any failure.
        Future<Boolean> f = memcached.add(Utils.encodeKey(keyPrefix + key), expInSecond, val);
        try {
            return f.get(timeout, TimeUnit.SECONDS).booleanValue();
        } catch (Exception e) {
            f.cancel(false);
            log.warn("Memcached client exception.", e);
        }
        return false;
    }

    public <T> boolean cas(String key, CASOperation<T> op) {
        if (op == null) {
            throw new IllegalArgumentException("CASOperation could not be null");
        }

        // gets blocks and returns the current value together with its CAS token.
        CASValue<Object> uniqueValue = memcached.gets(Utils.encodeKey(keyPrefix + key));

        // value was never stored
        if (uniqueValue == null) {
            throw new IllegalStateException("Null CASValue");
        }

        // The new value is op applied to the fetched value. The write succeeds only if the token
        // still matches, that is, if no other client changed the key since gets. No retry is made.
        Future<CASResponse> f = memcached.asyncCAS(Utils.encodeKey(keyPrefix + key),
                uniqueValue.getCas(), expInSecond, op.getNewValue((T) uniqueValue.getValue()),
                memcached.getTranscoder());
        try {
            CASResponse response = f.get(timeout, TimeUnit.SECONDS);
            // Any response other than OK, such as EXISTS or NOT_FOUND, yields false.
            if (!CASResponse.OK.equals(response)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            f.cancel(false);
            log.warn("Memcached client exception.", e);
        }

        return false;
    }
}
