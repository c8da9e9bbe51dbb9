/*
 * Holds a versioned list of block rows, each a list of raw objects, and a fixed static whitelist
 * of element types (text, button, picture) that isSupportElementType checks against.
 */
package com.valdanor.pinduoduo.entity.chat;

import java.util.ArrayList;
import java.util.List;

public class EnrichBlock {
    private int version;
    private List<List<Object>> blocks;
    private static List<String> types = new ArrayList<String>(3) {{
        add("text");
        add("button");
        add("picture");
    }};

    public EnrichBlock() {
    }

    public List<List<Object>> getBlocks() {
        if (blocks == null) {
            blocks = new ArrayList<>();
        }
        return blocks;
    }

    public static boolean isSupportElementType(String type) {
        return types.contains(type);
    }
}
