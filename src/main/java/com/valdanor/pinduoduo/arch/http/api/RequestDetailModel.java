/*
 * Holds the measurements gathered for one network request as it passes through the QUIC (QC),
 * long-link (LL), okhttp (SL) and pnet (PN) paths. These include phase timestamps, stage costs,
 * status and error codes, IP and cache states, and free-form pass-through maps. Every field is
 * public and mutable, so the code that drives a request writes values directly as each phase
 * happens and other code reads them later; nothing here computes or validates them. Per-attempt
 * okhttp data sits in a list of the nested RetryDetailModel, and getCurrentRetryDetailModel picks
 * the entry named by current_retry_index. Both classes have a toString that prints their fields
 * for logging.
 */
package com.valdanor.pinduoduo.arch.http.api;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.net_base.hera.model.multiactive.MultiActiveInfo;
import com.valdanor.pinduoduo.network_exp.NetworkOptExpModel;
import com.valdanor.pinduoduo.net_base.hera.model.pnet.PnetDetailModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Numeric fields start at 0 and several status codes at -1, so a 0 timestamp or a -1 code means
 * that value was never recorded. Fields with no initializer take the Java defaults of 0, false or
 * null, which is why toString prints null for some strings and empty quotes for others.
 */
public class RequestDetailModel {
    /*-------------------gslb 请求通用信息start-----------------------*/
    public NetworkOptExpModel networkOptExpModel = new NetworkOptExpModel();// gslb算法策略相关实验参数以及状态信息
    /**
     * Both experiment holders are built eagerly, so readers and toString never see them null
     * unless someone reassigns the public field; toString appends their own toString output.
     */
    public MultiActiveInfo multiActiveInfo = new MultiActiveInfo();  // MultiActiveGroupScheduler相关实验参数以及状态信息
    /**
     * No initializer, so it stays null until set; RetryDetailModel receives its trace id through
     * its own constructor, so the two match only if the caller passes this value in.
     */
    public String traceId;
    public String operator;
    public String clientIp;
    /**
     * Starts as the string "0" rather than null, so a request that never sets it still prints a
     * value.
     */
    public String titanVer = "0";
    public String cachedClientIp;
    public String chiruOrg;
    public String originUrl;
    public String method;
    /**
     * srcPageId and platform start empty rather than null, so code reading them needs no null
     * check unless someone assigns null to them.
     */
    public String srcPageId = "";
    public String platform = "";
    /**
     * Three long timestamps declared in one statement; each stays 0 until its mark is recorded.
     */
    public long prehandle_api_start_ts = 0, prehandle_qc_api_start_ts = 0, prehandle_real_execute_ts = 0;
    /*-------------------gslb 请求通用信息end-----------------------*/


    /*-------------------gslb quic相关字段start-----------------------*/
    public long QC_start_ts = 0;// 开始
    /**
     * The five QC timestamps mark consecutive phase boundaries, so each phase length is the
     * difference of neighbours: QC_send_ts 1000 and QC_resp_ts 1250 give 250 spent waiting for the
     * pre-connect result. A mark still at 0 makes that difference meaningless, so check both ends
     * before subtracting.
     */
    public long QC_precheck_end_ts = 0;// 结束gslb qc,开始qc发请求
    public long QC_send_ts = 0;//结束qc发请求,等待预连接结果
    public long QC_resp_ts = 0; //结束QC等待预连接结果,开始等待QC端返回
    /**
     * QC_end_ts minus QC_start_ts spans the whole QC request and covers all four intermediate
     * phases.
     */
    public long QC_end_ts = 0;// 结束QC网络请求
    /*主线程维度*/
    public String f_QC_c_vip = "";// ip地址
    /**
     * Kept as a string code starting at "0", so readers must compare it with string equality
     * rather than as an integer.
     */
    public String f_QC_error = "0";// 错误码：0表示正常，1表示ip nochange,2表示quic req error,3表示先标记ip cooldown,然后ip nochange,4表示quic resp error
    /**
     * Starts empty rather than "0", unlike f_QC_error, so an empty value shows that no report code
     * was written.
     */
    public String f_QC_report_error = "";// 错误码：0表示正常，1表示ip nochange,2表示quic req error,3表示先标记ip cooldown,然后ip nochange
    public String f_QC_c_wait_link = "";// try to get quic client线程等待信号量的耗时
    public String f_QC_c_session_type = "";// 新建qc：create_client,测速复用：tryquic_reuse，预连接复用：prelink_hit==
    public String f_QC_c_early_data = "";// earlydata是否成功：0不启用earlydata,1 earlydata握手成功,2，earlydata握手失败
    /**
     * Comparing f_QC_startground with f_QC_endground shows whether the app moved between
     * foreground and background during the QC request.
     */
    public String f_QC_startground = "";// 开始qc请求时的前后台状态foreground，background
    public String f_QC_endground = "";// 结束qc请求时的前后台状态foreground，background
    /**
     * f_QC_startnet and f_QC_endnet start as "nonet" rather than empty, so a request whose network
     * type was never read still carries a value. Comparing the two shows whether the network type
     * changed mid-request.
     */
    public String f_QC_startnet = "nonet";//开始qc请求时的ip类型ipv4_wifi，ipv4_4g，ipv6_wifi，ipv6_4g，pmm直接取ipv4_4g
    public String f_QC_endnet = "nonet";//结束qc请求时的ip类型ipv4_wifi，ipv4_4g，ipv6_wifi，ipv6_4g，pmm直接取ipv4_4g
    public String f_QC_c_abtest_fast_req_callback = "0";//是否命中总开关，qc快速回调：0未开启，1为命中
    public String t_QC_c_iptype = "";//本次实际使用的ip类型
    public String f_QC_c_cachestate_gslb = "";//gslb缓存状态：0：nocache，乱序池首位尝试，1：givetwoetservers，乱序池前两个交替使用，2：getallsucbackup，乱序池全部尝试，获取到有效IP可能为备用IP，3：getallfailfirst，乱序池未全失败，重复给首个IP
    public String f_QC_c_cachestate_httpdns = "";//httpdns缓存状态：0nocahce,请求httpdns,1usedefault,直接用默认IP,2givetwoetservers,乱序池前两个交替使用,3getallfailfirst,全失败后尝试首个
    public String f_QC_ismultiset = "";//0表示集群动态算法请求
    /**
     * The three channel host fields hold the same kind of value for the QC, SL and LL paths; each
     * starts empty.
     */
    public String f_QC_channel_host = "";//表示指定的channel参数host
    public String f_SL_channel_host = "";//表示指定的channel参数host

