package com.ixrarel.cache;

/**
 * cache get回调方法
 * 
 */
public interface CacheGetCallback<T> {
    /**
     * get object
     * @return
     * @throws Exception
     */
    public T getObject() throws Exception;
    
    /**
     * get cache group
     * @param obj
     * @return
     */
    public String[] getCacheGroups(T obj);
}
