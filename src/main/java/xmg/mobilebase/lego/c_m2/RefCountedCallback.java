/*
 * Counts down completions and then notifies a subclass. Each finishSuccess or finishFailure call
 * lowers refCount, which starts at 1, and calls onSuccess or onFailure whenever the count is then
 * at or below zero. While cancelled is true, finish calls return without touching the count.
 */
package xmg.mobilebase.lego.c_m2;

/**
 * 引用计数回调基类
 */
public abstract class RefCountedCallback {
    protected boolean cancelled = false;
    protected int refCount = 1;
    
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
    
    public void finishSuccess(VMState vmState) {
        if (cancelled) {
            return;
        }
        refCount--;
        if (refCount <= 0) {
            onSuccess(vmState);
        }
    }
    
    public void finishFailure(VMState vmState) {
        if (cancelled) {
            return;
        }
        refCount--;
        if (refCount <= 0) {
            onFailure(vmState);
        }
    }
    
    public abstract void onSuccess(VMState vmState);
    
    public abstract void onFailure(VMState vmState);
}
