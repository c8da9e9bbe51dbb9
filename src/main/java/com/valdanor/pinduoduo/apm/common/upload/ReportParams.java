package com.valdanor.pinduoduo.apm.common.upload;

import com.valdanor.pinduoduo.apm.common.PapmContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The maps a metrics record starts from: tags and data naming the process the record comes from.
 */
public class ReportParams {

    /** Data of a record, starting with the process name. */
    public static Map<String, String> createDataMap() {
        Map<String, String> data = new HashMap<>();
        data.put("process_name", PapmContext.getInstance().getProcessName());
        return data;
    }

    /** Tags of a record, starting with the short process name. */
    public static Map<String, String> createTagMap() {
        Map<String, String> tags = new HashMap<>();
        tags.put("t_process", PapmContext.getInstance().getShortProcessName());
        return tags;
    }
}
