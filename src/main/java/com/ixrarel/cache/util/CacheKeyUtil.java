/*
 * Derives cache key and group name strings for one domain class by putting a fixed prefix in front
 * of a caller-supplied key. Every prefix starts with the class's full name with no separator, and
 * group prefixes add "grp.". For example, with domain com.x.User and key 5, getRecordKey gives
 * "com.x.Userrec.5" and getListGroup gives "com.x.Usergrp.lst.5".
 */
package com.ixrarel.cache.util;

import java.io.Serializable;

/**
 * 缓存键运算
 */
public class CacheKeyUtil {

    /**
     * 数据记录缓存前缀
     */
    private String recordPre;

    /**
     * 数据集合缓存前缀
     */
    private String listPre;

    /**
     * 数量缓存前缀
     */
    private String countPre;

    /**
     * 敏感缓存键分组前缀
     */
    private String sensitiveGrp;

    /**
     * 缓存键列表分组前缀
     */
    private String listGrp;

    /**
     * 清空缓存键分组前缀
     */
    private String clearGrp;

    /**
     * 通过 class 的全名 初始化几个key 前缀
     *
     * @param domain class
     *
     */
    public CacheKeyUtil(Class<? extends Serializable> domain) {
        String keyPrefix = domain.getName();
        String keyGroupPrefix = keyPrefix + "grp.";
        listGrp = keyGroupPrefix + "lst.";
        clearGrp = keyGroupPrefix + "clr.";
        sensitiveGrp = keyGroupPrefix + "sst.";
        recordPre = keyPrefix + "rec.";
        // listPre and listGrp both end in "lst.", but the "grp." segment keeps list keys and list
        // groups apart. A null key becomes the text "null".
        listPre = keyPrefix + "lst.";
        countPre = keyPrefix + "cnt.";
    }

    public String getRecordKey(Object key) {
        return recordPre + key;
    }

    public String getListKey(Object key) {
        return listPre + key;
    }

    public String getListGroup(Object key) {
        return listGrp + key;
    }

    public String getClearGroup(Object key) {
        return clearGrp + key;
    }

    public String getSensitiveGroup(Object key) {
        return sensitiveGrp + key;
    }

    public String getCountKey(Object key) {
        return countPre + key;
    }

}
