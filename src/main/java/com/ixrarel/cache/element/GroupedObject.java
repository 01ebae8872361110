package com.ixrarel.cache.element;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 带分组版本的缓存对象。Keeps the value with the groups it was stored under, each with the
 * group's timestamp at that time, so a later read can tell whether a group was removed since.
 */
public class GroupedObject<E> implements Serializable {

    private static final long serialVersionUID = -2306458725213598134L;

    private E object;

    private List<Group> groups = new ArrayList<Group>();

    public E getObject() {
        return object;
    }

    public void setObject(E object) {
        this.object = object;
    }

    public void addGroup(Group group) {
        groups.add(group);
    }

    public List<Group> getGroups() {
        return groups;
    }

    /**
     * 分组名称。An empty array when the object has no group.
     */
    public String[] getCacheGroups() {
        String[] names = new String[groups.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = groups.get(i).getName();
        }
        return names;
    }

}
