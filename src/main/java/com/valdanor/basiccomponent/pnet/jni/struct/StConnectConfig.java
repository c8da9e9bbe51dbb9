/*
 * Connection tuning values with defaults. Its fields are package-private, so only code in this
 * package can read or set them.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

public class StConnectConfig {
    //连接超时间隔
    int connectTimeoutMs = 10000;
    //复杂连接下建立下一个连接的间隔
    int complexIntervalMs = 5000;
    //连接发生socket/ssl收发错误时建立下一个连接间隔
    int complexErrorIntervalMs = 100;
    //复杂连接后首次连接任务启动间隔
    int complexFirstIntervalMs = 0;
    //复杂连接状态机中同时保持的最大连接数
    int complexMaxConnect = 3;
    //复杂连接，最多保留多少未拨测成功ip
    int complexMaxAddressCount = 5;
    //udp接收buf大小(SO_RCVBUF)，默认-1
    int udpSocketRecvBufferSize = -1;
    //连接池连接复用检测时间
    int keepAliveTimeoutMs = 55000;
}
