/*
 * Settings for racing TCP and QUIC connection jobs, off by default. raceJobMax is package-private,
 * so code outside the package keeps its default of 3.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

public class StConnectRaceConfig {
    //是否启用连接竞速
    public boolean enable = false;
    //tcp竞速任务延迟时间，单位：毫秒
    public int tcpRunDelayMs = 0;
    //quic连接竞速获胜后，是否等待tcp竞速任务，默认false
    public boolean waitTcpJobOnQuicWin = false;
    //tcp连接竞速获胜后，是否等待quic竞速任务，默认true
    public boolean waitQuicJobOnTcpWin = true;
    //tcp连接获胜后，quic是否复用tcp ip建立连接
    public boolean allowTcpConnReusedBackup = false;
    //竞速任务数量最大
    int raceJobMax = 3;
}
