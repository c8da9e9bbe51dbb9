/*
 * Reports file deletion as a list of entries, each pairing a file name with a boolean that tells
 * whether that file was deleted, under Gson keys.
 */
package com.valdanor.pinduoduo.command_center.internal.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class FileDeleteResp implements Serializable {

    /**
     * 删除结果
     */
    @SerializedName("result")
    public List<FileDeleteItem> results;

    public static class FileDeleteItem implements Serializable {
        /**
         * 文件名称
         */
        @SerializedName("file_name")
        public String fileName;

        /**
         * 删除结果
         */
        @SerializedName("file_delete_result")
        public boolean fileDeleteResult;
    }
}
