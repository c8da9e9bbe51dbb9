package com.valdanor.station.biztools.commodity.ui.widget;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.station.functional.EventTracker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The personal page's pendant, shown once the excite dialog has been shown today: it counts down
 * (one tick a second from the page's timer) to the end of the day of the last show, when the
 * dialog may show again. A tap reports the pendant's click.
 */
public class PendantView extends FrameLayout {

    private final TextView countDownText;
    private Map<String, String> pageContext = new HashMap<>();
    private String pageElSn = "";
    private long lastExciteDialogShowTime;
    private MutableLiveData<Integer> countDownLiveData;
    private final Observer<Integer> countDownObserver = tick -> updateCountDown();

    public PendantView(Context context) {
        this(context, null);
    }

    public PendantView(Context context, AttributeSet attrs) {
        super(context, attrs);
        countDownText = new TextView(context);
        countDownText.setGravity(Gravity.CENTER);
        addView(countDownText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(v -> {
            if (!TextUtils.isEmpty(pageElSn)) {
                EventTracker.track(pageElSn, pageContext, null, true);
            }
        });
    }

    public void setPageElSn(String pageElSn) {
        this.pageElSn = pageElSn;
    }

    public void setPageContext(Map<String, String> pageContext) {
        this.pageContext = pageContext == null ? new HashMap<>() : pageContext;
    }

    public void setLastExciteDialogShowTime(long lastExciteDialogShowTime) {
        this.lastExciteDialogShowTime = lastExciteDialogShowTime;
        updateCountDown();
    }

    /** Observes the page's ticks until removeCountDownObserver; a new source replaces the old one. */
    public void setCountDownLiveData(MutableLiveData<Integer> countDownLiveData) {
        removeCountDownObserver();
        this.countDownLiveData = countDownLiveData;
        if (countDownLiveData != null) {
            countDownLiveData.observeForever(countDownObserver);
        }
    }

    public void removeCountDownObserver() {
        if (countDownLiveData != null) {
            countDownLiveData.removeObserver(countDownObserver);
            countDownLiveData = null;
        }
    }

    private void updateCountDown() {
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.setTimeInMillis(lastExciteDialogShowTime);
        endOfDay.set(Calendar.HOUR_OF_DAY, 0);
        endOfDay.set(Calendar.MINUTE, 0);
        endOfDay.set(Calendar.SECOND, 0);
        endOfDay.set(Calendar.MILLISECOND, 0);
        endOfDay.add(Calendar.DAY_OF_MONTH, 1);
        long left = Math.max(0L, endOfDay.getTimeInMillis() - TimeStamp.getRealLocalTimeV2()) / 1000L;
        countDownText.setText(String.format(Locale.US, "%02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60));
    }
}
