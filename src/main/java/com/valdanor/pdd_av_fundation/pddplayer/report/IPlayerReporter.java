/*
 * Defines the string keys, event codes and static helpers shared by the player reporters. The
 * nested key interfaces group field names by report type, and CommonKey also copies its common
 * fields from raw maps. The static helpers turn nullable boxed values, times and byte counts into
 * the floats and longs put into report maps. EventReporter switches on ReportEvent codes and
 * TimerReporter fills TimingKey fields.
 */
package com.valdanor.pdd_av_fundation.pddplayer.report;

import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeMapGet;
import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeMapPut;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.HashMap;
import java.util.Map;

public interface IPlayerReporter {
    //上报类型
    interface Type {
        /**
         * Report category codes 0 to 2.
         */
        int PLAY_LIFECYCLE = 0; //接入方control 状态等.
        int TIMING = 1; //定时
        int EVENT = 2; // 事件
    }

    //核心的公共参数Key
    interface CommonKey {
        String PLAY_ID = "play_id";
        String BUSINESS_ID = "business_id";
        String SUB_BUSINESS_ID = "sub_business_id";//业务方未业务分发使用的子业务id
        String BUSINESS_CONTEXT = "business_context";
        String SOURCE = "source";
        String FEED_ID = "feed_id";
        String PLAYING_URL = "playing_url";
        String SERVER_IP = "server_ip";
        String SOURCE_URL = "source_url";
        String CODEC_TYPE = "codec_type";
        String VIDEO_RENDER_ERROR_CODE = "video_render_error_code";
        String TRAFFIC_TOTAL = "traffic_total";
        String EXC_TRAFFIC_TOTAL = "exc_traffic_total";
        /**
         * Copied by passCommonFloatParams and read by EventReporter to choose the report ID;
         * values 1 and 3 send the fallback ID.
         */
        String PLAY_SCENARIO = "play_scenario";
        String IS_FAST_OPEN = "is_fast_open";
        String IS_COLD_START = "is_cold_start";
        String IS_HEVC = "is_hevc";
        String AUTHOR_ID = "author_id";
        String FILTER_CORE_DIFF_CALLBACK = "filter_core_diff_callback"; // 过滤掉核心差异回调的专用key
        String FILTER_DIFF_CORE_MESSAGE = "filter_diff_core_message"; // 过滤掉核心差异埋点的专用key

        String PAGE_FROM = "page_from";
        String ENABLE_WORK_THREAD = "enable_work_thread";

        String NETWORK_TYPE_WHEN_URL_GET = "business_url_network"; // PlayController获取URL时的网络类型
        String NETWORK_TYPE_WHEN_PREPARE = "player_prepare_network"; // player prepare时的网络类型

        String PLAYER_INSTANCE_COUNT = "player_ins_cnt"; //当前进程内Player所有实例化总数

        /**
         * 透传公共的参数
         */

        static void passCommonStringParams(Map<String, String> rawMap, HashMap<String, String> map) {
            // Copies nine string keys one by one from rawMap into map; other keys in rawMap, such
            // as AUTHOR_ID or PAGE_FROM, are not carried over.
            passParams(BUSINESS_ID, rawMap, map);
            passParams(SUB_BUSINESS_ID, rawMap, map);
            passParams(FEED_ID, rawMap, map);
            passParams(SOURCE_URL, rawMap, map);
            passParams(PLAYING_URL, rawMap, map);
            passParams(PLAY_ID, rawMap, map);
            passParams(BUSINESS_CONTEXT, rawMap, map);
            passParams(SOURCE, rawMap, map);
            passParams(SERVER_IP, rawMap, map);
        }

        static void passCommonFloatParams(Map<String, Float> floatMap, HashMap<String, Float> map) {
            // Copies five float keys; PLAY_SCENARIO must stay among them for EventReporter's
            // scenario routing to see it.
            passParams(TRAFFIC_TOTAL, floatMap, map);
            passParams(PLAY_SCENARIO, floatMap, map);
            passParams(IS_HEVC, floatMap, map);
            passParams(CODEC_TYPE, floatMap, map);
            passParams(EXC_TRAFFIC_TOTAL, floatMap, map);
        }

    }

    //定时器的公共参数Key
    interface TimingKey {
        String MEMORY = "memory";
        String MEMORY_RATIO = "memory_ratio";
        String MEM_CODE = "mem_code";
        String MEM_GRAPHICS = "mem_graphics";

