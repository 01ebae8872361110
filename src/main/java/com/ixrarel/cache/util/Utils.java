/*
 * Makes a key usable for memcached by URL-encoding its UTF-8 form. When the encoded form exceeds
 * memcached's 250-byte limit, the MD5 hex of the raw key replaces it.
 */
package com.ixrarel.cache.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utils {

    public static String encodeKey(String key) {
        try {
            String skey = URLEncoder.encode(key, "utf-8");
            if (skey.getBytes("UTF-8").length > 250) {
                skey = MD5Sum.getMD5sum(key);
            }
            return skey;
        } catch (UnsupportedEncodingException e1) {
            throw new RuntimeException("utf8 is not supported.", e1);
        }
    }
}
