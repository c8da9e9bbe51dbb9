package com.valdanor.el.v8.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Template parser of the expression engine and the node it builds: a parsed template is a tree of
 * {@link Node}s, and the same node type carries the values the evaluator computes.
 */
public class Parser {

    /**
     * A template node or value. {@link #type} selects which fields hold it: 1 boolean, 2 string,
     * 3 double, 4 long, 5 list, 6 map, 7 undefined, 8 operation or function, 9 user data, 10 null.
     * An operation node names its operation in {@link #op} (a number node) and holds its operands in
     * {@link #children}; a function node holds its body in {@link #op}, the values it captured in
     * {@link #closureValues} and its call id in {@link #callId}.
     */
    public static class Node {
        public static final int TYPE_BOOLEAN = 1;
        public static final int TYPE_STRING = 2;
        public static final int TYPE_DOUBLE = 3;
        public static final int TYPE_LONG = 4;
        public static final int TYPE_LIST = 5;
        public static final int TYPE_MAP = 6;
        public static final int TYPE_UNDEFINED = 7;
        public static final int TYPE_OPERATION = 8;
        public static final int TYPE_USER_DATA = 9;
        public static final int TYPE_NULL = 10;

        public int type;
        public boolean boolValue;
        public double numberValue;
        public long longValue;
        private String stringValue;
        public List<Node> listValue;
        public List<Node> listValueCopy;
        public HashMap<Node, Node> mapValue;
        public Object userData;
        public Node op;
        public List<Node> children;
        public List<Node> closureValues;
        public int callId;
        /** For a map node made by {@link #fromList}: the keys and values as they alternated in the list. */
        public List<Node> keyValueList;

        public Node() {
        }

        public Node(String value) {
            this.type = TYPE_STRING;
            this.stringValue = value;
        }

        public Node(long value) {
            this.type = TYPE_LONG;
            this.longValue = value;
            this.numberValue = value;
        }

        public Node(double value) {
            this.type = TYPE_DOUBLE;
            this.numberValue = value;
            this.longValue = (long) value;
        }

        public Node(boolean value) {
            this.type = TYPE_BOOLEAN;
            this.boolValue = value;
        }

        /** User data: the object is carried as it is. */
        public Node(Object value) {
            this.type = TYPE_USER_DATA;
            this.userData = value;
        }

        public static Node undefinedNode() {
            Node node = new Node();
            node.type = TYPE_UNDEFINED;
            return node;
        }

        public static Node nullNode() {
            Node node = new Node();
            node.type = TYPE_NULL;
            return node;
        }

        public static Node newMapNode(HashMap<Node, Node> map) {
            Node node = new Node();
            node.type = TYPE_MAP;
            node.mapValue = map != null ? map : new HashMap<Node, Node>();
            return node;
        }

        /** A map node from keys and values that alternate in the list; a key without value maps to undefined. */
        public static Node fromList(List<Node> keysAndValues) {
            HashMap<Node, Node> map = new HashMap<>();
            if (keysAndValues != null) {
                for (int i = 0; i < keysAndValues.size(); i += 2) {
                    Node value = i + 1 < keysAndValues.size() ? keysAndValues.get(i + 1) : undefinedNode();
                    map.put(keysAndValues.get(i), value);
                }
            }
            Node node = newMapNode(map);
            node.keyValueList = keysAndValues;
            return node;
        }

        public static Node newListNode(List<Node> items) {
            Node node = new Node();
            node.type = TYPE_LIST;
            node.listValue = items != null ? items : new ArrayList<Node>();
            return node;
        }

        public static Node fromObject(Object value) {
            return new Node(value);
        }

        public String getString() {
            return stringValue;
        }

        public void setString(String value) {
            this.type = TYPE_STRING;
            this.stringValue = value;
        }

        public HashMap<Node, Node> getHashMap() {
            return mapValue;
        }