    public String f_LL_channel_host = "";//表示指定的channel参数host


    public int f_QC_status_code = -1; // -1：默认，0：connect callback, 1:rsp callback

    // 回调子线程维度
    //单位:ms
    public long v_QC_sdk_pre_check = 0;
    /**
     * The v_QC_ fields from here on hold durations, not timestamps, per the millisecond note
     * above. A 0 can mean either not measured or a zero cost, and the two cannot be told apart.
     */
    public long v_QC_sdk_create_task = 0;
    public long v_QC_sdk2native = 0;

    // 框架线程
    public long v_QC_c_pre_check = 0;
    public long v_QC_c_wait_main_queue = 0;
    public long v_QC_c_wait_client_queue = 0; //等待client线程time，整个都忽略不计
    public long v_QC_c_dns = 0;
    /**
     * Because the handshake figure already includes early data, adding a separate early-data time
     * to it would count that time twice.
     */
    public long v_QC_c_handshake = 0; //包含earlydata握手
    public long v_QC_c_send = 0;
    public long v_QC_c_transfer = 0;
    public long v_QC_c_recv_data = 0;
    public long v_QC_c_recv2close = 0;
    public long v_QC_c_decompress = 0;

    public long v_QC_c_taskend_wait_main_queue = 0;
    public long v_QC_native2sdk = 0;
    public long av_QC_sdk_dispatch_task = 0;

    /**
     * Compressed and decompressed lengths sit side by side so their ratio gives the compression
     * gain: 2000 compressed against 8000 decompressed is a fourfold reduction.
     */
    public long v_QC_c_compress_len = 0;
    public long v_QC_c_decompress_len = 0;
    //quic上报time
    public long v_QC_svrcost = 0;
    /**
     * v_QC_svrcost is the server's share of the time. It can be subtracted from a client-side
     * total the way v_SL_network is described for okhttp, which leaves the network time.
     */
    public long v_QC_inner_imptotal = 0;
    public long v_QC_sendsize = 0;
    public long v_QC_recvsize = 0;

    /*-------------------gslb quic相关字段end-----------------------*/

    /*-------------------gslb longlink相关字段start-----------------------*/
    public long LL_start_ts = 0, LL_precheck_end_ts = 0, LL_send_ts = 0, LL_resp_ts = 0, LL_callback_ts = 0, LL_end_ts = 0;//结束时间gslb longlink
    /**
     * The six LL timestamps above follow the QC pattern, with LL_callback_ts as an extra boundary
     * between response and end; LL_end_ts minus LL_start_ts gives the whole long-link request.
     */
    public int LL_status_code = -1; // -1 default, 0 connect , 1 rsp , 2 ex
    /*-------------------gslb longlink相关字段end-----------------------*/


    /*-------------------gslb okhttp相关字段start-----------------------*/
    public long SL_start_ts = 0; //开始执行SL网络请求时间
    /**
     * SL_imptotal_start_ts minus SL_start_ts is the time spent assembling the request before it
     * enters okhttp. Per-attempt send and response times live in RetryDetailModel, not here.
     */
    public long SL_imptotal_start_ts = 0;//请求组装完成，开始进入okhttp层时间

