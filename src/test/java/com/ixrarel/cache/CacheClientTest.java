/*
 * Tests CacheClient over a real ehcache level in front of a real memcached level, checking what
 * each level holds as well as what the client returns. Each test starts from cleared caches, uses
 * Loader or Numbers to count how often the source is reached, and may redirect System.err to check
 * the log lines. The tests cover read-through and back-fill, group removal, the LockHolder
 * placeholders left by removals, paging, per-thread removal marks, shutdown, slow-load logging and
 * callback failure.
 */
package com.ixrarel.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixrarel.cache.element.GroupedObject;
import com.ixrarel.cache.element.LockHolder;
import com.ixrarel.cache.impl.EhcacheImpl;
import com.ixrarel.cache.impl.SpyMemcached;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.ehcache.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * CacheClient joined as a caller joins it: an EhcacheImpl in front of a SpyMemcached on the memcached
 * named by the system property memcached.address (localhost:11211 when unset).
 */
public class CacheClientTest {

    /**
     * Public and static so CacheImplTest reaches the same server.
     */
    public static final String ADDRESS = System.getProperty("memcached.address", "localhost:11211");

    private EhcacheImpl ehcache;

    private SpyMemcached memcached;

    private CacheClient client;

    private PrintStream err;

    private ByteArrayOutputStream log;

    @Before
    public void join() {
        ehcache = new EhcacheImpl();
        // Memcached keeps data across tests, so the clearAll below is what isolates each test.
        memcached = new SpyMemcached(ADDRESS, false);
        client = new CacheClient();
        // The list order sets the levels: ehcache is read first, then memcached.
        client.setCaches(new ArrayList<Cache>(Arrays.<Cache>asList(ehcache, memcached)));
        client.clearAll();
    }

    @After
    public void shutdown() {
        // Restores System.err even when a test failed between captureLog and capturedLog.
        if (err != null) {
            System.setErr(err);
        }
        client.shutdown();
    }

    /** Counts its loads; tags what it loads with its groups. */
    static class Loader implements CacheGetCallback<String> {
        /**
         * Read by the tests to prove that cached reads skip the source, usually by expecting
         * exactly one load.
         */
        int loads;
        String value;
        String[] groups;

        Loader(String value, String... groups) {
            this.value = value;
            this.groups = groups;
        }

        public String getObject() throws Exception {
            loads++;
            return value;
        }

        public String[] getCacheGroups(String obj) {
            return groups;
        }
    }

    /** What a cache holds under the key, unwrapped from its GroupedObject. */
    private static Object stored(Cache cache, String key) {
        // Values may be stored wrapped in a GroupedObject with their group stamps, so the helper
        // compares the bare value either way.
        Object o = cache.get(key);
        return o instanceof GroupedObject ? ((GroupedObject<?>) o).getObject() : o;
    }

    private void captureLog() {
        err = System.err;
        log = new ByteArrayOutputStream();
        // Autoflush makes every println reach the buffer before capturedLog reads it.
        System.setErr(new PrintStream(log, true));
    }

    private String capturedLog() {
        // Restores the stream before reading, so later output is not captured.
        System.setErr(err);
        return log.toString();
    }

    @Test
    public void getLoadsThroughTheCallbackOnceAndBackFillsTheUpperCache() {
        Loader loader = new Loader("alice");
        assertEquals("alice", client.get("user.1", loader));
        assertEquals("alice", client.get("user.1", loader));
        assertEquals(1, loader.loads);
        assertEquals("alice", stored(ehcache, "user.1"));
        assertEquals("alice", stored(memcached, "user.1"));

        // Removing only the upper level shows the fallback: the get finds the value in memcached
        // and writes it back into ehcache.
        ehcache.remove("user.1");
        assertEquals("alice", client.get("user.1"));
        assertEquals("alice", stored(ehcache, "user.1"));
        assertNull(client.get("user.2"));
    }

    @Test
    public void nullKeyOrValueIsRefusedWithALogLine() {
        captureLog();
        // Each of the three calls is expected to log and return without throwing; the get yields
        // null and never calls the loader.
        assertNull(client.get(null, new Loader("x")));
        client.set(null, "x");
        client.set("k", null);
        String text = capturedLog();
        assertTrue(text, text.contains("the key of the cached object is null"));
        assertTrue(text, text.contains("The cache key of the object to be set is null"));
        assertTrue(text, text.contains("the value of the object 'k' to be set is null."));
        // The null value must not reach memcached under "k".
        assertNull(memcached.get("k"));
    }

    @Test
    public void setWritesEveryCacheWithTheGroups() {
        client.set("a", "1");
        client.set("b", "2", new String[]{"g1", "g2"});
        assertEquals("1", stored(ehcache, "a"));
        assertEquals("1", stored(memcached, "a"));
        assertEquals("2", client.get("b"));
        // The groups are kept on the stored object in the order they were given.
        assertArrayEquals(new String[]{"g1", "g2"}, ((GroupedObject<?>) memcached.get("b")).getCacheGroups());
    }

