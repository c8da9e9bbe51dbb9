/*
 * QUIC settings stored as plain ints and booleans, with named constants for qlog flags and
 * congestion control. Everything is off or default unless set: -1 in the flow-control fields and 0
 * in maxUdpPayloadSize mean the default, as the field comments say.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

public class StQuicConfig {
    /**
     * 30 × 1000 gives a 30,000 ms idle timeout by default.
     */
    public static final int PNET_QUIC_DEFAULT_IDLE_TIMEOUT = 30 * 1000; //30S
    public static final int PNET_QUIC_QLOG_NONE = 0;
    public static final int PNET_QUIC_QLOG_TRANSPORT = 1;
    public static final int PNET_QUIC_QLOG_RECOVERY = 2;
    /**
     * Congestion control choices stored as ints in ccAlgo, from cubic at 0 to BBR2 at 3.
     */
    public static final int PNET_QUIC_CC_CUBIC = 0;
    public static final int PNET_QUIC_CC_RENO = 1;
    public static final int PNET_QUIC_CC_BBR = 2;
    public static final int PNET_QUIC_CC_BBR2 = 3;
    public static final int PNET_QUIC_DEFAULT_CC = PNET_QUIC_CC_CUBIC;
    
    //qlog
    public int qlogTypeFlags = PNET_QUIC_QLOG_NONE;
    //允许连接迁移，默认false
    public boolean enableConnMigration = false;
    //开启early data（0-RTT），默认false
    public boolean enableEarlyData = false;
    //会话持久化，会话缓存文件，默认false
    public boolean enableSessionStore = false;
    //socket接收是否启用mmsg，默认false
    public boolean enableUdpMmsg = false;
    //拥塞控制算法选择，默认cubic
    public int ccAlgo = PNET_QUIC_CC_CUBIC;
    //连接空闲超时时间，单位毫秒
    public int idleTimeout = PNET_QUIC_DEFAULT_IDLE_TIMEOUT;
    //连接级流量控制窗口大小（初始值），单位字节，-1表示使用默认值
    public int connInitialFlowControlWindowSize = -1;
    //连接级流量控制窗口大小（最大值），单位字节，-1表示使用默认值
    public int connMaxFlowControlWindowSize = -1;
    //流级流量控制窗口大小（初始值），单位字节，-1表示使用默认值
    public int streamInitialFlowControlWindowSize = -1;
    //流级流量控制窗口大小（最大值），单位字节，-1表示默认值
    public int streamMaxFlowControlWindowSize = -1;
    //最大UDP包长，单位字节，0表示使用默认值
    public int maxUdpPayloadSize = 0;
}
