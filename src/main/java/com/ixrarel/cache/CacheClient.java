/*
 * Puts a list of caches behind one read-through client. Reads go through the recursive private
 * get, which tries each cache in list order, calls the loader callback only after all of them
 * miss, and writes the result back into each cache it passed on the way out. Writes, removals and
 * clears go over the list from last to first. Values are wrapped in GroupedObject, which carries
 * copies of Group entries stored under prefixed keys, and a cached value is dropped when its
 * copy's timestamp no longer matches the current entry. Removal leaves a LockHolder placeholder
 * that decides whether a value loaded afterwards may be cached. The mark methods collect keys in a
 * KeyRegister, and removeAfterTransaction deletes them all and clears the register.
 */
package com.ixrarel.cache;

import com.ixrarel.cache.element.Group;
import com.ixrarel.cache.element.GroupedObject;
import com.ixrarel.cache.element.LockHolder;
import com.ixrarel.cache.element.LockedObject;
import com.ixrarel.cache.util.KeyRegister;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * cache 总控类
 * 
 *
 */
public class CacheClient {

    /** logger */
    private static Logger     log          =LoggerFactory.getLogger(CacheClient.class);

    /** cache list */
    private List<Cache>       caches       =new ArrayList<Cache>();

    /** slow query time */
    private int               slowQueryTime=0;

    /** group key prefix */
    private static final String GROUP_OBJECT_KEY_PRE = "memcached.grp.";

    @Deprecated
    private int                 fillInDeferTime=1000;

    /**
     * set caches
     * @param caches
     */
    public void setCaches(List<Cache> caches) {
        // List order is read order: index 0 is asked first, and writes run from the end of the
        // list back to index 0.
        this.caches=caches;
    }

    /**
     * get object
     * @param <E>
     * @param key
     * @return
     */
    public <E> E get(String key) {
        return get(key,null);
    }

    /**
     * WARNING!!! :
     * get object, 由上层给void callback方法，出异常需要自行定义
     * @param <E>
     * @param key
     * @param callback
     * @return
     */
    public <E> E get(String key,final CacheGetCallback<E> callback) {

        // A null key returns before any cache or callback is used.
        if (key==null) {
            log.error("the key of the cached object is null");
            return null;
        }

        Iterator<Cache> iter=caches.iterator();

        // Starts the recursion with a fresh iterator and no placeholder seen yet.
        Object o=get(iter,key,callback,null);

        if (o==null) {
            return null;
        }

        // A LockedObject means a placeholder was found while loading, and only the loaded value is
        // handed to the caller.
        if (o instanceof LockedObject) {
            return ((LockedObject<E>) o).getValue();
        }
        if (o instanceof GroupedObject) {
            return ((GroupedObject<E>) o).getObject();
        }

        // A bare LockHolder or any other type gives null, so a removed key reads as absent when
        // there is no callback or the callback loads nothing.
        return null;
    }

    /**
     * set object
     * @param key
     * @param obj
     */
    public void set(String key,Object obj) {
        set(key,obj,null);
    }

    /**
     * WARNING!!! :
     * set object with group version
     * @param <T>
     * @param key
     * @param val
     * @param groups
     */
    public <T> void set(String key,T val,final String[] groups){

        if (key==null) {
            log.error("The cache key of the object to be set is null");
            return;
        }

        if (val==null) {
            log.error("the value of the object '"+key+"' to be set is null.");
            return;
        }

        Object o = null;
        // Placeholders are stored unwrapped so that readers can still recognise them by type.
        if(val instanceof LockHolder){
            o = val;
        }else{
            GroupedObject<T> go = new GroupedObject<T>();
            o = go ;
            go.setObject(val);
            if(groups!=null){
                for(final String group : groups){
                    // Each group's entry is read or created through get, and that Group with its
                    // current timestamp is embedded in the value for the check on later reads.
                    go.addGroup(get(
                            getGrpObjKey(group),
                            new CacheGetCallback<Group>() {

                                @Override
                                public Group getObject() throws Exception{
                                    return new Group(group);
                                }

                                @Override
                                public String[] getCacheGroups(Group obj) {
                                    return null;
                                }

                            }
                            ));
                }
            }
        }

        int size=caches.size();

        for (int i=0;i<size;i++) {
            // Writes go from the last cache to the first, the reverse of read order.
            caches.get(size-i-1).set(key,o);
        }
    }