    /**
     * A 0 here while SL_start_ts is set shows the okhttp flow never reached completion for this
     * record.
     */
    public long SL_end_ts = 0;//请求所有相关回调、流程都完成的时间
    /*-------------------gslb okhttp相关字段end-----------------------*/


    /*-------------------gslb pnet相关字段start-----------------------*/
    public long v_PN_native_total_cost = 0;
    public long v_PN_native_end_ts = 0;// 回调后结束流程
    public long v_PN_callback_ts = 0;
    public long v_PN_send_ts = 0;
    public long v_PN_resp_ts = 0;
    public long v_PN_svrcost = 0;
    /**
     * Both flags start false and are only set by the code that chooses the transport.
     */
    public boolean use_pnet_link = false;
    public boolean use_okhttp_backup = false;
    public String and_PN_url = "";
    /**
     * Stays null until a pnet request fills it, so callers must check before dereferencing;
     * toString just prints null.
     */
    public PnetDetailModel pnetDetailModel = null;
    /*-------------------gslb pnet相关字段end-----------------------*/


    /*-------------------gslb 回调耗时相关相关字段start-----------------------*/
    public long handleresp_before_hc_callback_ts = 0;// onresp httpcallback回调前
    /**
     * The before_ fields are timestamps while the real_ fields hold costs, per their notes, so
     * only the before_ values may be subtracted from other timestamps.
     */
    public long handleresp_real_hc_callback_ts = 0;// onresp httpcallback回调相关处理  COST
    // 在onresp和httpcallback的时间
    public long handleresp_before_qc_callback_ts = 0;// onresp qccallback回调前
    public long handleresp_real_qc_callback_ts = 0;// onresp qccallback回调相关处理  COST
    // 在onresp和qccallback的时间
    public long handleresp_qc_api_end_ts = 0;// gslb onresp端所有工作结束时刻(qc式)

    public long handleresp_api_end_ts = 0;// gslb onresp端所有工作结束时刻(longlink式/okhttp式)

    /**
     * callback_end_ts minus callback_start_ts is the time the callback thread worked: 5200 and
     * 5230 give 30.
     */
    public long callback_start_ts = 0;// gslb 请求回调线程开始工作时间
    public long callback_end_ts = 0;// gslb 回调线程结束工作时间
    /**
     * qc_callback_on_main and hc_callback_on_main record whether each callback ran on the main
     * thread; both start false.
     */
    public boolean qc_callback_on_main = false;

    public boolean hc_callback_on_main = false;
    /*-------------------gslb 回调耗时相关相关字段end-----------------------*/

    public long qc_parse_json_cost = 0, hc_parse_json_cost = 0;

    /*-------------------gslb 请求结果状态信息start-----------------------*/
    public int and_LL_statuscode;
    /**
     * The and_*_statuscode ints have no initializer, so 0 means unset here, unlike LL_status_code
     * and f_QC_status_code, which use -1 for that.
     */
    public int and_QC_statuscode;
    public int and_PN_statuscode;
    /**
     * Both flags default to false, so a record no one touched reads as not reportable.
     */
    public boolean and_QC_can_report_pmm, and_LL_can_report_pmm;
    public int bizcode;
    public long process_alive_time;
    /**
     * resp_code starts at 0 while qc_resp_code and hc_resp_code further down are separate per-path
     * codes.
     */
    public int resp_code = 0;
    /**
     * Starts empty, whereas qc_exception_msg and hc_exception_msg start null, so printed output
     * differs between '' and 'null' for the unset case.
     */
    public String exception_msg = "";
    /*-------------------gslb 请求结果状态信息end-----------------------*/

    /*-------------------gslb 切换集群时wd上报信息start-----------------------*/
    public String tf_SL_multiset = "";// 切换动态化集群算法名称：1表示化集群算法切换
    /**
     * Starts at "0" while f_QC_ismultiset starts empty, so the two cannot be compared directly
     * until both are written.
     */
    public String f_SL_ismultiset = "0";// 表示集群动态算法请求

    /*-------------------gslb 切换集群时wd上报信息end----------------------*/

