package com.ixrarel.cache;

import java.util.List;

/**
 * cache分页
 * 
 *
 */
public interface PagedCallback<T> {

    /**
     * 分页size
     * @return
     */
    public int getPageSize();
    
    /**
     * 获取key的前缀
     * @return
     */
    public String getPrefix();
    
    /**
     * 获取records
     * @param offset
     * @param limit
     * @return
     * @throws Exception
     */
    public List<T> getRecords(int offset,int limit) throws Exception;
}
