/*
 * Collects client-wide settings in public mutable fields: a name, a log level, logger and DNS
 * resolver wrappers, and nested config objects for each protocol area. logLevel defaults to the
 * integer value of TLogLevel.INFO. Every reference field other than name starts null.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

import java.util.ArrayList;
import java.util.HashMap;

public class StClientParams {
    public String name = "";
    public int logLevel = TLogLevel.INFO.value();
    /**
     * Typed as the wrapping Logger and DnsResolver classes rather than the interfaces, so a
     * failing delegate is caught and logged instead of thrown.
     */
    public Logger logger = null;
    public DnsResolver dnsResolver = null;

    //协议支持
    public int[] protocols = null;
    //证书pin列表
    public HashMap<String, ArrayList<String>> certificatePinningList = null;
    //密钥日志文件路径
    public String sslKeylogFilepath = null;
    //http基础配置
    public StHttpBaseConfig httpBaseConfig = null;
    //http2配置
    public StHttp2Config http2Config = null;
    //quic参数
    public StQuicConfig quicConfig = null;
    //H3降级参数
    public StH3DowngradeConfig h3DowngradeConfig = null;
    //alt-svc协商缓存
    public ArrayList<StAltSvc> prefsAtlSvcList = null;
    //连接竞速
    public StConnectRaceConfig connectRaceConfig = null;
    //连接预热
    public StPreConnectConfig preConnectConfig = null;
    //默认h2的host列表
    public ArrayList<String> defaultH2HostList = null;
    //连接相关参数配置
    public StConnectConfig connectConfig = null;
    //禁止重试的返回码
    public ArrayList<Integer> disableRetryCodeList = null;
    //是否启用连接建立过程分段耗时打印
    public boolean enableTaskProfileLogicV2 = false;
}
