/*
 * Holds suggested reply texts with a parallel list of integer lists; the getters swap missing
 * lists for empty ones, so isValid can count without null checks.
 */
package com.valdanor.pinduoduo.entity.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * 智能推荐话术实体类
 */
public class ChatSuggestionResponse {

    /**
     * 推荐话术信息
     */
    private List<String> list;

    /**
     * One inner list per text, matched by index; isValid checks only that the sizes agree.
     */
    private List<List<Integer>> mark;

    public List<String> getList() {
        if (list == null) {
            list = new ArrayList<>(0);
        }
        return list;
    }

    public List<List<Integer>> getMark() {
        if (mark == null) {
            mark = new ArrayList<>(0);
        }
        return mark;
    }

    /**
     * 返回的数据是否有效
     *
     * @return true: 数据有效；false: 数据无效
     */
    public boolean isValid() {
        int listCount = getList().size();
        // Three texts with three mark entries is valid, but no texts is invalid even when mark is
        // also empty.
        return listCount > 0 && listCount == getMark().size();
    }
}