        String MEM_JAVA_HEAP = "mem_java_heap";
        String MEM_NATIVE_HEAP = "mem_native_heap";
        String MEM_PRIVATE_OTHER = "mem_private_other";
        String MEM_STACK = "mem_stack";
        String MEM_SYSTEM = "mem_system";
        String MEM_TOTAL = "mem_total";
        String MEM_TOTAL_PSS = "mem_total_pss";

        String CPU_USAGE = "cpu_usage";
        String AVDIFF = "avdiff";
        String LATENCY = "latency";
        String VIDEO_CACHE = "video_cache";
        String AUDIO_CACHE = "audio_cache";
        String TCP_SPEED = "tcp_speed";
        String VIDEO_FPS = "video_fps";
        String TRAFFIC = "traffic";
        String PERIOD_TIME = "period_time";
        /**
         * Same string as PlayerLifecycleKey.STALL_COUNT, so both constants name one field.
         */
        String TIMING_STALL_COUNT = "stall_count";
        String SEND_DELAY = "send_delay";
        String PLAY_DELAY = "play_delay";

        String CUR_AUDIO_VALUE = "cur_audio_value";
    }

    //离散事件的公共参数Key
    interface EventTrackKey {
        /**
         * Filled from the values given to EventReporter.setBitrates on SWITCH_PLAYER events.
         */
        String CUR_BTR = "cur_btr";
        String NXT_BTR = "nxt_btr";

        String ENTER_BG_DURATION = "enter_bg_duration";
        String ENTER_BG_TIME = "enter_bg_time";
        String ENTER_FG_TIME = "enter_fg_time";
        /**
         * Set on every EventReporter upload to the ReportEvent code as a float.
         */
        String EVENT = "event";

        /**
         * Per-stall values written by EventReporter on STALL_END; STALL_INDEX is also written on
         * STALL_START.
         */
        String STALL_DURATION_PS = "stall_duration_ps";
        String PLAYING_DURATION_PS = "playing_duration_ps";
        String STALL_INDEX = "stall_index";
        String FAST_PLAY_DURATION = "fast_play_duration";
        String SLOW_PLAY_DURATION = "slow_play_duration";
        /**
         * Zero-based counters that ERROR and END restart.
         */
        String ACCURATE_SEEK_INDEX = "accurate_seek_index";
        String SEEK_BUFFERING_INDEX = "seek_buffering_index";
    }

    //总结报告的公共参数Key
    interface PlayerLifecycleKey {
        String AVG_BITRATE = "avg_bitrate";
        String BITRATE_PLAYTIME_MAP = "bitrate_playtime_map";
        String ERROR_CASE = "error_case";
        String ERROR_CODE = "error_code";
        String ERROR_CODE_END_SHOW = "end_show_error_code";
        String ERROR_CODE_STR = "error_code_str";
        String ERROR_CODE_STR_END_SHOW = "end_show_error_code_str";
        String EXCEPTION_CODE = "exception_code";
        String EXCEPTION_EXTRA_CODE = "exception_extra_code";
        String IS_DOWNLOAD_FROM_CACHE = "is_download_from_cache";
        /**
         * Written by EventReporter.appendAverages together with AVG_STALL_DURATION_PS.
         */
        String AVG_PLAYING_DURATION_PS = "avg_playing_duration_ps";
        String READ_FILE_DATA_LENGTH = "read_file_data_length";
        String READ_NETWORK_DATA_LENGTH = "read_network_data_length";
        String DOWNLOAD_NETWORK_DATA_LENGTH = "download_network_data_length";
        String AVG_SEND_DELAY = "avg_send_delay";
        String AVG_PLAY_DELAY = "avg_play_delay";
        String AVG_LATENCY = "avg_latency";
        String MAX_SEND_DELAY = "max_send_delay";
        String MAX_PLAY_DELAY = "max_play_delay";
        String MAX_LATENCY = "max_latency";
        String MIN_SEND_DELAY = "min_send_delay";
        String MIN_PLAY_DELAY = "min_play_delay";
        String MIN_LATENCY = "min_latency";

        String AVG_STALL_DURATION_PS = "avg_stall_duration_ps";
        String STALL_DURATION = "stall_duration";
        String STALL_COUNT = "stall_count";
        String STALL_DURATION_RATIO = "stall_duration_ratio";
        String REBUILD_TIME = "rebuild_time";
        String REBUILD_FLAG = "rebuild_flag";

        String TOTAL_PKT_BYTE_SIZE = "total_pkt_byte_size"; //接口维度的字节数

        String VIDEO_WIDTH = "video_width";
        String VIDEO_HEIGHT = "video_height";

