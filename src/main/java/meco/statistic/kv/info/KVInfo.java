/*
 * Base for key-value statistic reports: a subclass passes its group id to the constructor and
 * declares private fields, and report() turns those fields into tag, string and long maps by
 * reflection, then hands them with the group id to the reporter from ReportMgr. The class-level
 * ReportType sets where unannotated fields go, and a field-level ReportType overrides it.
 * asyncReport() only schedules report() on a worker thread, so field values are read when the task
 * runs, not when it is posted.
 */
package meco.statistic.kv.info;

import com.android.meco.common.util.FaceRecorder;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import meco.core.InternalMeco;
import meco.logger.MLog;
import meco.statistic.ReportMgr;
import meco.statistic.anno.ReportEnum;
import meco.statistic.anno.ReportType;

public abstract class KVInfo {
    private static final String TAG = "Meco.KVInfo";
    private static final int ASYNC_REPORT_DELAY = 2000;
    /**
     * Group id handed to reportKV. It is declared on KVInfo, so getDeclaredFields on the subclass
     * never picks it up as a tag or field.
     */
    protected transient int groupID;

    public KVInfo(int groupID) {
        this.groupID = groupID;
    }

    /**
     * Without a class-level ReportType this returns a holder whose three maps are all null, and
     * report() passes those nulls on unchanged.
     */
    private PairReportMap getTagAndStrMap() {
        ReportType reportType = getClass().getAnnotation(ReportType.class);
        if (reportType == null) {
           return new PairReportMap();
        }
        Map<String, String> tag_data = new HashMap<>();
        Map<String, String> str_data = new HashMap<>();
        Map<String, Long> long_data = new HashMap<>();
        ReportEnum classDefine = reportType.value();
        // getDeclaredFields covers only the concrete subclass, statics included, and each field's
        // name becomes its report key, so renaming a field renames the key; for example,
        // MecoBasicInfo's cpuAbi lands in tag_data under "cpuAbi".
        Field[] fields = getClass().getDeclaredFields();
        try {
            for (Field field : fields) {
                // The subclass fields are private, so field.get would fail without this.
                field.setAccessible(true);


                if (field.isAnnotationPresent(ReportType.class)) {
                    ReportType fieldReportType = field.getAnnotation(ReportType.class);
                    // A field annotation wins over the class default; a value other than TAGS or
                    // FIELDS, such as NONE, matches no case and the field is skipped.
                    switch (fieldReportType.value()) {
                        case TAGS:
                            // TAGS casts the value to String, so a non-String field throws
                            // ClassCastException here.
                            tag_data.put(field.getName(), (String) field.get(this));
                            break;
                        case FIELDS:
                            Class<?> fieldClass = field.getType();
                            // Only String and primitive long fields are kept under FIELDS; any
                            // other type, including boxed Long, is dropped without notice.
                            if (fieldClass == String.class) {
                                str_data.put(field.getName(), (String) field.get(this));
                            } else if (fieldClass == long.class) {
                                long_data.put(field.getName(), (long) field.get(this));
                            }
                            break;
                    }

                } else {
                    switch (classDefine) {
                        case TAGS:
                            tag_data.put(field.getName(), (String) field.get(this));
                            break;
                        case FIELDS:
                            Class<?> fieldClass = field.getType();
                            if (fieldClass == String.class) {
                                str_data.put(field.getName(), (String) field.get(this));
                            } else if (fieldClass == long.class) {
                                long_data.put(field.getName(), (long) field.get(this));
                            }
                            break;
                    }

                }
            }
        } catch (Exception e) {
            // Any exception ends the loop early, and the maps keep whatever was collected before
            // it.
            MLog.e(TAG, "getTagAndStrMap", e);
        }
        return new PairReportMap(tag_data,str_data,long_data);
    }

    public void asyncReport() {
        // The delay is ASYNC_REPORT_DELAY as passed to the thread delegate; report() runs later on
        // that worker thread and sees any field changes made meanwhile.
        InternalMeco.getInstance().getDelegate().getThreadDelegate().postOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                KVInfo.this.report();
            }
        }, ASYNC_REPORT_DELAY);
    }

    public void report() {
        // The maps are rebuilt from the current field values on every call, so calling report()
        // twice sends two separate snapshots.
        PairReportMap pairReportMap = getTagAndStrMap();
        Map<String, String> tag_data = pairReportMap.getTagMap();
        Map<String, String> str_data = pairReportMap.getStrMap();
        Map<String, Long> long_data = pairReportMap.getLongMap();
        MLog.i(TAG, "report: groupID %d, tag_data %s, str_data %s, long_data %s",
                groupID, FaceRecorder.format(tag_data), FaceRecorder.format(str_data), FaceRecorder.format(long_data));
        ReportMgr.getInstance().getReporter().reportKV(groupID, tag_data, str_data,long_data);
    }

    /**
     * Plain holder so getTagAndStrMap can return all three maps at once; its no-argument
     * constructor leaves every map null.
     */
    private static final class PairReportMap {

        private Map<String, String> tagMap;
        private Map<String, String> strMap;
        private Map<String, Long> longMap;

        public PairReportMap() {
        }

        public PairReportMap(Map<String, String> tagMap, Map<String, String> strMap, Map<String, Long> longMap) {
            this.tagMap = tagMap;
            this.strMap = strMap;
            this.longMap = longMap;
        }

        public Map<String, Long> getLongMap() {
            return longMap;
        }

        public Map<String, String> getStrMap() {
            return strMap;
        }

        public Map<String, String> getTagMap() {
            return tagMap;
        }

    }
}
