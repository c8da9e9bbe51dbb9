/*
 * Wraps one component id and version into a list, giving an empty list when the id is empty.
 */
package com.valdanor.pinduoduo.arch.vita.access;

import android.text.TextUtils;

import com.valdanor.pinduoduo.arch.vita.key.StringPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompListBuilder {
    public static List<StringPair> buildCompList(String compId, String compVersion) {
        // 创建一个空组件列表
        List<StringPair> result = new ArrayList<>();
        if (!TextUtils.isEmpty(compId)) {
            // 处理版本号异常情况
            if (TextUtils.isEmpty(compVersion)) {
                // For example, ("a", "") yields [("a", "0.0.0")].
                compVersion = "0.0.0"; // 默认版本号
            }
            // The singleton list cannot be modified, unlike the empty ArrayList returned for an
            // empty id.
            result = Collections.singletonList
            (new StringPair(compId, compVersion));
        }
        return result;
    }
}
