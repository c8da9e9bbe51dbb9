/*
 * LegoV8ListView variant whose list engine is a LegoRecyclerCellBuilder, supplied through the
 * createV8Engine hook. setDisableNativeCache forwards to that builder, so it affects cells and
 * adapters built after the call.
 */
package com.valdanor.pinduoduo.lego.v8.list.recycler;

import android.content.Context;
import android.util.AttributeSet;

import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.list.LegoListController;
import com.valdanor.pinduoduo.lego.v8.list.LegoV8ListView;

public class LegoRecyclerListView extends LegoV8ListView {

    public LegoRecyclerListView(Context context) {
        super(context);
    }

    public LegoRecyclerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LegoRecyclerListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected LegoListController createV8Engine(LegoContext legoContext) {
        return new LegoRecyclerCellBuilder(legoContext);
    }

    public void setDisableNativeCache(boolean disable) {
        // Does nothing while the engine is not a LegoRecyclerCellBuilder, including when it is
        // null.
        if (v8Engine instanceof LegoRecyclerCellBuilder) {
            ((LegoRecyclerCellBuilder) v8Engine).setNativeCacheDisabled(disable);
        }
    }
}
