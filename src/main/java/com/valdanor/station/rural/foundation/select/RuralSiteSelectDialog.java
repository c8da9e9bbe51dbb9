/*
 * A dialog in which the user picks a delivery site, optionally after switching to another delivery
 * center. setData must be called before the view is built, because initContentView dismisses the
 * dialog when no result is set. Otherwise it inflates the site page into a container and lets
 * DeliverySiteSelectViewHolder run it, forwarding the confirmed site to the caller's listener.
 * Opening the center switch calls showCenterSelect, which lays a center panel over the site page.
 * Choosing a center hides that panel, and loadSitesByCenter requests that center's sites and
 * passes them to the site page's update.
 */
package com.valdanor.station.rural.foundation.select;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural.foundation.entity.OrgInfo;
import com.valdanor.station.rural.foundation.entity.OrgSelectEntity;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;

/**
 * 站点与共配中心选择弹窗
 */
public class RuralSiteSelectDialog extends StationBaseDialog {

    /**
     * Set only by setData; later site loads do not replace it, so the center panel always lists
     * the centers from the first result.
     */
    private OrgSelectEntity.Result selectResult;
    private RuralSiteSelectDialog.OnSiteSelectListener siteSelectListener;
    private FrameLayout contentContainer;
    private DeliverySiteSelectViewHolder siteViewHolder;
    private DeliveryCenterSelectViewHolder centerViewHolder;

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.rural_dialog_station_select, container, false);
        initContentView(view);
        return view;
    }

    private void initContentView(View view) {
        if (selectResult == null) {
            PLog.w("RuralSiteSelectDialog", "initView result=null");
            // Without data nothing is built and the dialog closes.
            dismissAllowingStateLoss();
            return;
        }
        contentContainer = view.findViewById(R.id.site_select_container);
        View siteView = LayoutInflater.from(view.getContext()).inflate(R.layout.rural_dialog_delivery_site_select, contentContainer, false);
        siteViewHolder = new DeliverySiteSelectViewHolder(siteView);
        contentContainer.addView(siteView, new FrameLayout.LayoutParams(-1, -1));
        //进入站点选择页面
        siteViewHolder.bind(this, selectResult, new OnSiteSelectListener() {
            @Override
            public void onSiteSelected(OrgInfo selectedSite) {
                // The caller's listener is checked at confirm time, so a null listener from
                // setData is tolerated.
                if (siteSelectListener != null) {
                    siteSelectListener.onSiteSelected(selectedSite);
                }
            }
        });
    }

    /**
     * 切换了中心之后，获取中心下站点列表
     *
     * @param selectedCenter 选中的中心
     */
    private void loadSitesByCenter(OrgInfo selectedCenter) {
        // The request asks for the organizations under the chosen center's code; the other two
        // values are fixed strings for this query.
        HashMap<String, String> params = new HashMap<String, String>();
        NullSafeOps.safeMapPut(params, "permission_code", "OPERATE_AUTHORITY");
        NullSafeOps.safeMapPut(params, "grant_org_code", selectedCenter.orgCode);
        NullSafeOps.safeMapPut(params, "query_scene", "VIRTUAL_IN_CABINET");
        RequestUtil.postForm("/logistics/codelivery/emp/org/list", null, params, new JsonCallback<OrgSelectEntity>() {
            @Override
            public void onSuccess(int responseCode, OrgSelectEntity response) {
                super.onSuccess(responseCode, response);
                // The toast helper receives the response before the null check, so it is called
                // even for an empty response.
                RuralGlobalToastUtils.showToast(response, getActivity());
                //没有响应数据时不刷新站点列表
                if (null == response || null == response.result) {
                    PLog.i("RuralSiteSelectDialog", "refreshSiteList response or result is null");
                    return;
                }
                // selectedCenter is the value captured when the request was made, and update shows
                // it in the switch row.
                siteViewHolder.update(response.result, selectedCenter);
            }

            @Override
            public void onFailure(int responseCode, String rawResponse) {
                super.onFailure(responseCode, rawResponse);
                // On failure the site page keeps its current list and center.
                ToastUtil.showTextCentered("共配中心切换失败");
            }
        });
    }

    /**
     * 设置待选择的数据和选择回调
     */
    public void setData(OrgSelectEntity.Result result, RuralSiteSelectDialog.OnSiteSelectListener listener) {
        selectResult = result;
        siteSelectListener = listener;
    }


    /**
     * 展示共配中心选择页面
     *
     * @param selectedCenter 默认选中的中心
     */
    public void showCenterSelect(OrgInfo selectedCenter) {
        // The panel is inflated once and reused; because it is added after the site page, it is
        // drawn on top of it inside the FrameLayout.
        if (null == centerViewHolder) {//初始化中心选择viewHolder
            View view = LayoutInflater.from(contentContainer.getContext()).inflate(R.layout.rural_dialog_delivery_center_select,
                    contentContainer, false);
            centerViewHolder = new DeliveryCenterSelectViewHolder(view);
            contentContainer.addView(view, new FrameLayout.LayoutParams(-1, -1));
        }
        //设置当前选中的中心为默认中心
        centerViewHolder.show(selectResult.orgCenterList, selectedCenter, new OnSiteSelectListener() {
            @Override
            public void onSiteSelected(OrgInfo selectedItem) {
                // Hiding the panel first returns the user to the site page while the request runs;
                // the new list appears only when update receives it.
                centerViewHolder.hide();
                loadSitesByCenter(selectedItem);
            }
        });
    }

    public interface OnSiteSelectListener {
        /**
         * 点击选中某个站点
         *
         * @param selectedSite 当前选中的站点
         */
        void onSiteSelected(OrgInfo selectedSite);
    }
}