    /*-------------------gslb okhttp类请求结果信息start-----------------------*/
    public String f_SL_cachestate_gslb = "0";// gslb缓存状态 0nocache，1givetwoetservers，2getallsucbackup，3getallfailfirst
    public String f_SL_novauid_state = "0";// novauid缓存状态0没有传uid,1为新用户,2为老用户
    public String f_SL_cachestate_httpdns = "0";// HttpDnsV2LookupBackupIp缓存状态 0 不用，重新lookup,1直接用默认,2givetwoetservers（vipcache时带ttl校验，动态下发一期实现）
    /**
     * A string code rather than an enum, so any value outside 0, 1 and 2 is accepted and stored as
     * given.
     */
    public String f_SL_issyncgslb = "0";// 是否为异步gslb请求 0表示SyncApi,1表示fastcall,2表示ASyncApi
    public String tf_SL_startground = "";// 开始SL请求时的前后台状态foreground，background
    public String tf_SL_endground = "";// 结束SL请求时的前后台状态foreground，background
    public String tf_SL_startnet = "";//开始sl请求时的ip类型ipv4_wifi，ipv4_4g，ipv6_wifi，ipv6_4g
    public String tf_SL_endnet = "";//结束sl请求时的ip类型ipv4_wifi，ipv4_4g，ipv6_wifi，ipv6_4g
    /**
     * These three link flags default to false; more than one may be true, since nothing here makes
     * them exclusive.
     */
    public boolean and_okhttp_link;
    public boolean and_titan_link;
    public boolean and_try_titan_link;
    public boolean httpcall_no_callback = false;//新增wd判断是否漏跑回调,根据任务和end标志位结合来判断；
    public boolean enable_report_this_api = false;//本次请求是否被采样，根据sampleRate
    /*-------------------gslb okhttp类请求结果信息end-----------------------*/
    /*-------------------gslb 请求端线程活跃信息start-----------------------*/
    public boolean verify_auth_retry = false;//表示因为共享状态导致的重试

    /**
     * Starts as the literal "unknow", so an encoding that was never read can be told apart from an
     * empty value.
     */
    public String v_resp_content_encoding = "unknow";// 请求端压缩编码

    /**
     * Per their notes these three are filled only for gzip, so they stay 0 under any other
     * encoding.
     */
    public long v_compress_size = 0;//最终编码方式gzip时，压缩后大小
    public long v_decompress_size = 0;//最终编码方式gzip时，解压后大小
    public long v_decompress_cost = 0;//最终编码方式gzip时，解压耗时

    /**
     * -1 marks that the active thread count was never read, keeping it apart from a real count of
     * 0.
     */
    public long av_active_thread_size = -1;//请求端当前活跃线程，sdk线程池
    public long av_get_active_thread_size_cost = 0;//获取活跃线程耗时
    /*-------------------gslb 请求端线程活跃信息end-----------------------*/

    /*-------------------gslb 请求汇总信息start-----------------------*/
    public int qc_resp_code, hc_resp_code;// 200表示成功,非200表示失败

    /**
     * Both custom timeouts default to 0 when no custom value is set.
     */
    public long hc_custom_timeout;
    public long qc_custom_timeout;
    /**
     * Both messages start null, so printing them before they are set shows 'null'.
     */
    public String qc_exception_msg, hc_exception_msg;
    public boolean isQcRequest;
    public boolean longlink302;
    public String and_quic_url;
    public boolean and_quic_link;
    public long and_quic_exception_code;
    public boolean and_quic_tryquic;
    /**
     * and_retry_count is a long counter, separate from current_retry_index;
     * getCurrentRetryDetailModel reads only the index.
     */
    public long and_retry_count;
    /**
     * Starts at 0, so before any retry getCurrentRetryDetailModel returns the first attempt's
     * entry if the list has one, else null.
     */
    public int current_retry_index;
    /**
     * Two long counters declared in one statement; comparing them shows how close the running
     * calls for a host were to that host's limit, such as 5 of 5.
     */
    public long and_SL_runningcalls_for_host_num,
            and_max_requests_for_this_host;
    /**
     * Six cookie costs in one statement, a read and a write cost for each of PN, QC and LL; all
     * start at 0.
     */
    public long av_PN_cookie_rd_cost,
            av_PN_cookie_wt_cost,
            av_QC_cookie_rd_cost,
            av_QC_cookie_wt_cost,
            av_LL_cookie_rd_cost,
            av_LL_cookie_wt_cost;
    public String and_LL_url;
    /*-------------------gslb 请求汇总相关字段end-----------------------*/
    /*-------------------gslb okhttp类重试相关字段start-----------------------*/
    public ArrayList<RetryDetailModel> retryDetailModels = new ArrayList<>(3); // 存放重试等的对应信息
    /*-------------------gslb okhttp类重试相关字段end-----------------------*/

    /*-------------------------透传字段大杂烩映射start---------------*/
    public Map<String, String> pass_through_fileds_map = new HashMap<>();
    /**
     * Both pass-through maps start empty, and a put under an existing key replaces its earlier
     * value; toString prints both maps in full.
     */
    public Map<String, Long> pass_through_long_map = new HashMap<>();
    /**
     * Has no initializer and stays null until assigned; toString does not print it.
     */
    public Map<String, String> extra_info_gslb;
    /*-------------------------透传字段大杂烩映射end---------------*/

    public RetryDetailModel getCurrentRetryDetailModel() {
        // The retry list starts with capacity 3 and grows past it. The index is read once into a
        // local so the bounds check and the get below use the same value, even if another thread
        // changes the public field between them.
        int tmp_current_retry_index = current_retry_index;
        // Lookup is by list position, not by an entry's retry_index field, so entries must be
        // added in attempt order for the result to match the index. A null list or an index at or
        // past the size gives null: with two entries, index 1 returns the second and index 2
        // returns null.
        return retryDetailModels != null && tmp_current_retry_index < SafeCalls.size(retryDetailModels) ? SafeCalls.get(retryDetailModels, tmp_current_retry_index) : null;
    }

