/*
 * Tests the key helpers and the MD5 helper against fixed expected strings. CacheKeyUtil keys are
 * the domain class's name joined directly to a kind segment and the caller's suffix. encodeKey
 * URL-encodes a key and hashes it once it passes 250 characters. MD5Sum must give the same digest
 * for bytes, strings and files, and getHexString must give two lowercase hex digits per byte.
 */
package com.ixrarel.cache.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void cacheKeyUtilNamesKeysAndGroupsAfterTheDomainClass() {
        CacheKeyUtil keys = new CacheKeyUtil(String.class);
        // No separator follows the class name: "java.lang.String" plus "rec." plus "42".
        assertEquals("java.lang.Stringrec.42", keys.getRecordKey(42));
        assertEquals("java.lang.Stringlst.all", keys.getListKey("all"));
        assertEquals("java.lang.Stringcnt.all", keys.getCountKey("all"));
        // Group keys insert "grp." before the kind, so list, clear and sensitive groups never
        // collide with record, list or count keys.
        assertEquals("java.lang.Stringgrp.lst.all", keys.getListGroup("all"));
        assertEquals("java.lang.Stringgrp.clr.all", keys.getClearGroup("all"));
        assertEquals("java.lang.Stringgrp.sst.all", keys.getSensitiveGroup("all"));
    }

    @Test
    public void encodeKeyUrlEncodesAndHashesKeysOver250Bytes() {
        // Space becomes "+", "/" becomes "%2F", and the CJK character becomes its three UTF-8
        // bytes.
        assertEquals("a+b%2Fc%E4%B8%AD", Utils.encodeKey("a b/c\u4e2d"));
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 250; i++) {
            key.append('k');
        }
        // 250 characters, memcached's key limit, pass through unchanged; one more switches to the
        // MD5 hex of the key.
        assertEquals(key.toString(), Utils.encodeKey(key.toString()));
        key.append('k');
        assertEquals(MD5Sum.getMD5sum(key.toString()), Utils.encodeKey(key.toString()));
    }

    @Test
    public void md5SumDigestsBytesStringsAndFilesAlike() throws Exception {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Sum.getMD5sum(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Sum.getMD5sum("abc".getBytes("utf-8")));
        File file = File.createTempFile("md5sum", ".txt");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        // 70 KiB of zero bytes, written to a file, must digest to the same value as the same bytes
        // in memory.
        byte[] chunk = new byte[70 * 1024];
        out.write(chunk);
        out.close();
        assertEquals(MD5Sum.getMD5sum(chunk), MD5Sum.getMD5sum(file));
        // Each byte keeps its leading zero: 0 gives "00", 1 gives "01", 0x0f gives "0f", and 0xab
        // and 0xff come out lowercase.
        assertEquals("00010fabff", MD5Sum.getHexString(new byte[]{0, 1, 0x0f, (byte) 0xab, (byte) 0xff}));
    }
}
