/*
 * Search hit holding a name, a uid, its conversation and match positions as integer pairs; the
 * match list starts empty.
 */
package com.valdanor.pinduoduo.service.message;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class SearchResultEntity {

    public String name;
    public String uid;
    public ConversationEntity entity;
    public List<Pair<Integer, Integer>> matchPosition = new ArrayList<>();


}
