/*
 * Gives one or more result items a shared group name: each constructor stores the name and calls
 * setGroup with this instance on every given item. The item holds the link, and this class keeps
 * only the name.
 */
package com.gallato.calculation.lib.impl.data.group;

import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.api.data.group.IGroup;

import java.util.List;

public class Group implements IGroup {

    private String name = null;
    
    public Group(IResultItem item, String name) {
        this.name = name;
        item.setGroup(this);
    }

    public Group(List<IResultItem> list, String name) {
        this.name = name;
        for (IResultItem resultItem : list) {
            resultItem.setGroup(this);
        }
    }

    /* (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.group.IGroup#getName()
     */
    @Override
    public String getName() {
        return name;
    }

}
