/*
 * Shows a countdown to a deadline in a TextView. It formats the remaining milliseconds with a
 * SimpleDateFormat pattern and can swap the hour or day field for full counts. A main-thread
 * handler drives the ticks: startTimer posts message 0, handling it calls updateText, and
 * updateText reposts itself every intervalMillis until the deadline passes. At that point it shows
 * a zero value and runs the finish script once. Attributes set the format, deadline, padding and
 * finish script; view attach and detach, and the app moving between foreground and background,
 * start and stop the loop.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.view.yoga.YogaFlexLayout;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class TimerTextComponent extends TextNode implements AppTools.StateListener {
    static NodeDescription DESCRIPTION = new NodeDescription("timertext", 170);
    private String format;
    /**
     * Deadline in milliseconds, compared against TimeStamp.getRealLocalTimeV2() on every update.
     */
    private long deadlineMillis;
    /**
     * Tick period: 100 ms when the pattern contains "S" (milliseconds), otherwise 1000 ms.
     */
    private int intervalMillis;
    private PddHandler handler;
    private SimpleDateFormat dateFormat;
    /**
     * Ensures the finish script runs at most once for this component.
     */
    private boolean finishFired = false;

    private Parser.Node finishNode;
    /**
     * When true, hour or day fields show total counts instead of clock values.
     */
    private boolean padTimeUnits;

    public TimerTextComponent(LegoContext legoContext, Node styleNode) {
        super(legoContext, styleNode);
        // The callback holds the component weakly, so a queued tick does not keep it reachable,
        // and a tick for a collected component is dropped.
        handler = ThreadPool.getInstance().newMainHandler(ThreadBiz.Lego, new TimerTextHandler(this));
    }

    public static class TimerTextFactory implements ComponentFactory {
        @Override
        public BaseComponent create(LegoContext legoContext, Node nodeEntry) {
            return new TimerTextComponent(legoContext, nodeEntry);
        }
    }

    /**
     * Message 0 is the only tick message, and each tick schedules the next, so removing it ends
     * the loop.
     */
    private void stopTimer() {
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
    }

    /**
     * Posts an immediate tick only when none is queued, so repeated calls while a tick is pending
     * add nothing.
     */
    private void startTimer() {
        if (!handler.hasMessages(0)) {
            handler.sendEmptyMessage("PTimerTextComponent#start", 0);
        }
    }

    /**
     * The pattern formats a duration rather than a date, which is why the zone is GMT+0: 3,723,000
     * ms with "HH:mm:ss" prints "01:02:03".
     */
    private void setFormat(String format) {
        this.format = format;
        if (!TextUtils.isEmpty(format) && format.contains("S")) {
            intervalMillis = 100;
        } else {
            intervalMillis = 1000;
        }
        dateFormat = new SimpleDateFormat(format, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }

    /**
     * The deadline arrives as seconds and may be fractional, so "12.5" becomes 12,500 ms. An
     * unparsable value is logged and the previous deadline is kept, and the timer is started
     * either way.
     */
    private void setDeadline(String deadline) {
        try {
            deadlineMillis = (long) (UnboxGuard.unboxDouble(Double.valueOf(deadline)) * 1000.0);
        } catch (NumberFormatException nfe) {
            LegoLog.debug("PTimerTextComponent", "deadline:" + deadline + " is not valid");
        }
        startTimer();
    }

    private static class TimerTextHandler implements PddHandler.HandlerCallbackOverride {
        private WeakReference<TimerTextComponent> ref;

        TimerTextHandler(TimerTextComponent textComponent) {
            ref = new WeakReference<>(textComponent);
        }

        @Override
        public void handleMessage(Message msg) {
            TimerTextComponent textComponent = ref.get();
            if (textComponent != null) {
                textComponent.updateText();
            }
        }
    }

    /**
     * Runs on each tick and from applyAttribute when time remains.
     */
    private void updateText() {
        if (((TextView) mView).getParent() instanceof YogaFlexLayout) {
            ((YogaFlexLayout) ((TextView) mView).getParent()).onChildAttached(mView);
        }

        long currentTime = TimeStamp.getRealLocalTimeV2();
        long timeLeft = deadlineMillis - currentTime;
        // With no format set, nothing is shown and no next tick is scheduled, so the loop stays
        // stopped until it is started again.
        if (dateFormat == null) {
            return;
        }
        if (timeLeft > 0) {
            boolean isHourFormat = isHourFormat(format);
            // Only the exact pattern "hh" or "HH" with padding lands here, and it shows total
            // hours: 90,000,000 ms gives "25", which a clock pattern would show as "01".
            if (isHourFormat && padTimeUnits) {
                int hours = (int) (timeLeft / 3600000);
                String hoursStr = new DecimalFormat("00").format(hours);
                setDisplayText(hoursStr);
            } else if (!TextUtils.isEmpty(format)
                    && (format.startsWith("HH:") || format.startsWith("hh:"))
                    && padTimeUnits) {
                // Hours may exceed 24, so replace the formatted hour part with the full count
                String ms = dateFormat.format(timeLeft);
                // Example: "HH:mm:ss" at 90,061,000 ms formats as "01:01:01", and its first two
                // characters are replaced by "25", giving "25:01:01".
                setDisplayText(formatHours(timeLeft) + SafeOperations
                        .safeSubstring(ms, 2));
            } else if (isDayFormat(format)) {
                setDisplayText(formatDayTime(timeLeft));
            } else {
                setDisplayText(dateFormat.format(timeLeft));
            }
            // Reschedules the next tick; the loop ends only when stopTimer removes the message or
            // the deadline passes.
            if (intervalMillis > 0) {
                handler.sendEmptyMessageDelayed("PTimerTextComponent#start", 0, intervalMillis);
            }
        } else {
            // Expired: each branch shows the same layout as its running form, but with zero
            // values.
            if (isHourFormat(format) && padTimeUnits) {
                setDisplayText("00");
            } else {
                String ms = dateFormat.format(0);
                if (!TextUtils.isEmpty(format)
                        && (format.startsWith("HH:") || format.startsWith("hh:"))
                        && padTimeUnits) {
                    ms = "00" + SafeOperations.safeSubstring(ms, 2);
                } else if (isDayFormat(format)) {
                    ms = formatDayTime(0);
                }
                setDisplayText(ms);
            }
            if (!finishFired && finishNode != null) {
                try {
                    // The flag is set before evaluation, so a script that throws is not retried on
                    // later updates.
                    finishFired = true;
                    legoContext.getScriptEngine().evaluateNodeWithArg(finishNode, (Parser.Node) null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Patterns starting with d or D get a day count computed from the remaining time.
     */
    private boolean isDayFormat(String format) {
        return format.startsWith("d") || format.startsWith("D");
    }

    /**
     * Replaces the leading one- or two-letter day field with the computed day count. For example,
     * "dd HH:mm" at 90,061,000 ms formats as "02 01:01", and the first two characters become "01",
     * giving "01 01:01".
     */
    private String formatDayTime(long timeLeft) {
        String str = dateFormat.format(timeLeft);
        if (format.startsWith("dd") || format.startsWith("DD")) {
            return formatDays(timeLeft, true) + SafeOperations.safeSubstring(str, 2);
        } else if (format.startsWith("d") || format.startsWith("D")) {
            return formatDays(timeLeft, false) + SafeOperations.safeSubstring(str, 1);
        }
        return str;
    }

    /**
     * Whole days, truncated: 1 day becomes "01" with withLeadingZero and "1" without.
     */
    private String formatDays(long timeLeft, boolean withLeadingZero) {
        int days = (int) (timeLeft / 86400000);
        DecimalFormat df = new DecimalFormat("00");
        if (withLeadingZero) {
            return df.format(days);
        } else {
            return "" + days;
        }
    }

    /**
     * Whole hours, truncated, padded to at least two digits: 90,000,000 ms gives "25".
     */
    private String formatHours(long timeLeft) {
        int hours = (int) (timeLeft / 3600000);
        return new DecimalFormat("00").format(hours);
    }

    /**
     * Only the exact patterns "hh" and "HH" match; any other string, or null, gives false.
     */
    private boolean isHourFormat(String format) {
        return NullSafeOps.safeStringEquals("hh", format)
                || NullSafeOps.safeStringEquals("HH", format);
    }

    /**
     * Skips setText when the text is unchanged, so ticks that don't change the display cause no
     * view update.
     */
    private void setDisplayText(String text) {
        if (!TextUtils.equals(text, ((TextView) mView).getText())) {
            NullSafeOps.safeSetText(((TextView) mView),text);
        }
    }

    /**
     * Pauses ticking in the background and resumes it in the foreground; this listener is
     * registered only while the view is attached.
     */
    @Override
    public void onStateChanged(boolean isForeground) {
        if(!isForeground){
            stopTimer();
        }else {
            startTimer();
        }
    }

    /**
     * Applies the dirty timer attributes, then redraws at once instead of waiting for the next
     * tick. setDeadline's start only posts a message, so a format set later in the same call is
     * already in place when that tick runs.
     */
    @Override
    public void applyAttribute(StyleState styleState, IntSet dirtySet) {
        super.applyAttribute(styleState, dirtySet);
        int[] set = dirtySet.toArray();
        for (int styleId : set) {
            switch (styleId) {
                case 104:
                    setDeadline(styleState.deadline);
                    break;
                case 105:
                    setFormat(styleState.timeFormat);
                    break;
                case 106:
                    finishNode = styleState.timerFinishNode;
                    break;
                case 107:
                    padTimeUnits = styleState.padTimeUnits;
                    break;
                default:
                    break;
            }
        }
        long currentTime = TimeStamp.getRealLocalTimeV2();
        long timeLeft = deadlineMillis - currentTime;
        if (dateFormat == null) {
            return;
        }
        // When time remains, updateText draws and schedules the next tick. When the deadline has
        // passed, only the zero value is shown, and the finish script is left to updateText.
        if (timeLeft > 0) {
            updateText();
        } else {
            boolean isHourFormat = isHourFormat(format);
            if (isHourFormat && padTimeUnits) {
                setDisplayText("00");
            } else {
                String ms = dateFormat.format(0);
                if (!TextUtils.isEmpty(format)
                        && (format.startsWith("HH:") || format.startsWith("hh:"))
                        && padTimeUnits) {
                    ms = "00" + SafeOperations.safeSubstring(ms, 2);
                } else if (isDayFormat(format)) {
                    ms = formatDayTime(0);
                }
                setDisplayText(ms);
                if (((TextView) mView).getParent() instanceof YogaFlexLayout) {
                    ((YogaFlexLayout) ((TextView) mView).getParent()).onChildAttached(mView);
                }
            }
        }
    }

    /**
     * Ticking follows window attachment: attaching starts the loop and listens for app state, and
     * detaching stops the loop and unregisters.
     */
    protected TextView createTextView(final LegoContext legoContext, Node styleNode) {
        TextView textView = new TextView(legoContext.getContext());
        textView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                startTimer();
                Foundation.getInstance().getAppTools().addListener(TimerTextComponent.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                stopTimer();
                Foundation.getInstance().getAppTools().removeListener(TimerTextComponent.this);
            }
        });
        textView.setIncludeFontPadding(false);
        // setFallbackLineSpacing exists only from API 28 (P), so the call is guarded by the SDK
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            textView.setFallbackLineSpacing(false);
        }
        return textView;
    }

    @Override
    protected View createView(LegoContext legoContext, Node styleNode) {
        return createTextView(legoContext, styleNode);
    }

    @Override
    protected NodeDescription getNodeDescription() {
        return DESCRIPTION;
    }
}