    /**
     * Record for one okhttp attempt; the constructor fixes only the trace id and attempt index,
     * leaving every timing at 0 and every string at its default until the okhttp callbacks fill
     * them.
     */
    public static final class RetryDetailModel {
        public String traceId;
        public int retry_index;


        public long SL_send_ts;
        /**
         * SL_resp_ts minus SL_send_ts is this attempt's round trip: 300 and 480 give 180.
         */
        public long SL_resp_ts;

        //okhttp回调
        public long dns_start_time;
        /**
         * Each start/end pair brackets one okhttp stage, and an end minus its start gives that
         * stage's time. A pair left at 0 means the stage did not run for this attempt, as okhttp
         * skips DNS and connect events when it reuses a pooled connection.
         */
        public long dns_end_time;
        public long secure_connect_start_ts;
        public long secure_connect_end_ts;
        public long request_headers_start_ts;
        public long request_headers_end_ts;
        public long request_body_start_ts;
        public long request_body_end_ts;

        public long response_headers_start_ts;
        public long response_headers_end_ts;
        public long response_body_start_ts;
        public long response_body_end_ts;

        /**
         * connect_fail_ts and connect_end_Ts both follow connect_start_ts; whichever is non-zero
         * shows how that connect ended.
         */
        public long connect_start_ts;
        public long connect_fail_ts;
        public long connect_end_Ts;

        public String tf_SL_vip = "";// sl重试请求时用的vip
        /**
         * Starts at "0", while its companion uniqueId starts empty.
         */
        public String tf_SL_iptype = "0";// IP选择模块知道的次数，通过ABTest可以用于效果评估
        public String af_SL_iptype_uniqueId = "";// IP选择模块的唯一id

        // af_是上次的标识是否可用等
        public String af_SL_lookup_iptype = "0";// IP选择模块知道的次数，通过ABTest可以用于效果评估
        public String af_SL_lookup_iptype_uniqueId = "";// IP选择模块的唯一id

        /**
         * tf_SL_ipv6 starts empty rather than "0", so unset and "not used" read differently.
         */
        public String tf_SL_ipv6 = "";//sl请求时使用ipv6请求状态 0表示未使用,1表示使用
        public String tf_SL_reuselink = "";// sl重试请求时是否可以使用已建立连接  0 :nouselink, 1:canuselink ， 默认nouselink
        public long v_SL_sendsize = 0;
        public long v_SL_recvsize = 0;
        /**
         * An okhttp time of 400 with v_SL_svrcost at 150 would give 250 here.
         */
        public long v_SL_network = 0;// 框架上报，okhttp时间减去服务端time，来忽略排队等待的耗时
        public long v_SL_svrcost = 0;

        /**
         * Printed by toString under the label and_SL_statuscode; the int default 0 means no status
         * was recorded.
         */
        public int and_SL_okhttp_statuscode;// 状态码
        /**
         * No initializer, so it stays null until set and prints as 'null'.
         */
        public String and_SL_url;

        public String retry_exception_msg = "";
        /**
         * Starts at 0, the same value as an unset int, so 0 cannot be told apart from a real
         * business code of 0.
         */
        public int and_SL_bizCode = 0;

        /**
         * Sets the only two fields with no sensible default; the caller chooses retry_index, and
         * nothing checks it against the entry's list position.
         */
        public RetryDetailModel(String traceId, int retry_index) {
            this.traceId = traceId;
            this.retry_index = retry_index;
        }

