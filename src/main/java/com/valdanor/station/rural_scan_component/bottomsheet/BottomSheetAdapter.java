/*
 * Base adapter for the scan bottom sheet list. It holds the sheet callback and an item-count
 * listener and enforces a configurable cap on list size. The data, add, remove and set hooks are
 * empty defaults for subclasses to override. Until getItems is overridden, it returns a new empty
 * list on every call, so the cap is never reached and the sheet treats the list as empty.
 */
package com.valdanor.station.rural_scan_component.bottomsheet;

import android.support.v7.widget.RecyclerView;

import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹框列表适配器基类。子类需实现 {@link #getItemCount()} 以及相应的增删回调。
 */
public abstract class BottomSheetAdapter<T> extends RecyclerView.Adapter {

    public interface ItemNumChangeListener {
        void onItemNumChange(int num);
    }

    protected ItemNumChangeListener itemNumListener;
    protected SheetStateCallback sheetLayout;
    /**
     * Read once when the class loads, defaulting to 200 when the key is missing or its value does
     * not parse. Being static final, it ignores any later configuration change.
     */
    public static final int MAX_PACKAGE_COUNT = NumberUtils2
            .parseInt(Configuration.getInstance()
                    .getConfiguration("station_base.rural_package_list_size", "200"), 200);

    /**
     * Returns true and shows a toast asking the user to swipe right to upload once the list holds
     * MAX_PACKAGE_COUNT or more items. Callers check this before adding.
     */
    public boolean checkLimitReached() {
        if (getItems() != null && NullSafeOps.safeListSize(getItems()) >= MAX_PACKAGE_COUNT) {
            ToastUtil.showShort("包裹列表添加已达上限，请先右滑上传");
            return true;
        }
        return false;
    }


    public void onDataChanged() {
    }

    @Override
    public abstract int getItemCount();

    /**
     * 返回Recycle View原始数据集合
     * @return 实际数据
     */
    public List<T> getItems() {
        return new ArrayList<>();
    }

    public int getExtraHeight() {
        return 0;
    }

    public void setSheetLayout(SheetStateCallback layout) {
        this.sheetLayout = layout;
    }

    public SheetStateCallback getSheetLayout() {
        return sheetLayout;
    }

    public void setItemNumChangeListener(ItemNumChangeListener listener) {
        this.itemNumListener = listener;
    }

    public void addItem(T item) {
    }
    public void removeItem(T item){}
    public void removeItemAt(int position){}
    public void setItem(int position,T item){
    }
    public void onItemAdded(Object item) {
    }
    public void setItemAt(int position, Object item) {
    }


}