    /**
     * WARNING!!! :
     * get object with void callback
     * @param <E>
     * @param iter
     * @param key
     * @param callback
     * @return
     */
    private <E> Object get(Iterator<Cache> iter, String key, final CacheGetCallback<E> callback,LockHolder lh) {
        Object o=null;

        if (iter.hasNext())
        {
            Cache cache=iter.next();

            o=cache.get(key);

            if (o!=null)
            {
                // A placeholder counts as a miss, but it is kept in lh and passed on to deeper
                // levels.
                if(o instanceof LockHolder){
                    lh = (LockHolder) o;
                    o = null ; 
                }else if(o instanceof GroupedObject){
                    GroupedObject<E> go = (GroupedObject<E>) o ;
                    String[] groups = go.getCacheGroups();

                    // A value with no groups is returned at once, with no version check.
                    if(groups==null||groups.length==0){//直接返回
                        return go ; 
                    }else{//check group
                        boolean flag = true ;
                        // Each embedded group is checked against the current group entry, which is
                        // read with no callback so that a missing entry is not recreated here.
                        // Example: stored with timestamp 100, the entry later recreated with 200,
                        // so 200 > 100 and the value is stale.
                        for(Group group : go.getGroups()){
                            String groupName = group.getName();
                            Object og = get(getGrpObjKey(groupName));
                            if(!(og instanceof Group)){
                                log.debug("the group info is not found.");
                                //当前缓存中无group信息则删除当前对象，重新设置
                                log.debug("The object '{}' is not found in the memcached.", key);
                                // Only this cache's copy is removed; the recursion below then
                                // looks in the next cache.
                                cache.remove(key);
                                flag = false ;
                                break ;
                            }else{

                                Group g = (Group) og ;
                                long objectStamp = group.getTimestamp();
                                long currStamp = g.getTimestamp();

                                if(currStamp > objectStamp){
                                    log.debug("the cached object expired.");
                                    //当前缓存中的group版本较新则清除缓存对象，重新设置
                                    log.debug("The object '{}' is not found in the memcached.", key);
                                    cache.remove(key);
                                    flag = false ;
                                    break;
                                }else if(currStamp < objectStamp){
                                    log.warn("the cached object's group version is newer than current group.");
                                    // The value claims a newer group than the one stored, so the
                                    // group entry itself is removed (leaving a placeholder) and
                                    // the value is dropped.
                                    remove(getGrpObjKey(groupName));
                                    cache.remove(key);
                                    flag = false ;
                                    break ;
                                }
                            }
                        }
                        if(flag){
                            return go ;
                        }
                        o = null ;
                    }
                }
            }

            // A hit of any other type leaves o set, skips this branch and falls through to the
            // callback block. Otherwise, returning from inside this branch means the callback runs
            // only after the iterator is exhausted.
            if(o==null){
                o=get(iter,key,callback,lh);
                if(o!=null){
                    if(o instanceof LockedObject){
                        log.debug("set the lock holder to the key {}",key);
                        // For a LockedObject only the lock is written back, so this cache keeps
                        // the placeholder and not the loaded value.
                        cache.set(key,((LockedObject)o).getLock());
                    }else{
                        cache.set(key,o);
                    }
                    return o;
                }else{
                    // Nothing was found below, so the placeholder (or null) is returned and the
                    // caller still sees the removed state.
                    return lh;
                }
            }

        }

        if (callback!=null)
        {
            try
            {
                log.debug("get object '{}' from Callback.", key);

                long start=0;
                if (slowQueryTime>0) {
                    start=System.currentTimeMillis();
                }
                final E obj=callback.getObject();
                if (slowQueryTime>0) {
                    long interval=System.currentTimeMillis()-start;
                    // With n caches, the frames are n+1 recursive get calls plus the public get,
                    // so index n+2 is the code that called the public get, when every cache
                    // missed.
                    if (interval>=slowQueryTime) {
                        StackTraceElement trace=null;
                        StackTraceElement[] traces=new Exception().getStackTrace();
                        if (traces.length>(caches.size()+2)) {
                            trace=traces[caches.size()+2];
                        }
                        log.warn("{} spent {}ms on reading data '{}'.",
                                new Object[]{trace,interval,obj});
                    }
                }

                // A null load is returned without being cached.
                if(obj==null){
                    return null ; 
                }

                // Reads all caches again without the callback. A GroupedObject found now was
                // written by someone else during the load, so that copy is returned and obj is
                // discarded.
                Object object = get(caches.iterator(),key,null,null);//check again
                if(object instanceof GroupedObject){//已经被更新,不需要处理
                    return object ;
                }

                // A placeholder was seen before loading. The value comes back as a LockedObject
                // (so only the lock is written back) unless the re-read finds a LockHolder with
                // the same timestamp. Example: seen 5, now 5, so the value is cached normally; now
                // 7, so it is not.
                if(lh!=null){
                    LockedObject lo = new LockedObject() ;
                    lo.setLock(lh);
                    lo.setValue(obj);

                    if(object == null){
                        return lo ;
                    }else if(object instanceof LockHolder){
                        LockHolder lh1 = (LockHolder) object ;

                        if(lh1.getTimestamp()!=lh.getTimestamp()){
                            return lo ;
                        }
                    }else{
                      return lo ;
                    }
                }else if(object instanceof LockHolder){
                    LockedObject lo = new LockedObject() ;
                    lo.setLock((LockHolder) object);
                    lo.setValue(obj);
                    return lo ;
                }

                GroupedObject<E> go = new GroupedObject<E>();
                go.setObject(obj);

                String[] groups = callback.getCacheGroups(obj);

                // A null group list stores the value ungrouped; an empty array does the same
                // through the empty loop.
                if(groups==null) {
                    return go ;
                }

                for(final String group : groups){
                    go.addGroup(get(
                            getGrpObjKey(group),
                            new CacheGetCallback<Group>() {

                                @Override
                                public Group getObject() throws Exception {
                                    return new Group(group);
                                }

                                @Override
                                public String[] getCacheGroups(Group obj) {
                                    return null;
                                }

                            }
                            ));
                }

                return go;
            }
            catch (Exception e) {
                // Checked or unchecked failures from the callback or the group lookups are logged
                // and wrapped in CallbackException for the caller.
                log.error("errors when execute callback method.",e);
                throw new CallbackException(e);
            }
        }

        return null;
    }