        @Override
        public String toString() {
            // Builds a one-line dump with string fields in single quotes and numbers bare, so a
            // null string prints as 'null'; the StringBuffer stays local and only its final string
            // is returned.
            return new StringBuffer("RetryDetailModel{")
                    .append("traceId='").append(traceId).append('\'')
                    .append(", retry_index=").append(retry_index)
                    .append(", SL_send_ts=").append(SL_send_ts)
                    .append(", SL_resp_ts=").append(SL_resp_ts)
                    .append(", dns_start_time=").append(dns_start_time)
                    .append(", dns_end_time=").append(dns_end_time)
                    .append(", secure_connect_start_ts=").append(secure_connect_start_ts)
                    .append(", secure_connect_end_ts=").append(secure_connect_end_ts)
                    .append(", request_headers_start_ts=").append(request_headers_start_ts)
                    .append(", request_headers_end_ts=").append(request_headers_end_ts)
                    .append(", request_body_start_ts=").append(request_body_start_ts)
                    .append(", request_body_end_ts=").append(request_body_end_ts)
                    .append(", response_headers_start_ts=").append(response_headers_start_ts)
                    .append(", response_headers_end_ts=").append(response_headers_end_ts)
                    .append(", response_body_start_ts=").append(response_body_start_ts)
                    .append(", response_body_end_ts=").append(response_body_end_ts)
                    .append(", connect_start_ts=").append(connect_start_ts)
                    .append(", connect_fail_ts=").append(connect_fail_ts)
                    .append(", connect_end_Ts=").append(connect_end_Ts)
                    .append(", tf_SL_vip='").append(tf_SL_vip).append('\'')
                    .append(", tf_SL_iptype='").append(tf_SL_iptype).append('\'')
                    .append(", af_SL_iptype_uniqueId='").append(af_SL_iptype_uniqueId).append('\'')
                    .append(", af_SL_lookup_iptype='").append(af_SL_lookup_iptype).append('\'')
                    .append(", af_SL_lookup_iptype_uniqueId='").append(af_SL_lookup_iptype_uniqueId).append('\'')
                    .append(", tf_SL_ipv6='").append(tf_SL_ipv6).append('\'')
                    .append(", tf_SL_reuselink='").append(tf_SL_reuselink).append('\'')
                    .append(", v_SL_sendsize=").append(v_SL_sendsize)
                    .append(", v_SL_recvsize=").append(v_SL_recvsize)
                    .append(", v_SL_network=").append(v_SL_network)
                    .append(", v_SL_svrcost=").append(v_SL_svrcost)
                    .append(", and_SL_url='").append(and_SL_url).append('\'')
                    .append(", and_SL_statuscode=").append(and_SL_okhttp_statuscode)
                    .append(", retry_exception_msg='").append(retry_exception_msg).append('\'')
                    .append(", and_SL_bizCode=").append(and_SL_bizCode)
                    .append('}').toString();
        }
    }