        /** The number a script would read: booleans as 1/0, strings parsed (NaN when they are no number). */
        public double toNumber() {
            switch (type) {
                case TYPE_BOOLEAN:
                    return boolValue ? 1 : 0;
                case TYPE_DOUBLE:
                    return numberValue;
                case TYPE_LONG:
                    return longValue;
                case TYPE_STRING:
                    if (stringValue == null || stringValue.trim().isEmpty()) {
                        return 0;
                    }
                    try {
                        return Double.parseDouble(stringValue.trim());
                    } catch (NumberFormatException e) {
                        return Double.NaN;
                    }
                case TYPE_NULL:
                    return 0;
                default:
                    return Double.NaN;
            }
        }

        public int toInt() {
            return type == TYPE_LONG ? (int) longValue : (int) toNumber();
        }

        public long toLong() {
            return type == TYPE_LONG ? longValue : (long) toNumber();
        }

        /** Script truthiness: false, 0, NaN, "", undefined and null are false. */
        public boolean toBool() {
            switch (type) {
                case TYPE_BOOLEAN:
                    return boolValue;
                case TYPE_DOUBLE:
                    return numberValue != 0 && !Double.isNaN(numberValue);
                case TYPE_LONG:
                    return longValue != 0;
                case TYPE_STRING:
                    return stringValue != null && !stringValue.isEmpty();
                case TYPE_UNDEFINED:
                case TYPE_NULL:
                case 0:
                    return false;
                default:
                    return true;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Node)) {
                return false;
            }
            Node other = (Node) o;
            switch (type) {
                case TYPE_STRING:
                    return other.type == TYPE_STRING
                            && (stringValue == null ? other.stringValue == null : stringValue.equals(other.stringValue));
                case TYPE_BOOLEAN:
                    return other.type == TYPE_BOOLEAN && boolValue == other.boolValue;
                case TYPE_LONG:
                case TYPE_DOUBLE:
                    return (other.type == TYPE_LONG || other.type == TYPE_DOUBLE) && toNumber() == other.toNumber();
                case TYPE_UNDEFINED:
                case TYPE_NULL:
                    return other.type == type;
                default:
                    return false;
            }
        }

        @Override
        public int hashCode() {
            switch (type) {
                case TYPE_STRING:
                    return stringValue == null ? 0 : stringValue.hashCode();
                case TYPE_BOOLEAN:
                    return boolValue ? 1231 : 1237;
                case TYPE_LONG:
                case TYPE_DOUBLE:
                    return Double.valueOf(toNumber() + 0.0).hashCode();
                case TYPE_UNDEFINED:
                case TYPE_NULL:
                    return type;
                default:
                    return System.identityHashCode(this);
            }
        }

        @Override
        public String toString() {
            switch (type) {
                case TYPE_BOOLEAN:
                    return String.valueOf(boolValue);
                case TYPE_STRING:
                    return String.valueOf(stringValue);
                case TYPE_DOUBLE:
                    return numberValue == Math.rint(numberValue) && !Double.isInfinite(numberValue)
                            && numberValue >= Long.MIN_VALUE && numberValue < Long.MAX_VALUE
                            ? String.valueOf((long) numberValue) : String.valueOf(numberValue);
                case TYPE_LONG:
                    return String.valueOf(longValue);
                case TYPE_LIST:
                    return String.valueOf(listValue);
                case TYPE_MAP:
                    StringBuilder builder = new StringBuilder("{");
                    if (mapValue != null) {
                        for (Map.Entry<Node, Node> entry : mapValue.entrySet()) {
                            if (builder.length() > 1) {
                                builder.append(", ");
                            }
                            builder.append(entry.getKey()).append('=').append(entry.getValue());
                        }
                    }
                    return builder.append('}').toString();
                case TYPE_UNDEFINED:
                    return "undefined";
                case TYPE_NULL:
                    return "null";
                default:
                    return String.valueOf(userData);
            }
        }
    }
}