    /**
     *  get page
     * @param <E>
     * @param start
     * @param count
     * @param callback
     * @param groups
     * @return
     */
    public <E> List<E> getPage(int start,int count,final PagedCallback<E> callback,final String[] groups) {

        // A null callback and invalid ranges both return null, while a range past the end of the
        // data returns an empty list.
        if (callback==null) {
            log.error("the paged callback is null.");
            return null;
        }

        List<E> result=new LinkedList<E>();

        // Each page is cached whole under prefix + "-page-" + page number.
        String key=callback.getPrefix()+"-page-";

        final int pageSize=callback.getPageSize();

        if ((start>=0)&&(count>0)&&(pageSize>0)) {

            // Example: pageSize 10, start 15 and count 10 give startPage 1 and endPage 2.
            final int startPage=start/pageSize;
            final int endPage=(start+count-1)/pageSize;

            // The page's groups come from the caller's groups argument, not from the loaded list.
            List<E> page1=get(key+startPage,new CacheGetCallback<List<E>>(){
                @Override
                public List<E> getObject() throws Exception {
                    return callback.getRecords(startPage*pageSize, pageSize);
                }

                @Override
                public String[] getCacheGroups(List<E> obj) {
                    return groups;
                }
            });

            int size1=page1==null?0:page1.size();

            // In the example fromIndex is 5; a first page with 5 or fewer records yields an empty
            // result.
            int fromIndex=start%pageSize;

            if (size1<=fromIndex) {
                log.info("the result size for the records is 0.");
                return result;
            }

            // toIndex is the exclusive end within the last page: (15+10-1)%10+1 = 5.
            int toIndex=(start+count-1)%pageSize+1;

            if (endPage==startPage) {
                if (toIndex>size1) {
                    toIndex=size1;
                }
                result.addAll(page1.subList(fromIndex,toIndex));
            }
            else {
                // A short first page means the data ends before the next page, so the rest of it
                // is taken and nothing more is loaded.
                if (size1<pageSize) {
                    result.addAll(page1.subList(fromIndex,size1));
                }
                else {
                    log.warn("The result list is in separated pages. Start={},Count={},pageSize={} using {}",
                            new Object[]{start,count,pageSize,callback.getClass().getName()});
                    result.addAll(page1.subList(fromIndex,pageSize));

                    int start2=(startPage+1)*pageSize;

                    // The example continues with start2 = 20 and count2 = 10+15-20 = 5, so records
                    // 20 to 24 are read by the recursive call.
                    int count2=count+start-start2;

                    result.addAll(getPage(start2,count2,callback, groups));
                }
            }
        }
        else {
            log.error("the parameter of the getPage is invalid.");
            return null;
        }

        return result;
    }

