package com.alibaba.android.vlayout.layout;

/**
 * Stand-in for vlayout's (not served) SingleLayoutHelper: a section of at most one item.
 */
public class SingleLayoutHelper extends BaseLayoutHelper {
    public SingleLayoutHelper() {
        setItemCount(1);
    }

    @Override
    public void setItemCount(int itemCount) {
        super.setItemCount(itemCount > 0 ? 1 : 0);
    }
}
