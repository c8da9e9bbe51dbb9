/*
 * Connection warm-up switch and count, off with zero connections by default.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

public class StPreConnectConfig {
    //是否启用连接预热
    public boolean enable = false;
    //初始化后进行建连的数量
    public int preConnectMaxCnt = 0;
}
