/*
 * Runs a small two-level cache against memcached: a read-through load that is then served from
 * cache, a group removal that forces one reload, and a paged read served from cached pages. The
 * ehcache level comes first in the list and memcached second. The loader and the pager print each
 * load, so the output shows which reads reached the source. The finally block shuts the client
 * down, which stops both caches.
 */
package com.ixrarel.cache;

import com.ixrarel.cache.impl.EhcacheImpl;
import com.ixrarel.cache.impl.SpyMemcached;

import java.util.ArrayList;
import java.util.List;

/**
 * 示例：一个 CacheClient，先查 ehcache，再查 memcached。
 * Usage: CacheClientExample [memcached address, 127.0.0.1:11211 by default]
 */
public class CacheClientExample {

    public static void main(String[] args) {
        String addrs = args.length > 0 ? args[0] : "127.0.0.1:11211";

        // The second argument is false here; the tests build one client with true and one with
        // false against the same server.
        SpyMemcached memcached = new SpyMemcached(addrs, false);
        // A prefix of its own per run, so the run does not read what an earlier run left behind.
        memcached.setKeyPrefix("example." + System.currentTimeMillis() + ".");
        // Entries expire after a minute, so the per-run keys do not pile up in a shared memcached.
        memcached.setExpInSecond(60);

        List<Cache> caches = new ArrayList<Cache>();
        caches.add(new EhcacheImpl());
        caches.add(memcached);
        CacheClient client = new CacheClient();
        client.setCaches(caches);

        try {
            // A one-element array lets the anonymous loader increment a counter that main can
            // still read, since a captured local cannot be reassigned.
            final int[] loads = { 0 };
            CacheGetCallback<String> loader = new CacheGetCallback<String>() {
                public String getObject() {
                    loads[0]++;
                    return "alice-v" + loads[0];
                }

                // The group is the same for every value, so removing "users" makes each cached
                // user stale at once.
                public String[] getCacheGroups(String obj) {
                    return new String[] { "users" };
                }
            };

            // The first get is expected to load alice-v1 (loads 1), and the second to answer from
            // cache with loads still 1; after removeGroup the next get reloads alice-v2 (loads 2)
            // and the last is cached again.
            System.out.println("get user.1          -> " + client.get("user.1", loader) + " (loads: " + loads[0] + ")");
            System.out.println("get user.1 again    -> " + client.get("user.1", loader) + " (loads: " + loads[0] + ")");
            client.removeGroup("users");
            System.out.println("removeGroup(users)");
            System.out.println("get user.1          -> " + client.get("user.1", loader) + " (loads: " + loads[0] + ")");
            System.out.println("get user.1 again    -> " + client.get("user.1", loader) + " (loads: " + loads[0] + ")");

            PagedCallback<Integer> numbers = new PagedCallback<Integer>() {
                public int getPageSize() {
                    return 10;
                }

                public String getPrefix() {
                    return "numbers";
                }

                public List<Integer> getRecords(int offset, int limit) {
                    System.out.println("  loading records " + offset + ".." + (offset + limit - 1));
                    List<Integer> records = new ArrayList<Integer>();
                    // Records stop at 22 whatever the offset and limit, so a page past the end
                    // comes back short or empty.
                    for (int i = offset; i < offset + limit && i < 23; i++) {
                        records.add(i);
                    }
                    return records;
                }
            };
            // With ten records a page, offsets 15..24 span pages 1 and 2, so two "loading records"
            // lines are expected and the result is 15..22; 18..21 then comes from those cached
            // pages, and offset 30 falls in page 3, which no earlier call loaded.
            System.out.println("getPage(15, 10)     -> " + client.getPage(15, 10, numbers, null));
            System.out.println("getPage(18, 4)      -> " + client.getPage(18, 4, numbers, null));
            System.out.println("getPage(30, 5)      -> " + client.getPage(30, 5, numbers, null));
        } finally {
            // Ehcache's threads keep the JVM alive until the caches are shut down.
            client.shutdown();
        }
    }
}
