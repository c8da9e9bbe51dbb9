/*
 * Response body delivery settings; the default block size is 16,384 bytes.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

public class StHttpBaseConfig {
    //数据帧大小，默认16k
    public int onResponseBodyBlockSize = 16 * 1024; //16k
    //数据帧是否聚合接口数据至一个包，默认false
    public boolean onResponseBodyFullDataFrame = false;
}
