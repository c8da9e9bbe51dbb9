/*
 * Tree node for a region: an id, a name and a list of child regions of the same type. Getters
 * soften missing data: a null or empty id reads as "", and a missing child list is created on
 * first read. Equality and hashing cover id, name and the whole child list, so two nodes are equal
 * only when their entire subtrees match field by field.
 */
package com.valdanor.pinduoduo.entity;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.ArrayList;
import java.util.List;

public class AreaNewEntity {
    private String id = "";
    private String region_name = "";
    private List<AreaNewEntity> children;

    public AreaNewEntity() {
    }

    public AreaNewEntity(String id, String region_name, List<AreaNewEntity> children) {
        this.id = id;
        this.region_name = region_name;
        this.children = children;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a null id comes back as "".
     */
    public String getId() {
        return TextUtils.isEmpty(id) ? "" : id;
    }

    /**
     * Compares the normalized id with four fixed ids. A null id becomes "" first, so it yields
     * false without an exception.
     */
    public boolean isDistrictCity() {
        return SafeCalls.isEqual(getId(), "2") || SafeCalls.isEqual(getId(), "25")
                || SafeCalls.isEqual(getId(), "27") || SafeCalls.isEqual(getId(), "32");
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRegion_name() {
        return region_name;
    }

    public void setRegion_name(String region_name) {
        this.region_name = region_name;
    }

    /**
     * Allocates and stores an empty list on first read, so the caller gets the live field and any
     * additions through it persist.
     */
    public List<AreaNewEntity> getChildren() {
        if (children == null) {
            children = new ArrayList<>();
        }
        return children;
    }

    public void setChildren(List<AreaNewEntity> children) {
        this.children = children;
    }

    @Override
    public String toString() {
        return "AreaNewEntity{"
                + "id='" + id + '\''
                + ", region_name='" + region_name + '\''
                + ", children=" + children
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AreaNewEntity))
            return false;

        AreaNewEntity entity = (AreaNewEntity) o;

        if (id != null ? !SafeCalls.isEqual(id, entity.id) : entity.id != null)
            return false;
        if (region_name != null ? !SafeCalls.isEqual(region_name,
                entity.region_name) : entity.region_name != null)
            return false;
        return children != null ? children.equals(entity.children) : entity.children == null;

    }

    @Override
    public int hashCode() {
        int result = id != null ? SafeCalls.safeHashCode(id) : 0;
        result = 31 * result + (region_name != null ? SafeCalls.safeHashCode(region_name) : 0);
        result = 31 * result + (children != null ? children.hashCode() : 0);
        return result;
    }
}
