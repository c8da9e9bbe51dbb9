/*
 * Progress callback interface whose methods are named for leak-handling stages: delay, dump,
 * analyze, collect, upload and GC. Every method has an empty default body, so an implementer
 * overrides only the events it cares about. None of the defaults read their numeric or boolean
 * arguments.
 */
package com.valdanor.pinduoduo.apm.leak.callback;

public interface LeakListener{

    default void onDelay(long delay){

    }
    default void onDumpStart(int index, long reason,long policy,boolean gc){

    }

    default void onDumpFinish(int index,boolean success,long hprofFile,long duration,long size){

    }
    default void onAnalyzeStart(int index,long hprofFile,long duration){

    }
    default void onAnalyzeFinish(int index,boolean success,String result,long hprofFile,long duration,long size){

    }
    default void onCollectStart(int index,long callback,long duration){

    }
    default void onCollectFinish(int index,long callback,long duration){

    }
    default void onUploadStart(long uploadFile,long size){

    }
    default void onUploadFinish(long uploadFile,long size){

    }
    default void onGcStart(int index,long collectOne){

    }
}
