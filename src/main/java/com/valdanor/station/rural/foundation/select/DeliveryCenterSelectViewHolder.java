/*
 * Controls a panel that lists delivery centers and is shown on top of the site list so the user
 * can switch centers. The constructor binds the close button and sets up a vertical list backed by
 * a SiteListAdapter. show makes the panel visible, fills the list with the current center marked
 * and hands the click listener to the adapter. hide and the close button only change visibility.
 */
package com.valdanor.station.rural.foundation.select;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.rural.foundation.entity.OrgInfo;

import java.util.List;

/**
 * 入库流程的中心选择组件
 */
public class DeliveryCenterSelectViewHolder implements View.OnClickListener {
    private View rootView;
    private View closeButton;
    private RecyclerView centerList;
    private SiteListAdapter centerAdapter;

    public DeliveryCenterSelectViewHolder(View rootView) {
        this.rootView = rootView;
        this.closeButton = rootView.findViewById(R.id.ib_center_close);
        closeButton.setOnClickListener(this);
        this.centerList = rootView.findViewById(R.id.rv_site_list);
        this.centerAdapter = new SiteListAdapter();
        centerList.setLayoutManager(new LinearLayoutManager(rootView.getContext(), RecyclerView.VERTICAL, false));
        centerList.setAdapter(centerAdapter);
    }

    /**
     * 隐藏组件
     */
    public void hide() {
        PLog.i("RuralDeliveryCenterSelectViewHolder", "hide");
        NullSafeOps.safeSetVisibility(rootView, View.GONE);//组件不再显示
    }

    /**
     * 显示共配中心选择页面
     *
     * @param selectedCenter 默认选中的共配中心
     * @param listener       选中中心事件
     */
    public void show(List<OrgInfo> centers, OrgInfo selectedCenter, RuralSiteSelectDialog.OnSiteSelectListener listener) {
        PLog.i("RuralDeliveryCenterSelectViewHolder", "show");
        NullSafeOps.safeSetVisibility(rootView, View.VISIBLE);//组件可见
        // The selected center's row shows the check icon and has no click listener, so only other
        // centers can be picked.
        centerAdapter.setSites(centers, selectedCenter);//当前选中的共配中心高亮
        centerAdapter.setOnSiteClickListener(listener);//点击选中某个共配中心
    }

    @Override
    public void onClick(View view) {
        // Closing only hides the panel: no center is reported and the site list underneath stays
        // as it was.
        if (view == closeButton) {//点击关闭按钮，中心选择组件隐藏
            hide();
        }
    }
}
