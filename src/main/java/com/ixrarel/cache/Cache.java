package com.ixrarel.cache;

/**
 * 抽象的cache
 * 
 *
 */
public interface Cache {

    /**
     * get对象
     * @param key
     * @return
     */
    public Object get(String key);

    /**
     * set对象
     * @param key
     * @param obj
     */
    public void set(String key, Object obj);

    /**
     * remove对象
     * @param key
     */
    public void remove(String key);

    /**
     * clear cache
     */
    public void clear();

    /**
     * shutdown cache
     */
    public void shutdown();
}
