/*
 * Wires two horizontal RecyclerViews in the host activity into a playback time picker: a snapping
 * list of recent days and a ruler of five-minute slots. Each list tracks its own scroll offset in
 * pixels; when the ruler settles its offset is turned into a time of day, and when the day list
 * settles the centred day is taken, each merged into selectedDate. Playback is opened through the
 * host only if a finger lifted from either list since the last dispatch, so code-driven scrolls
 * alone do not restart it. fixRecyclerWidths and setDateAndTime hand their work to
 * ThreadPool.postTaskWithView tied to each list.
 */
package com.valdanor.station.personal.monitor.timeselector;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.functional.DateTimeUtil;
import com.valdanor.station.personal.monitor.MonitorPlayerView;
import com.valdanor.station.personal.monitor.entity.PlaySession;
import com.valdanor.station.personal.monitor.presenter.player.PlayType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeSelectComponent {

    private MonitorPlayerView playbackHost;
    private RecyclerView dateRecyclerView;
    private RecyclerView timeRecyclerView;

    /**
     * Sum of all horizontal scroll deltas since setup, so it equals the pixel distance each list
     * is scrolled from its start; the scrollTo methods rely on it to compute a relative scrollBy.
     */
    private int timeScrollX = 0;
    private int dateScrollX = 0;
    /**
     * Estimated pixel width of the whole 24-hour ruler, used until the first scroll measures a
     * real slot; it maps offsets to seconds and back.
     */
    private int timeTotalWidth = ScreenUtil.dip2px(7 * 24 * 120.0f);
    /**
     * The same list instance is given to the date adapter, so positions here match adapter
     * positions in scrollToDate.
     */
    private final List<Date> dates = DateAdapter.getRecentDates();
    private TextView timeLabel;
    private BaseStationActivity activity;
    /**
     * Pixel step between consecutive days, replaced by the measured width of a real item on the
     * first scroll.
     */
    private int dateItemWidth = ScreenUtil.dip2px(84); // ui的Item宽度
    /**
     * Set by a lifted finger on the matching list and cleared together in dispatchPlayback.
     */
    private boolean dateTouched;
    private boolean timeTouched;
    private final int secondsPerDay = 24 * 60 * 60;
    /**
     * Current day and time of the selection; each list change overwrites only its own part.
     */
    private Date selectedDate = new Date(TimeStamp.getRealLocalTimeV2());
    private LinearSnapHelper snapHelper;

    /**
     * The activity must also implement MonitorPlayerView, otherwise the cast throws
     * ClassCastException.
     */
    public TimeSelectComponent(BaseStationActivity activity) {
        this.activity = activity;
        this.playbackHost = (MonitorPlayerView) activity;
        setupDateList(activity);
        setupTimeList(activity);
        timeLabel = activity.findViewById(R.id.time_label);
    }

    private void setupDateList(BaseStationActivity activity) {
        dateRecyclerView = activity.findViewById(R.id.rv_date);
        snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(dateRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        dateRecyclerView.setLayoutManager(layoutManager);
        int dateDecorateWidth = ScreenUtil.dip2px(84);
        // Gives the first and last day enough edge padding to snap to the centre.
        dateRecyclerView.addItemDecoration(new DateSpacingDecoration(activity, dateDecorateWidth));
        DateAdapter dateAdapter = new DateAdapter();
        dateAdapter.setDates(dates);
        dateRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean dateSizeMeasured = false;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                dateScrollX += dx;
                measureDateItem(recyclerView);
            }

            // The per-day step used by scrollToDate is taken from the first child with a non-zero
            // width, after which measuring stops.
            private void measureDateItem(@NonNull RecyclerView recyclerView) {
                if (!dateSizeMeasured) {
                    if (recyclerView.getChildAt(0) != null) {
                        int realLen = recyclerView.getChildAt(0).getWidth();
                        if (realLen != 0) {
                            PLog.i("SPlay.TimeSelectComponent", "update date rule realLen: " + realLen + ", oriLen: " + dateItemWidth);
                            dateItemWidth = realLen;
                            dateSizeMeasured = true;
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only a settled list selects a day, so intermediate flings do not open playback.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    try {
                        // LinearSnapHelper reports the child nearest the list's centre; its day
                        // replaces the date part of selectedDate while the time part is kept.
                        View centerView = snapHelper.findSnapView(layoutManager);
                        if (centerView != null) {
                            DateAdapter.DateViewHolder holder = (DateAdapter.DateViewHolder) dateRecyclerView.getChildViewHolder(centerView);
                            if (holder != null && holder.getTextView() != null) {
                                holder.select();
                                selectedDate = DateUtils2.mergeDateTime(holder.getDate(), selectedDate);
                                dispatchPlayback();
                            }
                        }
                    } catch (Exception ex) {
                        // Failures here, such as a holder of another type, are only logged.
                        PLog.e("SPlay.TimeSelectComponent", Log.getStackTraceString(ex));
                    }

                    PLog.i("SPlay.TimeSelectComponent", "date rule change, update: " + selectedDate);
                }
            }
        });
        dateRecyclerView.setAdapter(dateAdapter);

        dateRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dateTouched = true;
                    PLog.i("SPlay.TimeSelectComponent", "mRvDate onTouch event ACTION_UP");
                }
                // Returning false leaves the event to the RecyclerView, so scrolling and flinging
                // still work.
                return false;
            }

        });
    }

    private void setupTimeList(BaseStationActivity activity) {
        timeRecyclerView = activity.findViewById(R.id.rv_time);
        TimeAdapter timeAdapter = new TimeAdapter();
        timeRecyclerView.setAdapter(timeAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        timeRecyclerView.setLayoutManager(layoutManager);

        RecyclerView.ItemDecoration spacingDecoration1;
        int timeDecorateWidth = ScreenUtil.dip2px(70);
        spacingDecoration1 = new DateSpacingDecoration(activity, timeDecorateWidth);
        timeRecyclerView.addItemDecoration(spacingDecoration1);
        timeRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean timeSizeMeasured = false;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Keeps the running offset current even for scrolls started by scrollBy, which
                // also report through onScrolled.
                timeScrollX += dx;
                measureTimeItem(recyclerView);
                if (timeLabel != null) {
                    SimpleDateFormat style = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    NullSafeOps.safeSetText(timeLabel, style.format(currentTimeFromScroll()));
                }
            }

            private Date currentTimeFromScroll() {
                // Example: with slots 100 px wide the ruler spans 28800 px; an offset of 14400
                // gives 0.5 of 86400 = 43200 s, shown as 12:00:00.
                int seconds = Math.round(timeScrollX * 1.0f / timeTotalWidth * secondsPerDay);
                // Clamped into one day so the ruler's end, or an overshoot, maps to 23:59:59 and
                // never rolls over to the next date.
                if (seconds >= secondsPerDay) {
                    seconds = secondsPerDay - 1;
                }
                if (seconds < 0) {
                    seconds = 0;
                }
                int hour = seconds / 3600;
                seconds = seconds - hour * 3600;
                int minute = seconds / 60;
                seconds -= minute * 60;
                // Only the time fields are set; the date part is today's and is discarded by
                // mergeDateTime.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, seconds);
                return calendar.getTime();
            }

            private void measureTimeItem(@NonNull RecyclerView recyclerView) {
                if (!timeSizeMeasured) {
                    if (recyclerView.getChildAt(0) != null) {
                        // One slot is five minutes, so 24 * 12 = 288 slot widths cover a day; the
                        // extra 24:00 slot lies beyond the end.
                        int realLen = recyclerView.getChildAt(0).getWidth() * 24 * 12;
                        if (realLen != 0) {
                            PLog.i("SPlay.TimeSelectComponent", "update rule realLen: " + realLen + ", oriLen: " + timeTotalWidth);
                            timeTotalWidth = realLen;
                            timeSizeMeasured = true;
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The ruler supplies only the time of day; the day already chosen in
                    // selectedDate is kept.
                    selectedDate = DateUtils2.mergeDateTime(selectedDate, currentTimeFromScroll());
                    dispatchPlayback();
                    PLog.i("SPlay.TimeSelectComponent", "time rule change, update: " + selectedDate);
                }
            }
        });

        timeRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    timeTouched = true;
                    PLog.i("SPlay.TimeSelectComponent", "mRvTime onTouch event ACTION_UP");
                }
                return false;
            }

        });

        List<Date> dates = TimeAdapter.getFiveMinuteSlots();
        timeAdapter.setDates(dates);
    }

    private void dispatchPlayback() {
        // Consumes the touch flags: if neither list was touched since the last call, the selection
        // was changed by code and playback is not restarted.
        if (dateTouched || timeTouched) {
            dateTouched = false;
            timeTouched = false;
        } else {
            PLog.w("SPlay.TimeSelectComponent", "setPlayInfo but not touch, return");
            return;
        }
        SimpleDateFormat style = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String dateStr = style.format(selectedDate);
        // The selection is sent both as text and as the Date itself.
        playbackHost.openPlayback(new PlaySession(dateStr, "", PlayType.PLAY_BACK, selectedDate), false, false, "timeSelected");
    }

    private void scrollToDate(Date targetDate) {
        // Falls back to the last position, today, when the target day is not in the list.
        int tarDatePos = NullSafeOps.safeListSize(dates) - 1;
        for (int i = 0; i < NullSafeOps.safeListSize(dates); ++i) {
            if (DateTimeUtil.isSameDay(NullSafeOps.safeListGet(dates, i), targetDate)) {
                tarDatePos = i;
                break;
            }
        }
        int tarX = dateItemWidth * tarDatePos;
        PLog.i("SPlay.TimeSelectComponent", "scrollToDate, targetDate: " + targetDate + ", tarDatePos: " + tarDatePos + ", scrollX: " + tarX);
        // scrollBy is relative, so the tracked offset is subtracted; e.g. at 168 px with 84 px
        // items, reaching position 5 (420 px) needs dx 252.
        int dx = -dateScrollX + tarX;
        dateRecyclerView.scrollBy(dx, 0);
        // Highlights the day now nearest the centre without changing selectedDate or opening
        // playback.
        try {
            View centerView = snapHelper.findSnapView(dateRecyclerView.getLayoutManager());
            if (centerView != null) {
                DateAdapter.DateViewHolder holder = (DateAdapter.DateViewHolder) dateRecyclerView.getChildViewHolder(centerView);
                if (holder != null && holder.getTextView() != null) {
                    holder.select();
                }
            }
        } catch (Exception ex) {
            PLog.e("SPlay.TimeSelectComponent", Log.getStackTraceString(ex));
        }
    }

    private void scrollToTime(Date targetDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(targetDate);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);
        int timeInSeconds = hour * (60 * 60) + minute * 60 + seconds;

        // Example: 06:00:00 is 21600 s, a quarter of a day, so with a 28800 px ruler the target
        // offset is 7200 px.
        int tarX = Math.round(timeInSeconds * 1.0f / secondsPerDay * timeTotalWidth);
        PLog.i("SPlay.TimeSelectComponent", "scrollToTime, hour: " + hour + ", minute: " + minute + ", scrollX: " + tarX);
        int dx = -timeScrollX + tarX;
        timeRecyclerView.scrollBy(dx, 0);
    }

    /**
     * Reads each list's width after it has been laid out and pins its layout width to that pixel
     * value; a zero width leaves the params as they are.
     */
    public void fixRecyclerWidths() {
        ThreadPool.getInstance().postTaskWithView(dateRecyclerView, ThreadBiz.Tool, "", new Runnable() {
            @Override
            public void run() {
                int rvDateLen = dateRecyclerView.getWidth();
                PLog.i("SPlay.TimeSelectComponent", "fixedRvLength rvDateLen: " + rvDateLen);
                if (rvDateLen > 0) {
                    // The parent must be a ConstraintLayout for this cast.
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) dateRecyclerView.getLayoutParams();
                    params.width = rvDateLen;
                    dateRecyclerView.setLayoutParams(params);
                }
            }
        });
        ThreadPool.getInstance().postTaskWithView(timeRecyclerView, ThreadBiz.Tool, "", new Runnable() {
            @Override
            public void run() {
                int mRvTimeLen = timeRecyclerView.getWidth();
                PLog.i("SPlay.TimeSelectComponent", "fixedRvLength mRvTimeLen: " + mRvTimeLen);
                if (mRvTimeLen > 0) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) timeRecyclerView.getLayoutParams();
                    params.width = mRvTimeLen;
                    timeRecyclerView.setLayoutParams(params);
                }
            }
        });
    }

    public void setDateAndTime(Date date) {
        // Stored at once; both scrolls are posted to run with their lists rather than here.
        selectedDate = date;
        PLog.i("SPlay.TimeSelectComponent", "setDateAndTime: " + date);
        ThreadPool.getInstance().postTaskWithView(dateRecyclerView, ThreadBiz.Tool, "", new Runnable() {
            @Override
            public void run() {
                scrollToDate(date);
            }
        });
        ThreadPool.getInstance().postTaskWithView(timeRecyclerView, ThreadBiz.Tool, "", new Runnable() {
            @Override
            public void run() {
                scrollToTime(date);
            }
        });
    }

}
