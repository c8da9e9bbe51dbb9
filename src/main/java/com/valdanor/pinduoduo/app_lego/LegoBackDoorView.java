/*
 * Builds a debug overlay with two pages: runtime information about a Lego page, and a log list
 * that can be searched. The constructor runs initViews, which creates the info ListView and the
 * log panel. setBackdoorBuilder then fills that list's header sections, adapter rows and tracker
 * footer from a LegoBackdoorClient. bindLogPanel attaches the log adapter and wires the pager and
 * tabs, so it must run after initViews. Text typed into the search field filters logLines into
 * LogAdapter, and scrolling the log list hides the soft keyboard.
 */
package com.valdanor.pinduoduo.app_lego;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvetor.android.common.auth.PDDUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;
import com.melvetor.android.common.prefs.SecurePrefs;
import com.valdanor.pinduoduo.lego.debug.ILegoDebugService;
import com.valdanor.pinduoduo.lego.v8.context.ComponentInfoProvider;
import com.valdanor.pinduoduo.lego.view.LegoDataSource;
import com.valdanor.pinduoduo.app_lego.v8.LegoViewBase;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.station.layout.TabLayout;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LegoBackDoorView extends FrameLayout implements TextWatcher {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ListView infoList;
    private ListView logList;
    private LogAdapter logAdapter;

    private LayoutInflater inflater;
    private EditText searchInput;
    private View logPanel;
    private View footerView;

    /**
     * Full set of log lines that the search filters from; filtering only replaces the adapter's
     * list and never changes this one.
     */
    private List<String> logLines = new ArrayList<>();//所有日志内容
    /**
     * Cleared and refilled on every bindBackdoorInfo call, and the same list instance is handed to
     * a new InfoAdapter each time.
     */
    private List<InfoItem> infoItems = new ArrayList<>(); //信息列表TAB页内容
    private Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public LegoBackDoorView(Context context) {
        this(context, null);
    }

    public LegoBackDoorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initViews runs here, so the child views and the inflater exist before any bind method is
     * called.
     */
    public LegoBackDoorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * 生成库状态行表
     */
    private List<String> buildLibraryStatus(ComponentInfoProvider provider) {
        // A null provider yields an immutable empty list, which callers only read with addAll.
        if (provider == null) {
            return Collections.emptyList();
        }
        List<String> trackerList = new LinkedList<>();
        Map<Integer, Integer> libCacheMap = provider.getCounts();
        // Each entry maps a library type to a cache type; the codes -1, -2 and -3 get fixed labels
        // and any other code is named by LegoBackdoorClient.getCacheTypeName.
        for (Map.Entry<Integer, Integer> libEntry : libCacheMap.entrySet()) {
            int libType = UnboxGuard.unboxInteger(libEntry.getKey());
            int cacheType = UnboxGuard.unboxInteger(libEntry.getValue());
            String cacheTypeSource;
            if (cacheType == -1) {
                cacheTypeSource = "未下载";
            } else if (cacheType == -2) {
                cacheTypeSource = "bundle自带";
            } else if (cacheType == -3) {
                cacheTypeSource = "没有地址无法下载";
            } else {
                cacheTypeSource = LegoBackdoorClient.getCacheTypeName(cacheType);
            }
            // Produces three comma-separated fields that buildTrackerSection splits apart, for
            // example libType 5 and cacheType -1 give "lib_5,200,未下载", which becomes key "lib_5",
            // value "200" and hint "未下载".
            String encoded = SafeCalls.formatSafely("lib_%d,200,%s", libType, cacheTypeSource);
            trackerList.add(encoded);
        }
        return trackerList;
    }

    /**
     * Every row, including those taken from trackLog and trackLogMap, is read as fields 0, 1 and 2
     * after splitting on commas, so each row is expected to hold at least three fields.
     */
    private View buildTrackerSection(List<String> rawRows) {
        LinearLayout section = (LinearLayout) inflater.inflate(R.layout.app_lego_info_item, infoList, false);
        // 8 is View.GONE: the section's value view is removed from layout because this section
        // shows only its title and the metric rows added below it.
        NullSafeOps.safeSetVisibility(section.findViewById(2131363604), 8);
        NullSafeOps.safeSetText((TextView) section.findViewById(2131363605), "===Tracker===");
        String[] arr;
        Iterator iterator = NullSafeOps.safeListIterator(rawRows);
        while (iterator.hasNext()) {
            arr = NullSafeOps.safeStringSplit((String) iterator.next(), ",");
            View rowView = buildMetricRow(arr[0], arr[1], arr[2], section);
            section.addView(rowView);
        }
        return section;
    }

    /**
     * Uses the same section layout as the tracker, but its rows come from Metric objects instead
     * of comma-separated strings.
     */
    private View buildInfoSection(String header, List<Metric> metrics) {
        LinearLayout section = (LinearLayout) inflater.inflate(R.layout.app_lego_info_item, infoList, false);
        NullSafeOps.safeSetVisibility(section.findViewById(2131363604), 8);
        NullSafeOps.safeSetText((TextView) section.findViewById(2131363605), header);
        Iterator iterator = NullSafeOps.safeListIterator(metrics);
        while (iterator.hasNext()) {
            Metric item = (Metric) iterator.next();
            View rowView = buildMetricRow(item.key, item.value, item.hint, section);
            section.addView(rowView);
        }
        return section;
    }

    /**
     * The key gets a trailing colon. Tapping the value opens a dialog with the full key and value,
     * which helps when a value is too long for the row.
     */
    private View buildMetricRow(String key, String value, String hint, ViewGroup parent) {
        View rowView = inflater.inflate(R.layout.app_lego_info_metric_item, parent, false);
        NullSafeOps.safeSetText((TextView) rowView.findViewById(2131363602), key + ":");
        TextView contentView = (TextView) rowView.findViewById(2131363600);
        NullSafeOps.safeSetText(contentView, value);
        contentView.setOnClickListener(v -> showCellInfoDialog(key, value, v));
        // When a hint is present it is shown, and the value view is set to 4 (View.INVISIBLE), so
        // the value still keeps its layout space.
        if (!TextUtils.isEmpty(hint)) {
            TextView hintView = (TextView) rowView.findViewById(2131363601);
            hintView.setVisibility(VISIBLE);
            NullSafeOps.safeSetText(hintView, hint);
            NullSafeOps.safeSetVisibility(rowView.findViewById(2131363600), 4);
        }
        return rowView;
    }

    /**
     * The cast requires the view's context to be a FragmentActivity; any exception, including a
     * failed cast, is caught and printed, so the tap then does nothing.
     */
    private void showCellInfoDialog(String title, String content, View anchorView) {
        try {
            StandardNormalDialog cellInfoDialog = new StandardNormalDialog();
            cellInfoDialog.setContent(title, content, "确认", null);
            cellInfoDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CellInfoDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onReconnectClick(View v) {
        reconnectDebugService();
    }

    /**
     * 重新连接调试服务
     */
    private void reconnectDebugService() {
        // The service is looked up through the router on every call rather than cached.
        Router.build("LegoDebugService").getModuleService(ILegoDebugService.class).reconnect();
    }

    private void initViews() {
        // The layout must be inflated into this frame first, because every findViewById below
        // searches it.
        inflate(getContext(), R.layout.app_lego_back_door, this);
        inflater = LayoutInflater.from(getContext());
        tabLayout = (TabLayout) findViewById(2131363364);
        viewPager = (ViewPager) findViewById(2131364094);

        // The info list is created in code and is not part of the layout. The log panel is
        // inflated with attachToRoot false because the pager adapter adds it to the container
        // itself.
        infoList = new ListView(getContext());
        logPanel = inflater.inflate(R.layout.app_lego_info_log_pannel, viewPager, false);
        searchInput = (EditText) logPanel.findViewById(2131362195);
        searchInput.addTextChangedListener(this);
        searchInput.requestFocus();

        logList = (ListView) logPanel.findViewById(2131362819);
        logAdapter = new LogAdapter();
        // The scroll listener hides the keyboard that the focused search field may have opened.
        logList.setOnScrollListener(scrollListener);
        // Kept in a field so refreshLiveloadState can change its background later.
        liveloadButton = findViewById(2131362903);
        findViewById(2131362902).setOnClickListener(this::onReconnectClick);
    }

    /**
     * Each call sets a new pager adapter and adds another tab-selected listener.
     */
    private void setupTabs() {
        List<String> tabTitles = Arrays.asList("Runtime Info", "Log");
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Page 0 is the info list and any other position is the log panel; the same two
                // view instances are added every time a page is created.
                View view = position == 0 ? infoList : logPanel;
                container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return view;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is the page view itself, as returned by instantiateItem.
                return view == object;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return NullSafeOps.safeListGet(tabTitles, position);
            }
        });

        tabLayout.setupWithViewPager(viewPager);
        // Selecting a tab moves the pager to the same position; the unselect callback needs no
        // action.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
        });
    }

    private void bindBackdoorInfo(LegoBackdoorClient client) {
        infoItems.clear();

        // The header sections are added only while the list has no headers yet, so calling this
        // again does not duplicate the Env and Runtime Status sections.
        if (client.legoView != null
                && client.legoView instanceof LegoViewBase
                && infoList.getHeaderViewsCount() == 0) {

            LegoDataSource legoView = client.legoView;
            Map<String, Object> params = legoView.getParams();
            List<Metric> envItems = new ArrayList<>();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Every view parameter becomes a row with no hint; Metric turns null values into
                // the text "null".
                Metric item = new Metric(entry.getKey(), entry.getValue(), "");
                envItems.add(item);
            }
            Metric uidItem = new Metric("uid", PDDUser.getUid(), "");
            envItems.add(uidItem);
            Metric pddIdItem = new Metric("pdd_id", SecurePrefs.getPddId(), "");
            envItems.add(pddIdItem);
            infoList.addHeaderView(buildInfoSection("===Env===", envItems));

            if (!client.getReportParams().isEmpty()) {
                List<Metric> reportParamsItems = new ArrayList<>();
                String processName = ProcessUtils.getProcessName(NewBaseApplication.getContext());
                // Keeps the process-name suffix starting at the colon, so "app:web" shows ":web",
                // while a name without a colon is labelled ":main".
                int pos = processName.indexOf(":");
                processName = pos >= 0 ? SafeOperations.safeSubstring(processName, pos) : ":main";
                Metric item = new Metric("process", processName, "");
                reportParamsItems.add(item);
                // The process row comes first and is followed by each report parameter in the
                // map's iteration order.
                for (Map.Entry<String, Object> entry : client.getReportParams().entrySet()) {
                    reportParamsItems.add(new Metric(entry.getKey(), entry.getValue(), ""));
                }
                infoList.addHeaderView(buildInfoSection("===Runtime Status===", reportParamsItems));
            }
        }

        if (client.container != null) {
            infoItems.add(new InfoItem("===Lego Exp Type===", client.container.getExprType()));
        }

        if (!TextUtils.isEmpty(client.pageTag)) {
            infoItems.add(new InfoItem("===ssr api path===", client.pageTag));
        }

        if (!TextUtils.isEmpty(client.bundleName)) {
            infoItems.add(new InfoItem("===Lego Url===", client.bundleName));
        }

        // Either field alone is enough to add the row; the two are joined with a newline, so a
        // null bundleUrl with sourceId "s1" shows "null\ns1".
        if (!TextUtils.isEmpty(client.bundleUrl) || !TextUtils.isEmpty(client.sourceId)) {
            String url = client.bundleUrl + "\n" + client.sourceId;
            infoItems.add(new InfoItem("===Js and template url===", url));
        }
        // A fresh adapter is set on every bind, wrapping the infoItems list that was just rebuilt.
        infoList.setAdapter(new InfoAdapter(infoItems));
    }

    private void bindLibraryFooter(LegoBackdoorClient client) {
        // Without a container there is no tracker data, so any footer already present is left in
        // place.
        if (client.container == null) {
            return;
        }
        // The previous footer is removed first, so the list never holds more than one tracker
        // section.
        if (footerView != null) {
            infoList.removeFooterView(footerView);
            footerView = null;
        }
        // Rows are combined in this order: the trackLog entries, then the trackLogMap values, then
        // the library-status rows.
        List<String> libStatusStrs = new ArrayList<>(client.container.trackLog);
        libStatusStrs.addAll(client.container.trackLogMap.values());
        // Reads the component registry through client.fragment, so the fragment must be set
        // whenever a container is.
        List<String> strings = buildLibraryStatus(client.fragment.getLegoContext().getComponentRegistry());
        libStatusStrs.addAll(strings);
        footerView = buildTrackerSection(libStatusStrs);
        infoList.addFooterView(footerView);
    }

    private View liveloadButton;

    void refreshLiveloadState() {
        // The service is fetched before hasRoute is checked, and it is used only when the route
        // exists and the button was found.
        ILegoDebugService moduleService = Router.build("LegoDebugService").getModuleService(ILegoDebugService.class);
        if (Router.hasRoute("LegoDebugService") && liveloadButton != null) {
            boolean isOn = moduleService.isLiveloadOn();
            // While liveload is on, the button shows the on drawable and the reconnect button is
            // disabled; when it is off, reconnect is enabled again.
            liveloadButton.setBackgroundResource(isOn ? R.drawable.liveload_on : R.drawable.liveload_off);
            findViewById(2131362902).setEnabled(!isOn);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // 当输入进行搜索的时候，执行事件
        String searchContent = s.toString();
        // Matching is a case-insensitive substring test, so an empty search keeps every non-null
        // line and null lines are always skipped.
        List<String> filtered = new ArrayList<>();
        Iterator iterator = NullSafeOps.safeListIterator(logLines);
        while (iterator.hasNext()) {
            String log = (String) iterator.next();
            if (log != null && log.toLowerCase().contains(searchContent.toLowerCase())) {
                filtered.add(log);
            }
        }
        logAdapter.updateItems(filtered);
    }

    public void setBackdoorBuilder(LegoBackdoorClient client) {
        // Wires the remove button to the client's listener first, then binds the info rows before
        // rebuilding the footer.
        findViewById(2131363625).setOnClickListener(client.removeClickListener);
        bindBackdoorInfo(client);
        bindLibraryFooter(client);
    }

    void setRemoveListener(OnClickListener removeListener) {
        // Targets a different button from the one wired in setBackdoorBuilder.
        findViewById(2131362904).setOnClickListener(removeListener);
    }

    void bindLogPanel(LegoBackdoorClient client) {
        // Attaches the log adapter and builds the tabs; both depend on the views created in
        // initViews.
        logList.setAdapter(logAdapter);
        setupTabs();
    }

    /**
     * Each row reuses the section layout: the title view shows the item title and the value view
     * shows the item value. Recycled views are reused instead of being inflated again.
     */
    private class InfoAdapter extends BaseAdapter {
        private List<InfoItem> items;

        InfoAdapter(List<InfoItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return NullSafeOps.safeListSize(items);
        }

        @Override
        public Object getItem(int position) {
            return NullSafeOps.safeListGet(items, position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(R.layout.app_lego_info_item, viewGroup, false);
            }
            InfoItem itemData = NullSafeOps.safeListGet(items, position);
            NullSafeOps.safeSetText((TextView) view.findViewById(2131363605), itemData.title);
            NullSafeOps.safeSetText((TextView) view.findViewById(2131363604), itemData.value);
            return view;
        }
    }

    private class LogAdapter extends BaseAdapter {
        private List<String> items = new ArrayList<>();

        /**
         * Keeps the caller's list reference rather than copying it, then tells the list to redraw.
         */
        void updateItems(List<String> values) {
            items = values;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return NullSafeOps.safeListSize(items);
        }

        @Override
        public Object getItem(int position) {
            return NullSafeOps.safeListGet(items, position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(R.layout.app_lego_info_log, viewGroup, false);
            }
            TextView textView = (TextView) view.findViewById(2131363603);
            // safeListGet is used for the lookup, and the row is the text view inside the log item
            // layout.
            String item = NullSafeOps.safeListGet(items, position);
            NullSafeOps.safeSetText(textView, item);
            return textView;
        }
    }

    private static class InfoItem {
        String title;
        String value;

        InfoItem(String title, String value) {
            this.title = title;
            this.value = value;
        }
    }

    private static class Metric {
        String key;
        String value;
        String hint;

        /**
         * The value is normalised to text once here, so the row builders never need to handle
         * non-string or null values.
         */
        Metric(String key, Object value, String hint) {
            this.key = key;
            this.value = value == null ? "null" : value.toString();
            this.hint = hint;
        }
    }

    /**
     * Any change in scroll state, such as starting a drag, hides the soft keyboard opened by the
     * search field, if both the input manager and the field exist.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            InputMethodManager manager = (InputMethodManager) NullSafeOps.safeGetSystemService(LegoBackDoorView.this.getContext(), Context.INPUT_METHOD_SERVICE);
            if (manager != null && searchInput != null) {
                manager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }
}
