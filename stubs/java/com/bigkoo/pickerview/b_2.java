// Stand-in for Android-PickerView (com.contrarywind:Android-PickerView, not served here), under the
// shrunk names the app's callers use: b_2 is the time picker, one wheel (a NumberPicker here) for
// each shown field of year, month, day, hour, minute and second, the date kept inside the range it
// is given; b_2.a_2 is its builder. The wheels go into the view with id "timepicker" of the
// caller's layout, as in the library, or below that layout when it has none.
package com.bigkoo.pickerview;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

public class b_2 extends c_2 {

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    /** Added to a field's value for its wheel: months show from 1. */
    private static final int[] SHOWN_OFFSET = {0, 1, 0, 0, 0, 0};
    /** As in the library, the range holds the date: hours, minutes and seconds always run in full. */
    private static final int RANGED_FIELDS = 3;
    private static final int DEFAULT_START_YEAR = 1900;
    private static final int DEFAULT_END_YEAR = 2100;

    private final c_2.b_2 selectListener;
    private final boolean[] shownFields;
    private final boolean cyclic;
    private final NumberPicker[] wheels = new NumberPicker[FIELDS.length];
    private final int[] values = new int[FIELDS.length];
    private int[] startValues;
    private int[] endValues;

    private b_2(a_2 builder) {
        super(builder.context);
        this.selectListener = builder.selectListener;
        this.shownFields = builder.shownFields;
        this.cyclic = builder.cyclic;
        if (builder.rangeStart != null) {
            startValues = valuesOf(builder.rangeStart);
        }
        if (builder.rangeEnd != null) {
            endValues = valuesOf(builder.rangeEnd);
        }
        setValues(valuesOf(builder.date != null ? builder.date : Calendar.getInstance()));

        View custom = builder.layoutRes != 0
                ? LayoutInflater.from(context).inflate(builder.layoutRes, null, false) : null;
        rootView = custom;
        ViewGroup wheelBox = findWheelBox(custom);
        if (wheelBox == null) {
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            if (custom != null) {
                column.addView(custom);
            }
            wheelBox = new LinearLayout(context);
            column.addView(wheelBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            rootView = column;
        }
        if (builder.customListener != null && custom != null) {
            builder.customListener.a(custom);
        }
        for (int i = 0; i < FIELDS.length; i++) {
            final int index = i;
            NumberPicker wheel = new NumberPicker(context);
            if (builder.textSizeSp > 0 && Build.VERSION.SDK_INT >= 29) {
                wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, builder.textSizeSp,
                        context.getResources().getDisplayMetrics()));
            }
            wheel.setVisibility(shownFields[i] ? View.VISIBLE : View.GONE);
            wheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    int[] changed = values.clone();
                    changed[index] = newVal - SHOWN_OFFSET[index];
                    setValues(changed);
                    refreshWheels();
                }
            });
            wheels[i] = wheel;
            wheelBox.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        refreshWheels();
    }

    private ViewGroup findWheelBox(View custom) {
        if (custom == null) {
            return null;
        }
        int id = context.getResources().getIdentifier("timepicker", "id", context.getPackageName());
        View box = id != 0 ? custom.findViewById(id) : null;
        return box instanceof ViewGroup ? (ViewGroup) box : null;
    }

    /**
     * Hands the date on the wheels to the select listener.
     */
    public void d() {
        if (selectListener != null) {
            selectListener.a(selectedDate(), rootView);
        }
    }

    /**
     * Limits the wheels to [start, end] and puts them on current.
     */
    public void a(Calendar start, Calendar end, Calendar current) {
        startValues = start != null ? valuesOf(start) : null;
        endValues = end != null ? valuesOf(end) : null;
        setValues(valuesOf(current != null ? current : calendarOf(values)));
        refreshWheels();
    }

    Date selectedDate() {
        return calendarOf(values).getTime();
    }

    /**
     * Takes the given field values, each date field kept within the range for the fields above it.
     */
    private void setValues(int[] wanted) {
        boolean atStart = startValues != null;
        boolean atEnd = endValues != null;
        for (int i = 0; i < FIELDS.length; i++) {
            int min = atStart && i < RANGED_FIELDS ? startValues[i] : lowest(i);
            int max = atEnd && i < RANGED_FIELDS ? endValues[i] : highest(i);
            int value = Math.max(min, Math.min(max, wanted[i]));
            values[i] = value;
            atStart = atStart && value == startValues[i];
            atEnd = atEnd && value == endValues[i];
        }
    }

    private int lowest(int index) {
        if (index == 0) {
            return DEFAULT_START_YEAR;
        }
        return FIELDS[index] == Calendar.DAY_OF_MONTH ? 1 : 0;
    }

    private int highest(int index) {
        switch (FIELDS[index]) {
            case Calendar.YEAR:
                return DEFAULT_END_YEAR;
            case Calendar.MONTH:
                return 11;
            case Calendar.DAY_OF_MONTH:
                Calendar month = Calendar.getInstance();
                month.clear();
                month.set(values[0], values[1], 1);
                return month.getActualMaximum(Calendar.DAY_OF_MONTH);
            case Calendar.HOUR_OF_DAY:
                return 23;
            default:
                return 59;
        }
    }

    private void refreshWheels() {
        boolean atStart = startValues != null;
        boolean atEnd = endValues != null;
        for (int i = 0; i < FIELDS.length; i++) {
            int min = atStart && i < RANGED_FIELDS ? startValues[i] : lowest(i);
            int max = atEnd && i < RANGED_FIELDS ? endValues[i] : highest(i);
            NumberPicker wheel = wheels[i];
            wheel.setMinValue(0);
            wheel.setMaxValue(max + SHOWN_OFFSET[i]);
            wheel.setMinValue(min + SHOWN_OFFSET[i]);
            wheel.setValue(values[i] + SHOWN_OFFSET[i]);
            wheel.setWrapSelectorWheel(cyclic);
            atStart = atStart && values[i] == startValues[i];
            atEnd = atEnd && values[i] == endValues[i];
        }
    }

    private static int[] valuesOf(Calendar calendar) {
        int[] out = new int[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            out[i] = calendar.get(FIELDS[i]);
        }
        return out;
    }

    private static Calendar calendarOf(int[] values) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(values[0], values[1], values[2], values[3], values[4], values[5]);
        return calendar;
    }

    /**
     * Builds the time picker.
     */
    public static class a_2 {
        private final Context context;
        private final c_2.b_2 selectListener;
        private boolean[] shownFields = {true, true, true, false, false, false};
        private Calendar date;
        private Calendar rangeStart;
        private Calendar rangeEnd;
        private int layoutRes;
        private com.bigkoo.pickerview.b.a_2 customListener;
        private int textSizeSp;
        private float lineSpacing;
        private boolean cyclic;
        private boolean dialog;

        public a_2(Context context, c_2.b_2 selectListener) {
            this.context = context;
            this.selectListener = selectListener;
        }

        /**
         * Line spacing of the wheels' items; the stand-in's wheels keep their own spacing.
         */
        public a_2 i(float lineSpacing) {
            this.lineSpacing = lineSpacing;
            return this;
        }

        /**
         * Text size of the wheels, in sp.
         */
        public a_2 e(int textSizeSp) {
            this.textSizeSp = textSizeSp;
            return this;
        }

        /**
         * Whether the wheels wrap around.
         */
        public a_2 k(boolean cyclic) {
            this.cyclic = cyclic;
            return this;
        }

        /**
         * Whether the picker shows as a dialog; the stand-in always shows it in its parent view.
         */
        public a_2 j(boolean dialog) {
            this.dialog = dialog;
            return this;
        }

        /**
         * Which of year, month, day, hour, minute and second get a wheel.
         */
        public a_2 d(boolean[] shownFields) {
            this.shownFields = shownFields;
            return this;
        }

        /**
         * The date the wheels start on.
         */
        public a_2 f(Calendar date) {
            this.date = date;
            return this;
        }

        /**
         * The first and last dates that can be picked.
         */
        public a_2 h(Calendar start, Calendar end) {
            this.rangeStart = start;
            this.rangeEnd = end;
            return this;
        }

        /**
         * The picker's layout, and the listener that binds it.
         */
        public a_2 g(int layoutRes, com.bigkoo.pickerview.b.a_2 customListener) {
            this.layoutRes = layoutRes;
            this.customListener = customListener;
            return this;
        }

        public com.bigkoo.pickerview.b_2 b() {
            // inside b_2, the bare name b_2 is c_2's listener interface
            return new com.bigkoo.pickerview.b_2(this);
        }
    }
}
