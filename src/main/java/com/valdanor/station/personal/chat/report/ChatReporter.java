package com.valdanor.station.personal.chat.report;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;

/**
 * Reports what a station sent to the service side (a feedback or the texts of a chat) to the chat
 * group of the PMM reports.
 */
public class ChatReporter {

    /**
     * @param question the question answered, if any
     * @param content  the text sent
     * @param images   the images sent (their urls)
     * @param type     the feedback type, -1 for a chat
     * @param action   the function the feedback is about
     */
    public static void reportAnswer(String question, String content, String images, int type, String action) {
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "event", "answer");
        NullSafeOps.safeMapPut(tags, "type", String.valueOf(type));
        NullSafeOps.safeMapPut(tags, "action", action);
        HashMap<String, String> extras = new HashMap<>();
        NullSafeOps.safeMapPut(extras, "question", question);
        NullSafeOps.safeMapPut(extras, "content", content);
        NullSafeOps.safeMapPut(extras, "images", images);
        PmmReportUtil.reportPmm(92258, tags, extras);
    }
}
