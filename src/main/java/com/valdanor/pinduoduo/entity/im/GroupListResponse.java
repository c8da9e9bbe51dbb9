/*
 * One page of group orders plus the offset for the next page; a next_offset of -1 means no further
 * page, which is what hasNextPage checks.
 */
package com.valdanor.pinduoduo.entity.im;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupListResponse implements Serializable {
    private static final long serialVersionUID = 229051111063136693L;
    private List<GroupItem> order_list;
    private int next_offset = -1;

    public GroupListResponse() {
    }

    public List<GroupItem> getOrder_list() {
        // A missing list is replaced by an empty one and stored. Because of this, count returns 0
        // rather than failing, even after setOrder_list(null).
        if (this.order_list == null) {
            this.order_list = new ArrayList(0);
        }
        return this.order_list;
    }

    public void setOrder_list(List<GroupItem> list) {
        this.order_list = list;
    }

    public int getNext_offset() {
        return this.next_offset;
    }

    public void setNext_offset(int i) {
        this.next_offset = i;
    }

    public int count() {
        return getOrder_list().size();
    }

    public boolean hasNextPage() {
        return getNext_offset() != -1;
    }
}
