/*
 * Table entry holding eight int fields that are compared, hashed and tested for equality together.
 * The id passed to the superclass plays no part in any of these. compareFields walks the fields
 * from first to eighth and returns the first non-zero helper result.
 */
package xmg.mobilebase.kenit.key;

import xmg.mobilebase.kenit.data.key.util.CompareUtils;
import xmg.mobilebase.kenit.data.key.util.HashUtils;

public final class NineIntKey extends model.Table.Entry {
    public int first;
    public int second;
    public int third;
    public int fourth;
    public int fifth;
    public int sixth;
    public int seventh;
    public int eighth;

    public NineIntKey(int id, int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth) {
        super(id);
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
        this.seventh = seventh;
        this.eighth = eighth;
    }

    @Override
    public int compareTo(Object other) {
        // Unchecked cast: a non-NineIntKey argument throws ClassCastException.
        return this.compareFields((NineIntKey)other);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NineIntKey)) {
            return false;
        } else {
            return this.compareFields((NineIntKey)o) == 0;
        }
    }

    @Override
    public int hashCode() {
        // Covers exactly the eight fields that equals compares.
        return HashUtils.hash(this.first, this.second, this.third, this.fourth, this.fifth, this.sixth, this.seventh, this.eighth);
    }

    /**
     * first, third and fifth use compareSigned; second, fourth, sixth, seventh and eighth use
     * compareUnsigned. Changing that mix or the order changes how existing entries sort. Example:
     * if first and second tie, third decides and the remaining fields are not read.
     */
    public int compareFields(NineIntKey other) {
        int result1 = CompareUtils.compareSigned(this.first, other.first);
        if (result1 != 0) {
            return result1;
        } else {
            result1 = CompareUtils.compareUnsigned(this.second, other.second);
            if (result1 != 0) {
                return result1;
            } else {
                result1 = CompareUtils.compareSigned(this.third, other.third);
                if (result1 != 0) {
                    return result1;
                } else {
                    result1 = CompareUtils.compareUnsigned(this.fourth, other.fourth);
                    if (result1 != 0) {
                        return result1;
                    } else {
                        result1 = CompareUtils.compareSigned(this.fifth, other.fifth);
                        if (result1 != 0) {
                            return result1;
                        } else {
                            result1 = CompareUtils.compareUnsigned(this.sixth, other.sixth);
                            if (result1 != 0) {
                                return result1;
                            } else {
                                result1 = CompareUtils.compareUnsigned(this.seventh, other.seventh);
                                return result1 != 0 ? result1 : CompareUtils.compareUnsigned(this.eighth, other.eighth);
                            }
                        }
                    }
                }
            }
        }
    }
}
