/*
 * Holds one process-wide free-flow state, an enum value plus a product string, and tells
 * registered listeners when it changes. Updates are posted to the QuickCallWorkHandler work
 * handler. Inside that task the new pair is compared with the current one, and if either part
 * differs it is stored and passed to each listener. The getters return the stored fields directly.
 * A replaceable callback lets forceRefreshFreeFlow ask outside code for a refresh; until one is
 * set, a default callback only logs a warning.
 */
package com.valdanor.pinduoduo.arch.quickcall.freeflow;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.quickcall.QuickCallWorkHandler;

import java.util.concurrent.CopyOnWriteArrayList;

public class FreeFlowStateManager {
    private static volatile FreeFlowStateManager sInstance;
    private static final String TAG="FreeFlowManager";

    /**
     * Starts as UNKNOW with an empty product, and stays that way until the first posted update
     * runs; only that task writes these two fields.
     */
    private FreeFlowStateEnmu freeFlowStateEnmu = FreeFlowStateEnmu.UNKNOW;
    private String freeFlowProduct = "";
    /**
     * Default callback that only logs, so forceRefreshFreeFlow does no real refresh until
     * setiForceRefreshFreeFlowImpl supplies an implementation.
     */
    private IForceRefreshFreeFlow iForceRefreshFreeFlowImpl = new IForceRefreshFreeFlow() {
        @Override
        public void refreshFreeFlow() {
            Logger.warn(TAG,"default refreshFreeFlow !");
        }
    };

    public interface IForceRefreshFreeFlow{
        void refreshFreeFlow();
    }
    public  void setiForceRefreshFreeFlowImpl(IForceRefreshFreeFlow iForceRefreshFreeFlowImpl){
        // Null is ignored, so the callback field is never null; a later non-null call replaces the
        // earlier callback.
        if(iForceRefreshFreeFlowImpl!=null){
            this.iForceRefreshFreeFlowImpl = iForceRefreshFreeFlowImpl;
        }
    }

    /**
     * The update loop walks a snapshot of this list, so a listener may register or unregister
     * during a notification without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<IFreeFlowStateListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Double-checked lazy init; sInstance is volatile, so the fast path also sees a fully
     * constructed instance.
     */
    public static FreeFlowStateManager getInstance() {
        if (sInstance == null) {
            synchronized (FreeFlowStateManager.class) {
                if (sInstance == null) {
                    sInstance = new FreeFlowStateManager();
                }
            }
        }
        return sInstance;
    }

    public void registerFreeFlowStateListener(IFreeFlowStateListener listener) {
        // A listener already in the list is not added again, and that case reaches the same else
        // branch as null.
        if(listener != null && !listeners.contains(listener)){
            Logger.info(TAG,"registerFreeFlowStateListener:%s",listener.getClass().getName());
            listeners.add(listener);
        }else{
            Logger.error(TAG,"registerFreeFlowStateListener listener is null");
        }
    }

    public void unRegisterFreeFlowStateListener(IFreeFlowStateListener listener) {
        if(listener!=null){
            Logger.info(TAG,"unRegisterFreeFlowStateListener:%s",listener.getClass().getName());
            listeners.remove(listener);
        }
    }

    public interface IFreeFlowStateListener {
        void onChangeFreeFlowState(FreeFlowStateEnmu stateEnmu,String product);
    }

    /**
     * Each state carries an int that the update logs print with %d: UNKNOW -1, NO_FREEFLOW 0,
     * FREEFLOW 1.
     */
    public enum FreeFlowStateEnmu{
        UNKNOW(-1),
        NO_FREEFLOW(0),
        FREEFLOW(1);

        private  int value;
        FreeFlowStateEnmu(int value){
            this.value = value;
        }
        public int getValue(){
            return this.value;
        }
    }

    /**
     * Returns the three-valued enum, not a boolean, and gives UNKNOW before any update has been
     * applied.
     */
    public FreeFlowStateEnmu isFreeFlow(){
        return this.freeFlowStateEnmu;
    }
    public String getFreeFlowProduct(){
        return this.freeFlowProduct;
    }

    public void forceRefreshFreeFlow(){
        if(iForceRefreshFreeFlowImpl!=null){
            iForceRefreshFreeFlowImpl.refreshFreeFlow();
        }
    }

    /**
     * The change lands only when the work handler runs the task, so a read right after this call
     * may still see the old pair; listeners are called on that handler's thread.
     */
    public void updateFreeFlowState(final FreeFlowStateEnmu state,final String product){
        QuickCallWorkHandler.getWorkHandler().post("FreeFlowStateManager#updateFreeFlowState",new Runnable() {
            @Override
            public void run() {
                // TextUtils.equals also matches two nulls. If the current pair is (FREEFLOW, "x"),
                // an update of (FREEFLOW, "x") returns here without notifying anyone, while
                // (FREEFLOW, "y") goes on to notify.
                if(FreeFlowStateManager.this.freeFlowStateEnmu==state && TextUtils.equals(FreeFlowStateManager.this.freeFlowProduct,product)){
                    Logger.info(TAG,"updateFreeFlowState false,state:%d product:%s",state.getValue(),product);
                    return;
                }

                // Both fields are stored before the loop, so every listener gets the new pair, and
                // a getter called from inside a listener on this thread sees it too.
                FreeFlowStateManager.this.freeFlowStateEnmu = state;
                FreeFlowStateManager.this.freeFlowProduct = product;
                for (IFreeFlowStateListener listener:listeners) {
                    if(listener!=null){
                        Logger.info(TAG,"updateFreeFlowState true,state:%d product:%s",freeFlowStateEnmu.getValue(),freeFlowProduct);
                        listener.onChangeFreeFlowState(FreeFlowStateManager.this.freeFlowStateEnmu,FreeFlowStateManager.this.freeFlowProduct);
                    }
                }
            }
        });
    }
}