    /**
     * remove不加事务,带冗余delete，加事务只调用remove0
     * @param key
     */
    public void remove(String key) {
        // After deleting, a LockHolder placeholder is written to every cache. Reads treat it as a
        // miss, and it decides whether a value loaded afterwards is cached.
        remove0(key);
        set(key,new LockHolder());//写入LockHolder占位
    }
    
    /**
     * 从所有cache中删除key
     * @param key
     */
    public void remove0(String key) {

        if (key==null) {
            log.error("The key of the object to be removed is null.");
            return;
        }

        int size=caches.size();

        for (int i=0;i<size;i++) {
            caches.get(size-i-1).remove(key);
        }
    }

    /**
     * remove object, defertime不生效
     * @param key
     * @param defertime
     */
    public void remove(String key,int defertime) {
        // defertime is ignored; this is the same as remove(key).
        remove(key);
    }

    /**
     * remove object
     * @param keys
     */
    public void remove0(String[] keys) {

        if ((keys==null)||(keys.length==0)) {

            log.error("The keys of the object to be removed is null.");

            return;
        }

        for (String key : keys) {
            remove0(key);
        }
    }
    
    /**
     * remove object
     * @param keys
     */
    public void remove(String[] keys) {

        if ((keys==null)||(keys.length==0)) {

            log.error("The keys of the object to be removed is null.");

            return;
        }

        for (String key : keys) {
            remove(key);
        }
    }

    /**
     * removeByCheck
     * @param key
     */
    public void removeByCheck(String key) {
        // get is called without a callback, so a key that holds only a placeholder reads as null
        // and is not rewritten.
        if(get(key) != null){//存在此缓存
            remove(key);
        }
    }

    /**
     * remove group
     * @param group
     */
    public void removeGroup(String group) {

        if (group==null) {
            log.warn("the group name is null.");
            return;
        }

        removeGroup(new String[]{group});
    }

    /**
     * remove group
     * @param group
     */
    public void removeGroup0(String group) {

        if (group==null) {
            log.warn("the group name is null.");
            return;
        }

        removeGroup0(new String[]{group});
    }


