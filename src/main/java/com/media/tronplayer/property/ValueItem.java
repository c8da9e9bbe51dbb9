/*
 * Pairs a value with an integer code naming its kind, so a map of mixed values can be checked when
 * read. CorePlayParameter compares mType with an ItemType code before it casts mValue.
 */
package com.media.tronplayer.property;

public class ValueItem {

    /**
     * Codes 1 to 6. A getter accepts an entry only when its code equals the code its matching
     * setter writes.
     */
    public static class ItemType {
        /**
         * 布尔值类型
         */
        public static final int TYPE_BOOLEAN = 1;

        /**
         * 整型值类型
         */
        public static final int TYPE_INT32 = 2;

        /**
         * 长整型值类型
         */
        public static final int TYPE_INT64 = 3;

        /**
         * 浮点数类型
         */
        public static final int TYPE_FLOAT = 4;

        /**
         * 字符串类型
         */
        public static final int TYPE_STRING = 5;

        /**
         * 对象
         */
        public static final int TYPE_OBJECT = 6;
    }

    public int mType;
    public Object mValue;

    public ValueItem(int type, Object object) {
        this.mType = type;
        this.mValue = object;
    }
}