    @Test
    public void removedGroupMakesItsObjectsStaleAndTheReloadIsCached() {
        client.set("user.1", "alice", new String[]{"users"});
        client.removeGroup("users");
        // The value is still in both levels, but its "users" stamp predates the removal, so the
        // client treats it as absent.
        assertNull(client.get("user.1"));

        client.set("user.1", "alice", new String[]{"users"});
        client.removeGroup("users");
        Loader loader = new Loader("alice-v2", "users");
        for (int i = 0; i < 3; i++) {
            assertEquals("alice-v2", client.get("user.1", loader));
        }
        // Three gets with one load show that the reloaded value is stored with the group's new
        // stamp and is then accepted.
        assertEquals(1, loader.loads);
        assertEquals("alice-v2", stored(ehcache, "user.1"));
        assertEquals("alice-v2", stored(memcached, "user.1"));
    }

    @Test
    public void removeGroup0AndRemoveGroupByCheckMakeTheirObjectsStale() {
        client.set("a", "1", new String[]{"ga"});
        client.set("b", "2", new String[]{"gb"});
        client.removeGroup0("ga");
        client.removeGroupByCheck(new String[]{"gb", "absent"});
        assertNull(client.get("a"));
        assertNull(client.get("b"));
        // removeGroup0 leaves no placeholder; removeGroupByCheck leaves none for a group never set.
        assertNull(memcached.get("memcached.grp.ga"));
        // removeGroupByCheck replaces an existing stamp with a LockHolder, but writes nothing for
        // a group that was never set.
        assertTrue(memcached.get("memcached.grp.gb") instanceof LockHolder);
        assertNull(memcached.get("memcached.grp.absent"));
    }

    @Test
    public void removeLeavesAPlaceholderThatTheNextLoadReplaces() {
        client.set("a", "1");
        client.remove("a");
        assertNull(client.get("a"));
        // remove writes a LockHolder into each level rather than deleting, and get reports the key
        // as absent.
        assertTrue(ehcache.get("a") instanceof LockHolder);
        assertTrue(memcached.get("a") instanceof LockHolder);

        Loader loader = new Loader("2");
        // The load replaces the placeholder and is cached, so the second get makes no load.
        assertEquals("2", client.get("a", loader));
        assertEquals("2", client.get("a", loader));
        assertEquals(1, loader.loads);
    }

    @Test
    public void removeVariantsDeleteEveryKey() {
        for (String key : new String[]{"a", "b", "c", "d", "e", "f"}) {
            client.set(key, key);
        }
        client.remove0("a");
        client.remove0(new String[]{"b"});
        client.remove(new String[]{"c"});
        client.remove("d", 1000);
        client.removeByCheck("e");
        client.removeByCheck("absent");
        // remove0 deletes outright, leaving no entry in either level, while remove and
        // removeByCheck below leave LockHolders.
        assertNull(memcached.get("a"));
        assertNull(ehcache.get("b"));
        for (String key : new String[]{"c", "d", "e"}) {
            assertNull(client.get(key));
            assertTrue(memcached.get(key) instanceof LockHolder);
        }
        // removeByCheck on a key never stored writes no placeholder.
        assertNull(memcached.get("absent"));
        assertEquals("f", client.get("f"));
    }

    @Test
    public void aRemoveDuringTheLoadKeepsItsPlaceholder() {
        CacheGetCallback<String> loader = new Loader("v") {
            public String getObject() throws Exception {
                // A removal while the load is running leaves a placeholder newer than the load.
                client.remove("k");
                return super.getObject();
            }
        };
        // The caller still receives the loaded value, but the placeholder must survive, so the
        // stale load is not written over it.
        assertEquals("v", client.get("k", loader));
        assertTrue(ehcache.get("k") instanceof LockHolder);
        assertTrue(memcached.get("k") instanceof LockHolder);
    }

    /** Records 0..22, ten a page, counting the pages loaded. */
    static class Numbers implements PagedCallback<Integer> {
        int loads;

        public int getPageSize() {
            return 10;
        }

        public String getPrefix() {
            return "numbers";
        }

        public List<Integer> getRecords(int offset, int limit) {
            loads++;
            List<Integer> records = new ArrayList<Integer>();
            // The bound i < 23 means records 0..22 exist, so page 2 holds only 20..22.
            for (int i = offset; i < offset + limit && i < 23; i++) {
                records.add(i);
            }
            return records;
        }
    }

