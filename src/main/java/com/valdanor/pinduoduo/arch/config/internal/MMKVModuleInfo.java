/*
 * Answers whether a module id is one of five fixed SDK storage module names, by exact string match
 * against a fixed list.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import java.util.Arrays;
import java.util.List;

public class MMKVModuleInfo {



    private static List<String> mmkvModuleIdList = Arrays.asList("mango_ab", "mango-config",
            "mango_ab_exp", "mango-config-kv", "error_file_info");


    public static boolean isSdkModuleId(String moduleId){
        return mmkvModuleIdList.contains(moduleId);
    }
}
