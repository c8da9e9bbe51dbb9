/*
 * Holds a salt, an inclusive bucket range and a bucket count. It matches an id by computing the
 * id's bucket with RatioBucket and testing that bucket against the range.
 */
package com.valdanor.pinduoduo.lego.v8.gray;

import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

public class RatioRule {
    private String salt;
    private Integer start;
    private Integer end;
    /**
     * 100 buckets unless setCount supplies another value.
     */
    private int count = 100;

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public void setEnd(Integer end) {
        this.end = end;
    }

    public void setCount(Integer count) {
        this.count = UnboxGuard.unboxInteger(count);
    }

    public Boolean matches(Long id) {
        // The digest is always upper-cased before hashing, because ignoreCase is passed as true.
        int bucket = UnboxGuard.unboxInteger(RatioBucket.bucketOf(count, id, salt, UnboxGuard.unboxBoolean(Boolean.TRUE)));

        return RatioBucket.isInRatio(id, bucket, UnboxGuard.unboxInteger(start),
                UnboxGuard.unboxInteger(end));
    }

    @Override
    public String toString() {
        // The salt is printed under the label key.
        return "CPRatioRule{" +
                "key='" + salt + '\'' +
                ", start=" + start +
                ", end=" + end +
                '}';
    }
}