    @Test
    public void getPageCachesEachPageAndReadsAcrossTwo() {
        Numbers numbers = new Numbers();
        // Offsets 15..24 need pages 1 and 2, so two loads; the result stops at 22 because no
        // records lie beyond it.
        assertEquals(Arrays.asList(15, 16, 17, 18, 19, 20, 21, 22), client.getPage(15, 10, numbers, null));
        assertEquals(Arrays.asList(3, 4), client.getPage(3, 2, numbers, null));
        // 18..21 lies in the already cached pages 1 and 2, so the count stays at three: pages 1, 2
        // and 0.
        assertEquals(Arrays.asList(18, 19, 20, 21), client.getPage(18, 4, numbers, null));
        assertEquals(3, numbers.loads);
        // Each page is stored under the prefix plus "-page-" plus its index, holding all its
        // records.
        assertEquals(Arrays.asList(20, 21, 22), stored(memcached, "numbers-page-2"));

        // Offset 25 falls in cached page 2, whose records end at 22, so the list is empty, not
        // null.
        assertEquals(new ArrayList<Integer>(), client.getPage(25, 5, numbers, null));
        // A negative offset, a zero limit and a null callback are each refused with null.
        assertNull(client.getPage(-1, 5, numbers, null));
        assertNull(client.getPage(0, 0, numbers, null));
        assertNull(client.getPage(0, 5, null, null));
    }

    @Test
    public void getPageWithGroupsIsReloadedAfterTheGroupIsRemoved() {
        Numbers numbers = new Numbers();
        client.getPage(0, 5, numbers, new String[]{"numbers"});
        client.removeGroup("numbers");
        // Page 0 was stored under the "numbers" group, so removing the group forces a second load
        // of page 0.
        assertEquals(Arrays.asList(0, 1), client.getPage(0, 2, numbers, new String[]{"numbers"}));
        assertEquals(2, numbers.loads);
    }

    @Test
    public void markedKeysAreRemovedAfterTheTransactionOnlyInTheirThread() throws Exception {
        client.set("a", "1");
        client.set("b", "2", new String[]{"g"});
        client.set("c", "3");
        client.mark4Remove("a");
        // Marks only record keys and groups; nothing is removed until removeAfterTransaction.
        client.markGroup4Remove("g");
        Thread other = new Thread() {
            public void run() {
                // A mark made on another thread belongs to that thread, so this thread's
                // removeAfterTransaction leaves "c" alone.
                client.mark4Remove("c");
            }
        };
        other.start();
        other.join();
        assertEquals("1", client.get("a"));

        client.removeAfterTransaction();
        // Expects no placeholder in memcached, so the marked key is deleted outright.
        assertNull(memcached.get("a"));
        assertNull(client.get("b"));
        assertEquals("3", client.get("c"));

        client.set("a", "1");
        client.mark4Remove(new String[]{"a"});
        // clearKeys drops this thread's pending marks, so the next removeAfterTransaction removes
        // nothing.
        client.clearKeys();
        client.removeAfterTransaction();
        assertEquals("1", client.get("a"));
    }

    @Test
    public void clearAllEmptiesEveryCacheAndShutdownStopsThem() {
        client.set("a", "1");
        client.clearAll();
        assertNull(ehcache.get("a"));
        assertNull(memcached.get("a"));

        client.shutdown();
        assertEquals(Status.STATUS_SHUTDOWN, ehcache.getEhcache().getStatus());
        try {
            // After shutdown the memcached client refuses calls with IllegalStateException.
            memcached.get("a");
            fail("memcached client still running");
        } catch (IllegalStateException expected) {
        }
        // The @After hook calls shutdown again; emptying the list gives that second call no cache
        // to stop.
        client.setCaches(new ArrayList<Cache>());
    }

    @Test
    public void slowLoadLogsTheCallersFrame() {
        // Sets the threshold to 1, so the one-second sleep below exceeds it whatever its unit,
        // while the plain load stays under it.
        client.setSlowQueryTime(1);
        captureLog();
        client.get("slow", new Loader("v") {
            public String getObject() throws Exception {
                Thread.sleep(1000);
                return super.getObject();
            }
        });
        client.get("fast", new Loader("v"));
        String text = capturedLog();
        // The slow-load line names the test method as the calling frame, and includes the loaded
        // value.
        assertTrue(text, text.contains("CacheClientTest.slowLoadLogsTheCallersFrame("));
        assertTrue(text, text.contains("reading data 'v'"));
        // A single " spent " means only the slow load was logged.
        assertEquals(text, text.indexOf(" spent "), text.lastIndexOf(" spent "));
    }

    @Test
    public void aFailingCallbackIsLoggedAndRethrownAsCallbackException() {
        final IOException cause = new IOException("database down");
        captureLog();
        try {
            client.get("k", new Loader("v") {
                public String getObject() throws Exception {
                    throw cause;
                }
            });
            fail("no CallbackException");
        } catch (CallbackException e) {
            // The original exception is kept as the cause, not wrapped again.
            assertSame(cause, e.getCause());
        }
        assertTrue(capturedLog().contains("errors when execute callback method."));
        // Nothing is cached for a failed load.
        assertNull(memcached.get("k"));
    }
}
