package com.valdanor.el.v8.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Template parser of the expression engine and the node it builds: a parsed template is a tree of
 * {@link Node}s, and the same node type carries the values the evaluator computes.
 */
public class Parser {

    /**
     * A template node or value. {@link #type} (also read as {@link #t}) selects which fields hold it:
     * 1 boolean, 2 string, 3 double, 4 long, 5 list, 6 map, 7 null, 8 operation/function, 9 user data,
     * 10 undefined.
     */
    public static class Node {
        public int type;
        public int t;
        public boolean boolValue;
        public long longValue;
        public double numberValue;
        public String stringValue;
        public List<Node> listValue;
        public List<Node> listValueCopy;
        public HashMap<Node, Node> mapValue;
        public Object userData;
        public Node p;
        public List<Node> k;
        public List<Node> u;
        public int i;

        public Node() {
        }

        public void setString(String value) {
            this.stringValue = value;
        }
    }
}
