/*
 * Drives a date-range filter row: two date labels, an optional time-type selector with a popup,
 * and a grid of preset ranges shown through FilterContentAdapter. The constructor resolves the
 * hosting FragmentActivity, sizes the grid to two or three columns and registers a dispatcher
 * listener. bindFilterData then installs the presets and, when time types are given, an in-place
 * two-step date picker. Each route that sets a range (a preset tap, the picker's second confirm,
 * or a dispatcher event) writes startTime and endTime, updates the labels and passes both times to
 * a rangeListener's b method. Time-type changes go to rangeListener.c instead.
 */
package com.valdanor.station.station_packet;

import android.app.Activity;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.pickerview.c_2;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.pinduoduo.basekit.date.DateUtil;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.DateOffsetUtil;
import com.valdanor.station.functional.EventDispatcher2;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.station_packet.entity.FilterEntity;
import com.valdanor.station.station_packet.entity.FilterStringEntity;
import com.valdanor.station.station_packet.view.GridSpacingDecoration;
import com.valdanor.station.station_packet.view.HorizontalSpacingDecoration;
import com.valdanor.station.uikit.widgets.BaseViewHolder;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class FilterDateHolder extends BaseViewHolder<Object> {
    private FragmentManager fragmentManager;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private TextView startDateView;
    private TextView endDateView;
    private TextView typeView;
    private ImageView arrowView;
    private FilterContentAdapter filterAdapter;
    private com.bigkoo.pickerview.a_2 rangeListener;
    private com.bigkoo.pickerview.b_2 timePicker;
    /**
     * Last date reported by the picker's selection callback; the confirm button reads it at both
     * steps.
     */
    private Date pickedDate;
    /**
     * Millisecond bounds of the current range, 0 until something sets them; buildCalendarUrl sends
     * them as they are.
     */
    private long startTime = 0, endTime = 0;
    /**
     * Current time-type value, passed to the popup each time it opens.
     */
    private int selectedType = 1;
    /**
     * Holds the listener that the constructor registers with EventDispatcher2.
     */
    private EventDispatcher2.Listener dateListener;
    private FragmentActivity activity;
    private boolean twoColumn;


    /**
     * The Activity check comes first because an Activity is itself a ContextWrapper; in the second
     * case the wrapper's base context is cast instead, and for any other context activity stays
     * null.
     */
    public FilterDateHolder(View anchor, boolean twoColumn) {
        super(anchor);
        if(anchor.getContext() instanceof Activity){
            activity = (FragmentActivity) anchor.getContext();
        } else if(anchor.getContext() instanceof ContextWrapper ){
            activity =(FragmentActivity)  ((ContextWrapper) anchor.getContext()).getBaseContext();
        }
        this.twoColumn = twoColumn;
        gridLayoutManager = new GridLayoutManager(anchor.getContext(), twoColumn ? 2 : 3);
        recyclerView = getCachedView(R.id.fsl_flower_content_rv);
        startDateView = anchor.findViewById(R.id.tv_filter_start_date);
        if (twoColumn && startDateView != null) { // align the date row with the narrower two-column layout
            ViewGroup.MarginLayoutParams startParams = (ViewGroup.MarginLayoutParams) startDateView.getLayoutParams();
            // Left margin is half the gap between 80% of the screen width and 258dp. For example,
            // a 1080px screen at density 3 gives (864 - 774) / 2 = 45px, and the same value is
            // reused for the split label so both line up.
            int padding = startParams.leftMargin = (int) ((ScreenUtil.getDisplayWidth()*0.8 - ScreenUtil.dip2px(258.0F)) / 2);
            startDateView.setLayoutParams(startParams);
            TextView splitV = (TextView) anchor.findViewById(R.id.tv_split);
            ViewGroup.MarginLayoutParams splitParams = (ViewGroup.MarginLayoutParams) splitV.getLayoutParams();
            splitParams.leftMargin = padding;
            splitV.setLayoutParams(splitParams);
        }
        endDateView = anchor.findViewById(R.id.tv_filter_end_date);
        typeView =  anchor.findViewById(R.id.tv_filter_type);
        arrowView = anchor.findViewById(R.id.iv_filter_tag);
        // These calendar-page handlers stay only when bindFilterData gets no time types; otherwise
        // it replaces them with the in-place picker.
        if(startDateView!=null) startDateView.setOnClickListener(v->onStartDateClicked(anchor, v));
        if(endDateView!=null) endDateView.setOnClickListener(v->onEndDateClicked(anchor, v));
        // Registers once per holder; every event then goes through the listener built by
        // bindListener.
        EventDispatcher2.getInstance().addListener(bindListener());
    }

    /**
     * Builds a picker that opens at the given time, with a fixed calendar date as its lower bound
     * (month index 0 in Calendar.set) and the current moment as its upper bound.
     */
    private void showDatePicker(long time){
        Calendar minDate = Calendar.getInstance();
        minDate.set(2022, 0, 1);

        Date d = new Date(time);
        Calendar maxDate = Calendar.getInstance();

        Calendar pickDate = Calendar.getInstance();
        pickDate.setTime(d);
        timePicker = (com.bigkoo.pickerview.b_2) new com.bigkoo.pickerview.b_2.a_2(activity, new c_2.b_2() {
            @Override
            public void a(Date date, View v) {
                // keep the date currently chosen in the picker
                pickedDate = date;
            }
        })
        .i(2.0F)
        .e(16)
        .k(false).j(false)
        .d(new boolean[]{true, true, true, true, true, false})
        .f(pickDate)
        .h(minDate, maxDate)
        .g(R.layout.station_time_picker_view, new com.bigkoo.pickerview.b.a_2() {
            // The custom layout is handed to bindPickerView, which wires the two-step confirm flow
            // on it.
            @Override
            public void a(View v) {
                bindPickerView(v);
            }
        }).b();
        // The picker's container is set to the root view of the fragment tagged package_list and
        // q() is called only when that fragment exists; with no such fragment nothing further
        // happens after building.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("package_list");
        if(fragment!=null){
            timePicker.g = (ViewGroup) fragment.getView();
            timePicker.q();
        }
    }

    /**
     * Prepares the shared picker layout for the start step: the end label is greyed, the date
     * summary container is hidden, and views this picker does not use are hidden.
     */
    private void bindPickerView(View v) {
        TextView tvStart = v.findViewById(R.id.tv_filter_start_date);
        TextView tvEnd = v.findViewById(R.id.tv_filter_end_date);
        View container1 = v.findViewById(R.id.ll_time_picker_container), container2 = v.findViewById(R.id.rl_filter_date);
        View llCancel = v.findViewById(R.id.ll_dialog_cancel);
        TextView tvSure = (TextView) v.findViewById(R.id.tv_dialog_sure);

        if (tvEnd != null) tvEnd.setTextColor(0xff999999);
        NullSafeOps.safeSetVisibility(container2, View.GONE);
        // the layout also holds TimeRangeDialog's labels, marks, back art and tv_right, which this picker doesn't bind
        for (int id : new int[]{R.id.tv_start_time, R.id.tv_end_time, R.id.v_line, R.id.v_confirm, R.id.v_back, R.id.tv_right}) NullSafeOps.safeSetVisibility(v.findViewById(id), View.GONE);

        // Cancel calls timePicker.s() at either step; cancelling after the first confirm keeps the
        // new startTime but never notifies rangeListener.
        llCancel.setOnClickListener(v1 -> timePicker.s());
        tvSure.setOnClickListener(new View.OnClickListener() {
            // Per-listener step flag, true while the start is being chosen and false after the
            // first confirm; bindPickerView makes a fresh listener each time, so every new picker
            // begins at the start step.
            boolean isFollow = true;
            @Override
            public void onClick(View v) {
                if (isFollow) {
                    // 选择开始日期 之后显示结束
                    isFollow = false;

                    NullSafeOps.safeSetText(tvSure, "确定");
                    NullSafeOps.safeSetVisibility(container2, View.VISIBLE);
                    NullSafeOps.safeSetVisibility(container1, View.GONE);

                    if (tvStart != null) {
                        tvStart.setTextColor(0xff999999);
                    }
                    if (tvEnd != null) {
                        tvEnd.setTextColor(0xff333333);
                    }
                    timePicker.d();
                    // startTime is read from pickedDate, which only the picker's selection
                    // callback sets, so that callback must have fired before this click.
                    startTime = pickedDate.getTime();


                    Calendar std = Calendar.getInstance();
                    std.setTime(pickedDate);
                    Calendar set = Calendar.getInstance();
                    // the end date may be at most 90 days after the start date
                    Date end = new Date(pickedDate.getTime() + 7776000000L);

                    // The end bound is capped at the current moment: a start so recent that start
                    // plus the offset lies in the future gets today as its bound.
                    set.setTime(end.after(new Date()) ? new Date() : end);
                    // Passes the start calendar twice and the capped end calendar to timePicker.a
                    // for the end step.
                    timePicker.a(std, set, std);
                } else {
                    // 选择结束日期了 关闭
                    timePicker.d();
                    // Second confirm: endTime comes from pickedDate, both labels are rewritten,
                    // and rangeListener.b receives the pair before s() is called.
                    endTime = pickedDate.getTime();
                    if(startDateView !=null) NullSafeOps.safeSetText(startDateView, DateUtil.longToString(startTime, "yyyy/MM/dd"));
                    if(endDateView !=null) NullSafeOps.safeSetText(endDateView, DateUtil.longToString(endTime, "yyyy/MM/dd"));
                    if(rangeListener !=null) rangeListener.b(startTime, endTime);
                    timePicker.s();
                }
            }
        });
    }

    /**
     * Both bounds go out as raw millisecond values, so an unset range sends 0 for each; max_date
     * is the current real local time from TimeStamp.
     */
    private String buildCalendarUrl(){
        return ServiceEnv.getWebBaseUrl() + "/cm/calendar?max_range=90&min_date=1640966400000&max_date="+TimeStamp.getRealLocalTimeV2()+"&end_time="+endTime+"&start_time="+startTime;
    }

    private void onEndDateClicked(View anchor, View v){
        RouteNavigator.getInstance().navigateByUrl(anchor.getContext(), buildCalendarUrl());
    }

    /**
     * Same page as onEndDateClicked; the page always receives both bounds, not just the tapped
     * one.
     */
    private void onStartDateClicked(View anchor, View v){
        RouteNavigator.getInstance().navigateByUrl(anchor.getContext(), buildCalendarUrl());
    }

    @Override
    public void bindData(Object object) {
        super.bindData(object);
    }

    /**
     * Rebinds the row: start and end are millisecond strings read with parseLongSafely, type is
     * the current time-type value, and a non-null timeTypes turns on the selector and the in-place
     * picker. Each call creates a fresh FilterContentAdapter.
     */
    public void bindFilterData(FragmentManager fragmentManager, com.bigkoo.pickerview.a_2 rangeListener, List<FilterStringEntity> display, String start, String end, int type, List<FilterEntity.TimeTypeItem> timeTypes) {
        this.fragmentManager = fragmentManager;
        this.rangeListener = rangeListener;
        // Parsed once and captured by the picker click handler, so the picker always opens at the
        // start passed to this bind, not at a start chosen later.
        final long startTemp = SafeCalls.parseLongSafely(start);

        if (timeTypes != null) {
            // selectedType follows the type argument only when timeTypes is present.
            selectedType = type;
            typeView.setVisibility(View.VISIBLE);
            typeView.setTextColor(0xff676767);
            arrowView.setImageDrawable(itemView.getResources().getDrawable(R.drawable.icon_filter));
            arrowView.setRotation(0);
            Iterator iterator = NullSafeOps.safeListIterator(timeTypes);
            // The loop never breaks, so if several items share the value the last one's
            // description wins; with no match the label keeps its earlier text.
            while (iterator.hasNext()) {
                FilterEntity.TimeTypeItem item = (FilterEntity.TimeTypeItem) iterator.next();
                if (item != null && item.value == type) {
                    NullSafeOps.safeSetText(typeView, item.description);
                }
            }
            NullSafeOps.safeSetImageVisibility(arrowView, View.VISIBLE);
            // Opening the popup darkens the label and switches the arrow to the active icon turned
            // 180 degrees; handleSelection restores the idle look only when it is called with a
            // non-null item.
            typeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FilterTimePopup popup = new FilterTimePopup(itemView.getContext(), twoColumn);
                    popup.showAtAnchor(arrowView, selectedType, timeTypes, new Consumer() {
                        @Override
                        public void accept(Object item) {
                            handleSelection((FilterEntity.TimeTypeItem) item);
                        }

                        public void handleSelection(FilterEntity.TimeTypeItem item) {
                            if (item != null) {
                                typeView.setTextColor(0xff676767);
                                NullSafeOps.safeSetText(typeView, item.description);
                                arrowView.setImageDrawable(itemView.getResources().getDrawable(R.drawable.icon_filter));
                                arrowView.setRotation(0);
                                selectedType = item.value;
                                // Reads the field rather than the captured parameter, so it
                                // reaches whichever listener the latest bind stored.
                                if (FilterDateHolder.this.rangeListener != null)
                                    FilterDateHolder.this.rangeListener.c(item.value);
                            }
                        }
                    });
                    typeView.setTextColor(0xff000000);
                    arrowView.setImageDrawable(itemView.getResources().getDrawable(R.drawable.icon_filter_ing));
                    arrowView.setRotation(180f);
                }
            });
            View.OnClickListener showPicker = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker(startTemp);
                }
            };
            // Replaces the constructor's calendar-page handlers with the in-place picker on both
            // labels.
            if(startDateView!=null) startDateView.setOnClickListener(showPicker);
            if(endDateView!=null) endDateView.setOnClickListener(showPicker);
        } else {
            typeView.setVisibility(View.GONE);
            NullSafeOps.safeSetImageVisibility(arrowView, View.GONE);
        }
        if (startDateView != null) {
            // A start above zero is stored and shown. Otherwise the label shows DateOffsetUtil's
            // text for offset -6 while startTime keeps its earlier value, which is 0 on a fresh
            // holder; the end label below follows the same rule with offset 0.
            if (startTemp > 0) {
                startTime = startTemp;
                NullSafeOps.safeSetText(startDateView, DateUtil.longToString(startTemp, "yyyy/MM/dd"));
            } else {
                NullSafeOps.safeSetText(startDateView, DateOffsetUtil.formatDateOffset(-6, "yyyy/MM/dd"));
            }
        }

        if (endDateView != null) {
            final long endTemp = SafeCalls.parseLongSafely(end);
            if (endTemp > 0) {
                endTime = endTemp;
                NullSafeOps.safeSetText(endDateView, DateUtil.longToString(endTemp, "yyyy/MM/dd"));
            } else {
                NullSafeOps.safeSetText(endDateView, DateOffsetUtil.formatDateOffset(0, "yyyy/MM/dd"));
            }
        }

        // A preset tap copies its in_cabinet start and end dates into the labels and fields, then
        // passes them to the rangeListener given to this call when that is non-null.
        filterAdapter = new FilterContentAdapter(new FilterContentAdapter.FilterSelectListener() {
            @Override
            public void onItemSelected(FilterStringEntity entity) {
                if(startDateView !=null){
                    String text = DateUtil.longToString(entity.in_cabinet_start_date, "yyyy/MM/dd");
                    NullSafeOps.safeSetText(startDateView, text);
                }
                if(endDateView !=null){
                    String text = DateUtil.longToString(entity.in_cabinet_end_date, "yyyy/MM/dd");
                    NullSafeOps.safeSetText(endDateView, text);
                }
                startTime = entity.in_cabinet_start_date;
                endTime = entity.in_cabinet_end_date;
                ConsumerUtil.acceptIfNonNull(rangeListener, c -> c.b(entity.in_cabinet_start_date, entity.in_cabinet_end_date));
            }
        });
        // Both the elder layout and the fixed width follow twoColumn.
        filterAdapter.setElderMode(twoColumn);
        filterAdapter.setFixedWidth(twoColumn);
        filterAdapter.setTrackInfo(extras);
        recyclerView.setAdapter(filterAdapter);
        // The holder can be bound many times, and the count check keeps the spacing decoration
        // from being added again.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(twoColumn ? new GridSpacingDecoration() : new HorizontalSpacingDecoration());
        }
        recyclerView.setLayoutManager(gridLayoutManager);
        // Scene 4 is stamped on every preset sent to the listener; the adapter keeps its default
        // maximum, so all presets show and no more row appears.
        filterAdapter.setItems(display, 4);
    }

    /**
     * Each event parses both strings into the fields at once on the calling thread and posts the
     * label update to the UI thread. It then notifies rangeListener straight away, without waiting
     * for that update, and the posted task reads the fields only when it runs.
     */
    public EventDispatcher2.Listener bindListener() {
        return dateListener = new EventDispatcher2.Listener() {
            @Override
            public void onEvent(String start, String end) {
                startTime = SafeCalls.parseLongSafely(start);
                endTime = SafeCalls.parseLongSafely(end);
                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "FilterDateHolder#getSelectDateListener", new Runnable() {
                    @Override
                    public void run() {
                        if(startDateView!=null) NullSafeOps.safeSetText(startDateView, DateUtil.longToString(startTime, "yyyy/MM/dd"));
                        if(endDateView!=null) NullSafeOps.safeSetText(endDateView, DateUtil.longToString(endTime, "yyyy/MM/dd"));
                    }
                });
                // Skipped when no range listener has been set yet, like the other uses.
                if(rangeListener !=null) rangeListener.b(startTime, endTime);
            }
        };
    }
}