        String TOTAL_AUDIO_DURATION = "total_audio_duration";
        String PLAYING_DURATION = "playing_duration";
        String VIDEO_DURATION = "video_duration";
        String AB_TEST = "ab_test";
        String AVG_TCP_SPEED = "avg_tcp_speed";
        String PRELOAD_CONFIG_ID = "preload_config_id";
        String PREFETCH_CONFIG_ID = "prefetch_config_id";
        String RETRY_PLAY = "retry_play";

        String TOTAL_STAY_DUR = "total_stay_dur";
        String BACKGROUND_STAY_DUR = "background_stay_dur";
        String MAX_FRAME_RENDER_DUR = "max_frame_render_dur";
        String AVG_FRAME_RENDER_DUR = "avg_frame_render_dur";
        String URL_TYPE = "url_type";

        // dns上报
        String IS_CACHE_FAILED = "is_cache_failed";
        String HTTP_DNS_RESP = "http_dns_resp";


        /**
         * EventReporter reads OLD_STALL_DURATION as a cumulative stall total from the float map
         * and OLD_PLAYING_DURATION as a millisecond timestamp from the long map.
         */
        String OLD_STALL_DURATION = "old_stall_duration";
        String OLD_PLAYING_DURATION = "old_playing_duration";
        String ABNORMAL_TOTAL_STALL_DURATION = "abnormal_total_stall_duration";

        String PLAY_CONTROLLER_COUNT = "playcontroller_count";

        /**
         * Int values of the HEADPHONE_CONNECT_TYPE field, not keys.
         */
        int HEADPHONE_CONNECT_AT_START = 1;
        int HEADPHONE_CONNECTED_WHILE_PLAYING = 2;
        String HEADPHONE_CONNECT_TYPE = "headphone_connect_type";

        // dns resolve results
        String DNS_IP = "dns_ip";

        String CORE_START_DUR = "old_start_time_duration";

        /************player startup BEGIN************/
        String OPEN_DURATION = "open_duration";
        String FIND_STEADM_INFO_TIME_DURATION = "find_stream_info_time_duration"; //上报openInput到findStreamINfo时间
        String IP_STACK_TYPE = "ip_stack_type";
        /**
         * Int values of the RTC_DEGRADE_TYPE field, not keys.
         */
        int TYPE_RTC_NOT_READY = 1;
        int TYPE_RTC_ERROR = 2;
        int TYPE_AUDIO_NOT_RENDERED = 3;
        int TYPE_DISABLE_RTC = 4; // 本次使用SDK门控降级rtc，此时rtc_degrade_type != degrade_reason
        String RTC_DEGRADE_TYPE = "rtc_degrade_type";
        String LOOP_COUNT = "loop_count";
        String PLAYER_EVENT_NOTES = "player_event_notes";

        String TRIED_PLAYER_TYPE = "tried_player_type"; //尝试过的播放器类型


        /**
         * Read from the caller's float map by EventReporter on the two seek events and then
         * removed from it.
         */
        String ACCURATE_SEEK_DURATION = "accurate_seek_duration";
        String ACCURATE_SEEK_RESULT = "accurate_seek_result";
        String SEEK_BUFFERING_DURATION = "seek_buffering_duration";
        String SEEK_BUFFERING_DST_POS = "seek_dst_pos";

        String LAS_WRONG_PTS_COUNT = "las_wrong_pts_count";
        String LAS_SWITCH_COUNT = "las_switch_count";
        String LAS_START_DIR = "las_start_dir";

        /**
         * Numbered stage keys; FST_SURFACE_CREATED continues the numbering at 11.
         */
        String FST_PLAYERSESSION_VIDEO_INITPLAYER_START = "1";
        String FST_PLAYERSESSION_VIDEO_INITPLAYER_END = "2";
        String FST_VIDEO_INITPLAYER_START = "3";
        String FST_VIDEO_INITPLAYER_END = "4";
        String FST_PLAYCONTROLLER_VIDEO_PREPARE_START = "5";
        String FST_PLAYERMANAGER_VIDEO_PREPARE_START = "6";
        String FST_PLAYERCOREMANAGER_VIDEO_PREPARE_START = "7";
        String FST_PLAYERMANAGER_VIDEO_START_START = "8";
        String FST_PLAYERCOREMANAGER_VIDEO_START_START = "9";
        String FST_PLAYCONTROLLER_VIDEO_START_START = "10";
        String FST_VIDEO_TIMELINE_ANDROID = "first_video_timeline";

        String MAIN_THREAD_SURFACE_WAIT_DURATION = "main_thread_surface_wait_duration";
        String MAIN_THREAD_PREPARE_DURATION = "main_thread_prepare_duration";
        String MAIN_THREAD_START_DURATION = "main_thread_start_duration";
        String GET_PLAYER_VERSION_DUR = "get_player_version_dur";
        String FST_SURFACE_CREATED = "11";

