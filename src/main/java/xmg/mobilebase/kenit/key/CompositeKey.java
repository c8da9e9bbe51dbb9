/*
 * Table entry whose ordering, equality and hash come from four key arrays, two of PairKey and two
 * of TripleKey. compareKeys compares them in declaration order through CompareUtils.compareArrays
 * and stops at the first non-zero result; equals holds when that result is zero. The id passed to
 * the superclass is not used by compareKeys, equals or hashCode here, so entries with different
 * ids but equal arrays are equal. The nested PairKey and TripleKey order their own ints the same
 * way, field by field.
 */
package xmg.mobilebase.kenit.key;

import xmg.mobilebase.kenit.data.key.util.CompareUtils;
import xmg.mobilebase.kenit.data.key.util.HashUtils;

public final class CompositeKey extends model.Table.Entry {
    public PairKey[] firstKeys;
    public PairKey[] secondKeys;
    public TripleKey[] thirdKeys;
    public TripleKey[] fourthKeys;

    public CompositeKey(int id, PairKey[] firstKeys, PairKey[] secondKeys, TripleKey[] thirdKeys, TripleKey[] fourthKeys) {
        super(id);
        this.firstKeys = firstKeys;
        this.secondKeys = secondKeys;
        this.thirdKeys = thirdKeys;
        this.fourthKeys = fourthKeys;
    }

    @Override
    public int compareTo(Object other) {
        // Casts without a type check, so comparing against any other type throws
        // ClassCastException.
        return this.compareKeys((CompositeKey)other);
    }

    public int compareKeys(CompositeKey other) {
        int first = CompareUtils.compareArrays(this.firstKeys, other.firstKeys);
        if (first != 0) {
            return first;
        } else {
            first = CompareUtils.compareArrays(this.secondKeys, other.secondKeys);
            if (first != 0) {
                return first;
            } else {
                first = CompareUtils.compareArrays(this.thirdKeys, other.thirdKeys);
                return first != 0 ? first : CompareUtils.compareArrays(this.fourthKeys, other.fourthKeys);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompositeKey)) {
            return false;
        } else {
            // Delegating to compareKeys keeps equals consistent with compareTo.
            return this.compareKeys((CompositeKey)o) == 0;
        }
    }

    @Override
    public int hashCode() {
        return HashUtils.hash(this.firstKeys, this.secondKeys, this.thirdKeys, this.fourthKeys);
    }

    /**
     * Implements raw Comparable, so compareTo takes Object and casts; mixing key types in one
     * sorted collection throws ClassCastException.
     */
    public static class TripleKey implements Comparable {
        public int first;
        public int second;
        public int third;

        public TripleKey(int first, int second, int third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }

        @Override
        public int compareTo(Object other) {
            return this.compareTriples((TripleKey)other);
        }

        /**
         * The first int goes through compareSigned, the second and third through compareUnsigned.
         * Example: for (1,2,9) against (1,3,0), the first ints tie, so 2 is compared with 3 and
         * the third ints are never read.
         */
        public int compareTriples(TripleKey other) {
            int firstResult = CompareUtils.compareSigned(this.first, other.first);
            if (firstResult != 0) {
                return firstResult;
            } else {
                int secondResult = CompareUtils.compareUnsigned(this.second, other.second);
                return secondResult != 0 ? secondResult : CompareUtils.compareUnsigned(this.third, other.third);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TripleKey)) {
                return false;
            } else {
                return this.compareTriples((TripleKey)o) == 0;
            }
        }

        @Override
        public int hashCode() {
            return HashUtils.hash(this.first, this.second, this.third);
        }
    }

    public static class PairKey implements Comparable {
        public int first;
        public int second;

        public PairKey(int first, int second) {
            this.first = first;
            this.second = second;
        }

        /**
         * Same pattern as TripleKey with two fields: compareSigned on first, and compareUnsigned
         * on second only when first ties.
         */
        public int comparePairs(PairKey other) {
            int firstResult = CompareUtils.compareSigned(this.first, other.first);
            if (firstResult != 0) {
                return firstResult;
            } else {
                return CompareUtils.compareUnsigned(this.second, other.second);
            }
        }

        @Override
        public int compareTo(Object other) {
            return this.comparePairs((PairKey)other);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PairKey)) {
                return false;
            } else {
                return this.comparePairs((PairKey)o) == 0;
            }
        }

        @Override
        public int hashCode() {
            return HashUtils.hash(this.first, this.second);
        }
    }
}
