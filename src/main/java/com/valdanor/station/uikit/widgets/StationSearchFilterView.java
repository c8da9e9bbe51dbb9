/*
 * Shows a row of mutually exclusive search-filter tabs (waybill, express code, phone, and
 * optionally name) and turns the selected tab into a numeric search type. initViews inflates the
 * layout, collects the tabs into filterViews in that fixed order, styles them from XML attributes
 * and routes each click to onFilterClicked. fetchSearchMode asks the server whether the bar should
 * show at all, hides it on failure or an empty body, and then re-applies a preset mode.
 * selectListener hears about tab selections and about the end of every load, and getSearchType,
 * getSelectIndex and selectWaybillFilter all return -1 while the view is not VISIBLE.
 */
package com.valdanor.station.uikit.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.station.R;
import com.valdanor.station.functional.BooleanCallback;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.common.JsonResultEntity;
import com.valdanor.station.network.RequestUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StationSearchFilterView extends FrameLayout {

    /**
     * Filled from the server_cost response header on a successful fetchSearchMode, and only when a
     * bodyCallback was passed; it stays null until then.
     */
    public String serverCost;

    /**
     * Tabs in display order; getSearchType reports list index plus one, except for the name tab.
     * It holds three tabs, or four when the name tab is enabled.
     */
    private final List<TextView> filterViews = new ArrayList<>(4);
    private FilterSelectListener selectListener;

    public StationSearchFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public StationSearchFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    private void initViews(final Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.station_view_search_bar_filter, this, true);

        // The waybill tab starts selected, so before any click or fetch getSearchType reports 1.
        findViewById(R.id.tv_search_filter_by_waybill).setSelected(true);
        filterViews.add((TextView) findViewById(R.id.tv_search_filter_by_waybill));
        filterViews.add((TextView) findViewById(R.id.tv_search_filter_by_express_code));
        filterViews.add((TextView) findViewById(R.id.tv_search_filter_by_tel));

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StationSearchFilterView);

        // Styleable index 2 enables the name tab; it is added to filterViews, as the fourth entry,
        // only when enabled, so click handling and index lookups ignore it otherwise.
        boolean isSearchName = typedArray.getBoolean(2, false);
        if (isSearchName) {
            TextView tvSearchFilterByName = this.findViewById(R.id.tv_search_filter_by_name);
            tvSearchFilterByName.setVisibility(VISIBLE);
            filterViews.add(tvSearchFilterByName);
        }

        // -1 marks a missing background attribute at index 0, which leaves each tab's layout
        // background untouched; a null color list from index 1 likewise keeps the layout's text
        // colors.
        int backgroundId = typedArray.getResourceId(0, -1);
        final ColorStateList colorStateList = typedArray.getColorStateList(1);
        Iterator iterator = NullSafeOps.safeIterator(filterViews);
        while (iterator.hasNext()) {
            final TextView filterView = (TextView) iterator.next();
            if (backgroundId != -1) {
                filterView.setBackgroundResource(backgroundId);
            }
            if (colorStateList != null) {
                filterView.setTextColor(colorStateList);
            }
            // The lambda captures this particular tab, so onFilterClicked compares against it
            // instead of relying on the view argument.
            filterView.setOnClickListener(view -> onFilterClicked(filterView, view));
        }

        typedArray.recycle();
    }

    /**
     * 根据取件模式选择过滤条件
     */
    private void selectFilterByMode(int mode) {
        // Mode numbers map to tabs as 1 waybill, 2 express code, 3 phone, 5 name, the same numbers
        // getSearchType returns; 4 and values above 5 select nothing, and zero or negative means
        // no preset. Other tabs keep their current state, and fetchSearchMode clears the default
        // waybill tab first only when selectWaybill is true.
        if (mode <= 0) {
            return;
        }
        if (mode == 1) {
            findViewById(R.id.tv_search_filter_by_waybill).setSelected(true);
        } else if (mode == 2) {
            findViewById(R.id.tv_search_filter_by_express_code).setSelected(true);
        } else if (mode == 3) {
            findViewById(R.id.tv_search_filter_by_tel).setSelected(true);
        } else if (mode == 5) {
            findViewById(R.id.tv_search_filter_by_name).setSelected(true);
        }
    }

    private void onFilterClicked(TextView filterView, View view) {
        Iterator iterator = NullSafeOps.safeIterator(filterViews);
        while (iterator.hasNext()) {
            TextView pca = (TextView) iterator.next();
            // One pass sets every tab, leaving only the clicked tab selected.
            pca.setSelected(pca == filterView);

            // The listener fires once, for the clicked tab, right after that tab is set; tabs
            // later in the list are cleared after the callback has already run.
            if (pca.isSelected()) {
                if (null != this.selectListener) {
                    this.selectListener.onFilterSelected();
                }
            }
        }
    }

    /**
     * 选中运单通道
     */
    public int selectWaybillFilter() {
        // The match is by the tab text 运单号 rather than by list position, and every other tab is
        // cleared.
        if (getVisibility() != VISIBLE) {
            return -1;
        }
        if (null != filterViews) {
            Iterator iterator = NullSafeOps.safeIterator(filterViews);
            while (iterator.hasNext()) {
                TextView pca = (TextView) iterator.next();
                if (null == pca) {
                    continue;
                }
                if (null != pca.getText() && NullSafeOps.safeEquals("运单号", pca.getText().toString())) {
                    pca.setSelected(true);
                } else {
                    pca.setSelected(false);
                }
            }
        }
        // Returns 1 whenever the view is visible, whether or not a tab with that label was found.
        return 1;
    }

    /**
     * 查询模式，同时刷新界面
     * 本方法同时负责初始化SearchFilterView可选的模式，以及切换后对应的UI
     * @param selectWaybill 为 true 时取消默认项的选中
     * @param bodyCallback 请求成功后回调响应数据
     * @param preSearchMode 请求前已经设定的选择模式
     */
    public void fetchSearchMode(final boolean selectWaybill, final BooleanCallback<JsonElement> bodyCallback, final int preSearchMode) {
        // The request carries no params and no extra headers. Visibility and selection change only
        // inside the callbacks, so before the response arrives the bar keeps its previous state.
        RequestUtil.postWithParams("/api/orion/basic/operate/mode/search", null, null, new JsonCallback<JsonResultEntity>() {
            @Override
            public void onResult(int httpCode, JsonResultEntity result, Map<String, String> header) {
                super.onSuccess(httpCode, result);
                if(result == null){
                    PLog.e("StationSearchFilterView","searchmode body null.");
                    setVisibility(GONE);
                }else {
                    // An operate_mode of 1 shows the bar; any other value hides it.
                    int supportSearchMode = JsonHelper.optInt(result.result, "operate_mode");
                    setVisibility(supportSearchMode == 1 ? VISIBLE : GONE);
                    if (null != bodyCallback) {
                        // serverCost and the raw result are handed over only when a callback is
                        // supplied, and the callback runs before the preset selection is applied.
                        serverCost = (String) NullSafeOps.safeMapGet(header, "server_cost");
                        bodyCallback.onCallback(result.result);
                    }

                    // Clearing the default first lets the preset tab be the only selected one;
                    // with selectWaybill false the waybill tab can stay selected alongside the
                    // preset.
                    if (selectWaybill) {
                        findViewById(R.id.tv_search_filter_by_waybill).setSelected(false);
                    }
                    selectFilterByMode(preSearchMode);
                }
                // onLoadFinished fires on every outcome (empty body, success or failure), so
                // callers can rely on it to end a loading state.
                if (null != selectListener) {
                    selectListener.onLoadFinished();
                }
            }

            @Override
            public void onFailure(int httpCode, String reason) {
                super.onFailure(httpCode, reason);
                setVisibility(GONE);
                if (null != selectListener) {
                    selectListener.onLoadFinished();
                }
            }
        });
    }

    /**
     * 获取当前选择的搜索类型
     */
    public int getSearchType() {
        if (getVisibility() != VISIBLE) {
            return -1;
        }
        // The scan runs in list order and reports the first selected tab. For example, the phone
        // tab at index 2 gives 3, and the name tab at index 3 gives 5, recognised by its 姓名 text
        // rather than its position; a tab with null text falls back to index plus one.
        for (int i = 0; i < NullSafeOps.safeSize(filterViews); i++) {
            TextView pca = NullSafeOps.safeListGet(filterViews, i);

            if (null != pca && pca.isSelected()) {
                if (null == pca.getText()) {
                    return i + 1;
                } else if (NullSafeOps.safeEquals("姓名", pca.getText().toString())) {
                    return 5;
                }
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Returns the zero-based list position of the first selected tab rather than a mode number; it
     * is -1 when the view is hidden or no tab is selected.
     */
    public int getSelectIndex() {
        if (getVisibility() != VISIBLE) {
            return -1;
        }
        for (int i = 0; i < NullSafeOps.safeSize(filterViews); i++) {
            TextView pca = NullSafeOps.safeListGet(filterViews, i);
            if (null != pca && pca.isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 设置当前选中的 filter
     */
    public void setFilterViewSelect(int filter) {
        // filter is a zero-based list index, as returned by getSelectIndex. An index outside 0 to
        // size-1 clears every tab and fires no listener, and unlike the query methods this runs
        // even when the view is hidden.
        for (int i = 0; i < NullSafeOps.safeSize(filterViews); i++) {
            TextView pca = NullSafeOps.safeListGet(filterViews, i);
            pca.setSelected(filter == i);

            if (pca.isSelected()) {
                if (null != this.selectListener) {
                    this.selectListener.onFilterSelected();
                }
            }
        }
    }

    public void setSelectedListener(FilterSelectListener selectedListener) {
        this.selectListener = selectedListener;
    }

    /**
     * onFilterSelected fires when a tab becomes selected through a click or setFilterViewSelect,
     * but not through selectWaybillFilter or a preset from fetchSearchMode. onLoadFinished fires
     * at the end of every fetchSearchMode response.
     */
    public interface FilterSelectListener {
        void onFilterSelected();

        void onLoadFinished();
    }
}