    /**
     * remove group
     * @param groups
     */
    public void removeGroup(String[] groups){

        if ((groups==null)||(groups.length==0)) {
            log.error("the groups name is null.");
            return;
        }

        for(String group : groups){
            // Replaces each group entry with a placeholder. Every value embedding that group then
            // fails the Group check on read and is evicted from each cache it is found in.
            remove(getGrpObjKey(group));
        }
    }

    /**
     * remove group
     * @param groups
     */
    public void removeGroup0(String[] groups){

        if ((groups==null)||(groups.length==0)) {
            log.error("the groups name is null.");
            return;
        }


        for(String group : groups){
            // Only deletes the group entry. The next grouped set or load creates a new Group, and
            // stored values stay valid only if their embedded timestamp equals the new one.
            remove0(getGrpObjKey(group));
        }
    }

    /**
     * removeGroupByCheck
     */
    public void removeGroupByCheck(String[] groups){
        for(String group : groups){
            // A key that holds only a placeholder reads as null here, so only groups whose entry
            // is present get a new placeholder.
            if(get(getGrpObjKey(group)) != null){//存在此group缓存
                remove(getGrpObjKey(group));
            }
        }
    }	

    /**
     * clear all caches
     */
    public void clearAll() {

        int size=caches.size();

        for (int i=0;i<size;i++) {
            // Clears caches from last to first, like the other write paths.
            caches.get(size-i-1).clear();
        }
    }

    /**
     * shutdown all caches
     */
    public void shutdown() {
        for (Cache cache : caches) {
            cache.shutdown();
        }
    }

    private static final String getGrpObjKey(String group){
        return GROUP_OBJECT_KEY_PRE + group ;
    }

    public void setSlowQueryTime(int slowQueryTime) {
        // The argument is in seconds and is stored in milliseconds; 0 or less turns off the
        // slow-load check.
        this.slowQueryTime=slowQueryTime*1000;
    }

    @Deprecated
    public void setFillInDeferTime(int defer){
        fillInDeferTime = defer ;
    }

    private KeyRegister keys = new KeyRegister();

    public void mark4Remove(String key) {
        if (key==null) {
            log.error("The key of the object to be removed is null.");
            return;
        }
        // Only records the key; no cache is touched until removeAfterTransaction.
        keys.regist(key);
        log.debug("Thread["+Thread.currentThread().getName()+"] key '"+key+"' is marked.");
    }

    public void mark4Remove(String[] keyS) {
        for(String key : keyS){
            keys.regist(key);
        }
    }

    public void markGroup4Remove(String groupKey) {
        if (groupKey==null) {
            log.error("The key of the object to be removed is null.");
            return;
        }
        // The prefixed group key is recorded, so removeAfterTransaction deletes the group entry
        // itself.
        keys.regist(getGrpObjKey(groupKey));
        log.debug("Thread["+Thread.currentThread().getName()+"] group key '"+groupKey+"' is marked.");
    }

    public void markGroup4Remove(String[] groups) {

        if ((groups==null)||(groups.length==0)) {
            log.error("the groups name is null.");
            return;
        }


        for(String group : groups){
            markGroup4Remove(group);
        }
    }

    public void removeAfterTransaction(){
        Iterator<String> it = keys.get();
        while(it.hasNext()){
            String key = it.next();
            // Uses remove0, so keys are deleted without leaving a placeholder.
            remove0(key);
            log.debug("Thread["+Thread.currentThread().getName()+"] key '"+key+"' is removed from all caches.");
        }

        // The register is emptied after the removals so that the same keys are not deleted again
        // on a later call.
        clearKeys();
    }

    public void clearKeys(){
        // Drops every pending mark without removing anything from the caches.
        keys.clear();
        log.debug("Thread["+Thread.currentThread().getName()+"] KeyRegister clear.");
    }
}