        String FST_VIDEO_COLD_START = "first_video_cold_start";
        /************player startup END************/
        String IP_FAMILY = "ip_family"; //请求ip的协议

        String USE_DIRECT_IP = "use_direct_ip"; //是否在直连ip

        String SR_RENDER_DIFF_FRAMES = "sr_render_diff_frames"; //sr渲染跟正常播放diff帧
        String RENDER_USE_SR = "render_use_sr"; //是否渲染sr帧
        String SR_CNT = "sr_cnt"; //帧输入sr次数
        String DEVICE_SUPPORT_SR = "device_support_sr"; //设备是否支持sr
        String KEY_STOP_TIME = "t_pc_stop"; //对外关闭主动stop时间
        String HAS_CALLED_STOP = "has_called_stop"; //对外关闭是否主动执行了stop

        String SO_LOAD_TIME = "so_load_time"; // 内核加载耗时
        String SO_LOAD_FAILED = "so_load_failed"; // 内核加载结果
    }

    /**
     * Null becomes 0, so callers can put the result into a map without a null check.
     */
    static float getFloatValSafely(Long longVal) {
        return longVal != null ? (float) UnboxGuard.longValue(longVal) : 0f;
    }

    static float getFloatValSafely(Float floatVal) {
        return floatVal != null ? UnboxGuard.floatValue(floatVal) : 0f;
    }

    /**
     * Unlike getFloatValSafely, null and negative inputs both map to -1, which lets a check tell a
     * missing or invalid value from a real 0.
     */
    static float getFloatValForCheck(Float floatVal) {
        return floatVal != null && UnboxGuard.floatValue(floatVal) >= 0 ? UnboxGuard.floatValue(floatVal) : -1f;
    }

    /**
     * Multiplying by 1.0f first makes both divisions floating-point: 1048576 bytes gives 1.0 and
     * 524288 gives 0.5, where integer division would give 0.
     */
    static float transByteToMB(long byteVal) {
        return byteVal * 1.0f / 1024 / 1024;
    }

    /**
     * Milliseconds elapsed since timePoint, or 0 when it is null.
     */
    static long getGapTime(Long timePoint) {
        return timePoint != null ? System.currentTimeMillis() - UnboxGuard.longValue(timePoint) : 0;
    }

    /**
     * Running mean of count earlier samples plus one new sample, in long arithmetic that
     * truncates: cur 300, count 1, delta 100 gives (300+100)/2 = 200, and delta 101 also gives
     * 401/2 = 200.
     */
    static long getAvg(long cur, long delta, long count) {
        return (cur * count + delta) / (count + 1);
    }

    /**
     * Null becomes 0.
     */
    static long getLongValSafely(Long longVal) {
        return longVal != null ? UnboxGuard.longValue(longVal) : 0;
    }

    /**
     * Copies one key's value from rawMap into map under the same key; null handling is left to
     * safeMapGet and safeMapPut.
     */
    static <T> void passParams(String key, Map<String, T> rawMap, Map<String, T> map) {
        safeMapPut(map, key, safeMapGet(rawMap, key));
    }

    /**
     * Builds the id as device id, underscore, current milliseconds, or just the milliseconds when
     * the device id is empty; two calls in the same millisecond on one device return the same id.
     */
    static String getPlayId() {
        StringBuilder stringBuilder = new StringBuilder();
        String deviceId = AVCommonShell.getInstance().getDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            stringBuilder.append(deviceId);
            stringBuilder.append("_");
        }
        String timeString = String.valueOf(System.currentTimeMillis());
        stringBuilder.append(timeString);
        return stringBuilder.toString();
    }

    //事件上报的Key
    interface ReportEvent {
        /**
         * Codes EventReporter switches on and writes under EventTrackKey.EVENT.
         */
        int INIT = 1;
        int VIDEO_RENDERD = 2;
        int STALL_START = 3;
        int STALL_END = 4;
        int FAST_PLAY_START = 5;
        int FAST_PLAY_END = 6;
        int SLOW_PLAY_START = 7;
        int SLOW_PLAY_END = 8;
        int DROP_FRAME = 9;
        int ERROR = 10;
        int END = 11;
        int ENTER_BG_TIME = 12; //前后台切换日志
        int ENTER_FG_TIME = 13; //前后台切换日志
        int SWITCH_PLAYER = 14; //playerSwitch

        int SEEK_BUFFERING_END = 16; //seek后首帧
        int ACCURATE_SEEK_END = 18; //精准播放时间

        int PLAYCONTROLLER_RELEASE = 19; //playController生命周期
    }
}
