/*
 * Exercises each cache level alone, without CacheClient. EhcacheImpl is checked for naming,
 * isolation between named caches, and set, get and remove. SpyMemcached is checked for add,
 * compare-and-set, sharing data between two clients with the same key prefix, and expiry, against
 * the server at CacheClientTest.ADDRESS. Each test shuts down the clients it named in a finally
 * block.
 */
package com.ixrarel.cache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static com.ixrarel.cache.CacheClientTest.ADDRESS;

import net.spy.memcached.compat.log.LoggerFactory;
import net.spy.memcached.compat.log.SLF4JLogger;

import org.junit.Test;

/**
 * The two cache levels on their own; memcached at {@link com.ixrarel.cache.CacheClientTest#ADDRESS}.
 */
public class CacheImplTest {

    @Test
    public void ehcacheImplCreatesAMissingNamedCacheFromTheDefaults() {
        EhcacheImpl named = new EhcacheImpl("cache-impl-test");
        EhcacheImpl unnamed = new EhcacheImpl();
        try {
            assertEquals("cache-impl-test", named.getEhcache().getName());
            // The no-argument constructor is expected to use the cache named "ehcache".
            assertEquals("ehcache", unnamed.getEhcache().getName());
            named.set("k", "v");
            assertEquals("v", named.get("k"));
            // The two caches are separate, so the key set in one is absent from the other.
            assertNull(unnamed.get("k"));
            named.remove("k");
            assertNull(named.get("k"));
        } finally {
            named.shutdown();
        }
    }

    @Test
    public void spyMemcachedAddsCasesAndExpiresOverTheBinaryProtocol() throws Exception {
        SpyMemcached memcached = new SpyMemcached(ADDRESS, true);
        SpyMemcached other = new SpyMemcached(ADDRESS, false);
        try {
            // Expects spymemcached's logger factory to hand out SLF4J loggers once a SpyMemcached
            // has been built.
            assertTrue(LoggerFactory.getLogger(getClass()) instanceof SLF4JLogger);
            // A nanoTime prefix keeps keys apart from earlier runs on the same server.
            String prefix = "cache-impl-test." + System.nanoTime() + ".";
            memcached.setKeyPrefix(prefix);
            memcached.setTimeout(5);
            assertTrue(memcached.add("n", 1));
            // add stores only when the key is absent, so the second call fails and "n" stays 1.
            assertFalse(memcached.add("n", 2));
            // The operation maps the current value to the new one, here 1 to 2, and cas reports
            // success.
            assertTrue(memcached.cas("n", new CASOperation<Integer>() {
                public Integer getNewValue(Integer current) {
                    return current + 1;
                }
            }));
            assertEquals(2, memcached.get("n"));
            other.setKeyPrefix(prefix);
            // A second client with the same prefix and the other constructor flag reads the same
            // entry.
            assertEquals(2, other.get("n"));

            memcached.setExpInSecond(1);
            memcached.set("short", "v");
            assertEquals("v", memcached.get("short"));
            // The entry lives one second; 2.1 seconds leaves margin for the server's expiry
            // timing.
            Thread.sleep(2100);
            assertNull(memcached.get("short"));

            try {
                // cas with no stored value is expected to throw IllegalStateException instead of
                // calling the operation on null.
                memcached.cas("never-stored", new CASOperation<Object>() {
                    public Object getNewValue(Object current) {
                        return current;
                    }
                });
                fail("cas on a key never stored");
            } catch (IllegalStateException expected) {
            }
        } finally {
            memcached.shutdown();
            other.shutdown();
        }
    }
}
