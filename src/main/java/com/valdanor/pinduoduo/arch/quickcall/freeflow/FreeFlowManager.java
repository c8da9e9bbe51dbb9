/*
 * Keeps a single process-wide free-flow status, which starts as UNKNOW and is read through
 * getStatus on a lazily created instance.
 */
package com.valdanor.pinduoduo.arch.quickcall.freeflow;

import java.util.concurrent.CopyOnWriteArrayList;

public class FreeFlowManager {
    private static FreeFlowManager instance = null;
    private FreeFlowStatus status = FreeFlowStatus.UNKNOW;
    private  String tag = "";
    private FreeFlowListener listener = new FreeFlowListener(){

    };
    /**
     * Copy-on-write list, so iterating it never throws ConcurrentModificationException while other
     * threads add or remove entries.
     */
    private CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();



    public static FreeFlowManager getInstance() {
        if (instance == null) {
            synchronized (FreeFlowManager.class) {
                if (instance == null) {
                    instance = new FreeFlowManager();
                }
            }
        }
        return instance;
    }

    public interface FreeFlowListener{

    }

    /**
     * Each status carries an int code, read back with getValue: UNKNOW -1, NO_FREEFLOW 0, FREEFLOW
     * 1.
     */
    public static enum FreeFlowStatus{
        UNKNOW(-1),
        NO_FREEFLOW(0),
        FREEFLOW(1);
        private int value;

        FreeFlowStatus(int freeValue){
            this.value = freeValue;
        }
        public  int getValue(){
            return  value;
        }
    }

    public FreeFlowStatus getStatus() {
        return status;
    }

}