    @Override
    public String toString() {
        // Prints the fields in their declared groups and renders the experiment models,
        // pnetDetailModel and the retry list through their own toString. Each RetryDetailModel
        // therefore appears in full inside the list's square brackets, and an empty list prints as
        // [].
        return new StringBuffer("RequestDetailModel{")
                // 上报字段
                .append("networkOptExpModel=").append(networkOptExpModel)
                .append(", multiActiveInfo=").append(multiActiveInfo)
                .append(", traceId='").append(traceId).append('\'')
                .append(", operator='").append(operator).append('\'')
                .append(", clientIp='").append(clientIp).append('\'')
                .append(", titanVer='").append(titanVer).append('\'')
                .append(", cachedClientIp='").append(cachedClientIp).append('\'')
                .append(", chiruOrg='").append(chiruOrg).append('\'')
                .append(", originUrl='").append(originUrl).append('\'')
                .append(", method='").append(method).append('\'')
                .append(", srcPageId='").append(srcPageId).append('\'')
                .append(", platform='").append(platform).append('\'')
                /*-------------------gslb 请求通用信息end-----------------------*/
                .append(", prehandle_api_start_ts=").append(prehandle_api_start_ts)
                .append(", prehandle_qc_api_start_ts=").append(prehandle_qc_api_start_ts)
                .append(", prehandle_real_execute_ts=").append(prehandle_real_execute_ts)
                .append(", QC_start_ts=").append(QC_start_ts)
                .append(", QC_precheck_end_ts=").append(QC_precheck_end_ts)
                .append(", QC_send_ts=").append(QC_send_ts)
                .append(", QC_resp_ts=").append(QC_resp_ts)
                .append(", QC_end_ts=").append(QC_end_ts)
                .append(", f_QC_c_vip='").append(f_QC_c_vip).append('\'')
                .append(", f_QC_error='").append(f_QC_error).append('\'')
                .append(", f_QC_report_error='").append(f_QC_report_error).append('\'')
                .append(", f_QC_c_wait_link='").append(f_QC_c_wait_link).append('\'')
                .append(", f_QC_c_session_type='").append(f_QC_c_session_type).append('\'')
                .append(", f_QC_c_early_data='").append(f_QC_c_early_data).append('\'')
                .append(", f_QC_startground='").append(f_QC_startground).append('\'')
                .append(", f_QC_endground='").append(f_QC_endground).append('\'')
                .append(", f_QC_startnet='").append(f_QC_startnet).append('\'')
                .append(", f_QC_endnet='").append(f_QC_endnet).append('\'')
                .append(", f_QC_c_abtest_fast_req_callback='").append(f_QC_c_abtest_fast_req_callback).append('\'')
                .append(", t_QC_c_iptype='").append(t_QC_c_iptype).append('\'')
                .append(", f_QC_c_cachestate_gslb='").append(f_QC_c_cachestate_gslb).append('\'')
                .append(", f_QC_c_cachestate_httpdns='").append(f_QC_c_cachestate_httpdns).append('\'')
                .append(", f_QC_ismultiset='").append(f_QC_ismultiset).append('\'')
                .append(", f_QC_channel_host='").append(f_QC_channel_host).append('\'')
                .append(", f_SL_channel_host='").append(f_SL_channel_host).append('\'')
                .append(", f_LL_channel_host='").append(f_LL_channel_host).append('\'')
                .append(", f_QC_status_code=").append(f_QC_status_code)
                .append(", v_QC_sdk_pre_check=").append(v_QC_sdk_pre_check)
                .append(", v_QC_sdk_create_task=").append(v_QC_sdk_create_task)
                .append(", v_QC_sdk2native=").append(v_QC_sdk2native)
                .append(", v_QC_c_pre_check=").append(v_QC_c_pre_check)
                .append(", v_QC_c_wait_main_queue=").append(v_QC_c_wait_main_queue)
                .append(", v_QC_c_wait_client_queue=").append(v_QC_c_wait_client_queue)
                .append(", v_QC_c_dns=").append(v_QC_c_dns)
                .append(", v_QC_c_handshake=").append(v_QC_c_handshake)
                .append(", v_QC_c_send=").append(v_QC_c_send)
                .append(", v_QC_c_transfer=").append(v_QC_c_transfer)
                .append(", v_QC_c_recv_data=").append(v_QC_c_recv_data)
                .append(", v_QC_c_recv2close=").append(v_QC_c_recv2close)
                .append(", v_QC_c_decompress=").append(v_QC_c_decompress)
                .append(", v_QC_c_taskend_wait_main_queue=").append(v_QC_c_taskend_wait_main_queue)
                .append(", v_QC_native2sdk=").append(v_QC_native2sdk)
                .append(", av_QC_sdk_dispatch_task=").append(av_QC_sdk_dispatch_task)
                .append(", v_QC_c_compress_len=").append(v_QC_c_compress_len)
                .append(", v_QC_c_decompress_len=").append(v_QC_c_decompress_len)
                .append(", v_QC_svrcost=").append(v_QC_svrcost)
                .append(", v_QC_inner_imptotal=").append(v_QC_inner_imptotal)
                .append(", v_QC_sendsize=").append(v_QC_sendsize)
                .append(", v_QC_recvsize=").append(v_QC_recvsize)

                /*-------------------gslb quic相关字段end-----------------------*/
                /*-------------------gslb longlink相关字段start-----------------------*/
                .append(", LL_start_ts=").append(LL_start_ts)
                .append(", LL_precheck_end_ts=").append(LL_precheck_end_ts)
                .append(", LL_send_ts=").append(LL_send_ts)
                .append(", LL_resp_ts=").append(LL_resp_ts)
                .append(", LL_callback_ts=").append(LL_callback_ts)
                .append(", LL_end_ts=").append(LL_end_ts)
                .append(", LL_status_code=").append(LL_status_code)
                /*-------------------gslb longlink相关字段end-----------------------*/
                /*-------------------gslb okhttp相关字段start-----------------------*/
                .append(", SL_start_ts=").append(SL_start_ts) //开始执行SL网络请求时间
                .append(", SL_imptotal_start_ts=").append(SL_imptotal_start_ts)//请求组装完成，开始进入okhttp层时间
                .append(", SL_end_ts=").append(SL_end_ts)
                /*-------------------gslb okhttp相关字段end-----------------------*/
                /*-------------------gslb pnet相关字段start-----------------------*/
                .append(", v_PN_native_total_cost=").append(v_PN_native_total_cost)
                .append(", v_PN_native_end_ts=").append(v_PN_native_end_ts)
                .append(", v_PN_callback_ts=").append(v_PN_callback_ts)
                .append(", v_PN_send_ts=").append(v_PN_send_ts)
                .append(", v_PN_resp_ts=").append(v_PN_resp_ts)
                .append(", v_PN_svrcost=").append(v_PN_svrcost)
                .append(", use_pnet_link=").append(use_pnet_link)
                .append(", use_okhttp_backup=").append(use_okhttp_backup)
                .append(", and_PN_url='").append(and_PN_url).append('\'')
                .append(", pnetDetailModel=").append(pnetDetailModel)
                /*-------------------gslb pnet相关字段end-----------------------*/
                /*-------------------gslb 回调耗时相关相关字段start-----------------------*/
                .append(", handleresp_before_hc_callback_ts=").append(handleresp_before_hc_callback_ts)
                .append(", handleresp_real_hc_callback_ts=").append(handleresp_real_hc_callback_ts)
                .append(", handleresp_before_qc_callback_ts=").append(handleresp_before_qc_callback_ts)
                .append(", handleresp_real_qc_callback_ts=").append(handleresp_real_qc_callback_ts)
                .append(", handleresp_qc_api_end_ts=").append(handleresp_qc_api_end_ts)
                .append(", handleresp_api_end_ts=").append(handleresp_api_end_ts)
                .append(", callback_start_ts").append(callback_start_ts)
                .append(", callback_end_ts").append(callback_end_ts)
                .append(", qc_callback_on_main").append(qc_callback_on_main)
                .append(", hc_callback_on_main").append(hc_callback_on_main)
                /*-------------------gslb 回调耗时相关相关字段end-----------------------*/
                .append(", qc_parse_json_cost=").append(qc_parse_json_cost)
                .append(", hc_parse_json_cost=").append(hc_parse_json_cost)
                /*-------------------gslb 请求结果状态信息start-----------------------*/
                .append(", and_LL_statuscode=").append(and_LL_statuscode)
                .append(", and_QC_statuscode=").append(and_QC_statuscode)
                .append(", and_PN_statuscode=").append(and_PN_statuscode)
                .append(", and_QC_can_report_pmm=").append(and_QC_can_report_pmm)
                .append(", and_LL_can_report_pmm=").append(and_LL_can_report_pmm)
                .append(", bizcode=").append(bizcode)
                .append(", process_alive_time=").append(process_alive_time)
                .append(", resp_code=").append(resp_code)
                .append(", exception_msg='").append(exception_msg).append('\'')
                /*-------------------gslb 请求结果状态信息end-----------------------*/
                /*-------------------gslb 切换集群时wd上报信息start-----------------------*/
                .append(", tf_SL_multiset='").append(tf_SL_multiset).append('\'')
                .append(", f_SL_ismultiset='").append(f_SL_ismultiset).append('\'')
                /*-------------------gslb 切换集群时wd上报信息end----------------------*/

                /*-------------------gslb okhttp类请求结果信息start-----------------------*/
                .append(", f_SL_cachestate_gslb='").append(f_SL_cachestate_gslb).append('\'')
                .append(", f_SL_novauid_state='").append(f_SL_novauid_state).append('\'')
                .append(", f_SL_cachestate_httpdns='").append(f_SL_cachestate_httpdns).append('\'')
                .append(", f_SL_issyncgslb='").append(f_SL_issyncgslb).append('\'')
                .append(", tf_SL_startground='").append(tf_SL_startground).append('\'')
                .append(", tf_SL_endground='").append(tf_SL_endground).append('\'')
                .append(", tf_SL_startnet='").append(tf_SL_startnet).append('\'')
                .append(", tf_SL_endnet='").append(tf_SL_endnet).append('\'')
                .append(", and_okhttp_link=").append(and_okhttp_link)
                .append(", and_titan_link=").append(and_titan_link)
                .append(", and_try_titan_link=").append(and_try_titan_link)
                .append(", httpcall_no_callback=").append(httpcall_no_callback)
                .append(", enable_report_this_api=").append(enable_report_this_api)
                /*-------------------gslb okhttp类请求结果信息end-----------------------*/
                .append(", verify_auth_retry=").append(verify_auth_retry)

                .append(", qc_resp_code=").append(qc_resp_code)
                .append(", hc_resp_code=").append(hc_resp_code)
                .append(", hc_custom_timeout=").append(hc_custom_timeout)
                .append(", qc_custom_timeout=").append(qc_custom_timeout)
                .append(", qc_exception_msg='").append(qc_exception_msg).append('\'')
                .append(", hc_exception_msg='").append(hc_exception_msg).append('\'')
                .append(", isQcRequest=").append(isQcRequest)
                .append(", longlink302=").append(longlink302)
                .append(", and_quic_url='").append(and_quic_url).append('\'')
                .append(", and_quic_link=").append(and_quic_link)
                .append(", and_quic_exception_code=").append(and_quic_exception_code)
                .append(", and_quic_tryquic=").append(and_quic_tryquic)
                .append(", and_retry_count=").append(and_retry_count)
                .append(", current_retry_index=").append(current_retry_index)
                .append(", and_SL_runningcalls_for_host_num=").append(and_SL_runningcalls_for_host_num)
                .append(", and_max_requests_for_this_host=").append(and_max_requests_for_this_host)
                .append(", av_PN_cookie_rd_cost=").append(av_PN_cookie_rd_cost)
                .append(", av_PN_cookie_wt_cost=").append(av_PN_cookie_wt_cost)
                .append(", av_QC_cookie_rd_cost=").append(av_QC_cookie_rd_cost)
                .append(", av_QC_cookie_wt_cost=").append(av_QC_cookie_wt_cost)
                .append(", av_LL_cookie_rd_cost=").append(av_LL_cookie_rd_cost)
                .append(", av_LL_cookie_wt_cost=").append(av_LL_cookie_wt_cost)
                .append(", and_LL_url='").append(and_LL_url).append('\'')
                .append(", v_resp_content_encoding='").append(v_resp_content_encoding).append('\'')
                .append(", v_compress_size=").append(v_compress_size)
                .append(", v_decompress_size=").append(v_decompress_size)
                .append(", v_decompress_cost=").append(v_decompress_cost)

                .append(", av_active_thread_size=").append(av_active_thread_size)
                .append(", av_get_active_thread_size_cost=").append(av_get_active_thread_size_cost)

                .append(", retryDetailModels=").append(retryDetailModels)
                .append(", pass_through_fileds_map=").append(pass_through_fileds_map)
                .append(", pass_through_long_map=").append(pass_through_long_map)
                .append('}').toString();
    }
}
