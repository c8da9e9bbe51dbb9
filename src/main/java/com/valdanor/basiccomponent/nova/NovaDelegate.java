/*
 * Contract for NovaWrapper's host. It supplies the application context, the default shard info and
 * the setup config read during init, plus methods to load a native library and to report profile
 * data.
 */
package com.valdanor.basiccomponent.nova;

import android.content.Context;

import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;

import java.util.Map;

public interface NovaDelegate {

     Context getApplicationContext();

     boolean loadSo(String soDesc);

     //初始化时设置的默认shardInfo
     StShardInfo getCurrentDefaultStShardInfo();

     StNovaSetupConfig getNovaConfig();

     void ReportNovaProfile(int nCmdId, Map<String, String> strAttrMap, Map<String, String> extInfoMap, Map<String, Long> intAttrMap);
}
