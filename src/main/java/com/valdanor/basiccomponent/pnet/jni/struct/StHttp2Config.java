/*
 * HTTP/2 flow-control defaults: 10,485,760 bytes per connection and 2,097,152 bytes per stream,
 * with debug logging off.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

public class StHttp2Config {
    //是否启用debug日志
    public boolean enableProtoDebug = false;
    //连接级窗口大小限制，tcp复用的共享窗口
    public int connWindowSize = 10 * 1024 * 1024;
    //单个流窗口大小限制
    public int streamWindowSize = 2 * 1024 * 1024;
}
