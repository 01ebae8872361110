/*
 * Computes MD5 digests of byte arrays, UTF-8 strings or file contents and renders them as
 * 32-character lowercase hex. Each getMD5sum gets a fresh MessageDigest from getMD5Digest, feeds
 * it the input, and passes the 16-byte result to getHexString.
 */
package com.ixrarel.cache.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Sum {
    /**
     * 通过byte数组获得MDS值
     *
     * @param source bytes
     * @return 获得MD5sum值
     */
    public static String getMD5sum(byte[] source) {
        MessageDigest digest = getMD5Digest();
        digest.update(source);
        return getHexString(digest.digest());
    }

    /**
     * 通过字符串获得MD5sum值
     *
     * @param str string
     * @return MD5sum值
     */
    public static String getMD5sum(String str) {
        MessageDigest digest = getMD5Digest();
        try {
            // Fixing the encoding to UTF-8 makes a string's hash independent of the platform's
            // default charset.
            digest.update(str.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e1) {
            throw new RuntimeException("utf-8 is not supported.", e1);
        }
        return getHexString(digest.digest());
    }

    public static MessageDigest getMD5Digest() {
        MessageDigest messagedigest;
        try {
            messagedigest = MessageDigest.getInstance("MD5");
            messagedigest.reset();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5 not supported", e);
        }
        return messagedigest;
    }

    public static String getMD5sum(File file) throws IOException {
        MessageDigest digest = getMD5Digest();
        FileInputStream is = null;
        int readLens = 0;
        byte[] buffer = new byte[64 * 1024];
        try {
            is = new FileInputStream(file);
            // The file is read in 64 KB chunks, so it is never loaded whole. The loop ends when
            // read returns -1 at end of stream.
            while ((readLens = is.read(buffer)) > 0) {
                digest.update(buffer, 0, readLens);
            }
            is.close();
            return getHexString(digest.digest());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getHexString(byte[] raw) {
        byte hex_char_table[] = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        int cnt = 0;
        byte[] hex = new byte[2 * raw.length];
        for (byte b : raw) {
            // Each byte becomes two characters, high nibble first. The mask after >>> drops the
            // sign extension, so negative bytes map correctly: byte 0xA3 (-93) gives 'a', then
            // '3'.
            hex[cnt++] = hex_char_table[(b >>> 4) & 0x0f];
            hex[cnt++] = hex_char_table[b & 0x0f];
        }
        // Every byte in hex is ASCII, so decoding with the platform's default charset leaves it
        // unchanged.
        return new String(hex);
    }
}
