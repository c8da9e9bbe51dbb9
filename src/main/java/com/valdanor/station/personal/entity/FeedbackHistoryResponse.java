/*
 * Gson model for feedback history: result pairs an id and a status with a list of entries, each
 * holding a time, content, title, image URLs and type codes. The outer class and both nested
 * classes implement Serializable, so a parsed response can be passed on through Java
 * serialization.
 */
package com.valdanor.station.personal.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.io.Serializable;
import java.util.List;

/**
 * Desc：历史反馈响应体
 */
public class FeedbackHistoryResponse extends StationBaseHttpEntity implements Serializable {

    @SerializedName("result")
    public FeedbackHistoryResult result;

    public static class FeedbackHistoryResult implements Serializable {

        @SerializedName("list")
        public List<FeedbackEntry> list;

        @SerializedName("id")
        public int id;

        @SerializedName("status")
        public int status;

        public static class FeedbackEntry implements Serializable {

            @SerializedName("time")
            public long time;

            /**
             * Null when image_urls is missing, so check it before iterating.
             */
            @SerializedName("image_urls")
            public List<String> imageUrls;

            @SerializedName("type")
            public int type;

            @SerializedName("category")
            public int category;

            @SerializedName("content")
            public String content;

            @SerializedName("title")
            public String title;

            @SerializedName("question_type")
            public String questionType;

        }
    }
}
