/*
 * Quantity stepper: a minus and a plus image button around a value shown in a TextView, with an
 * EditText for typed input that starts hidden. Clicks go through onClick and setNumber, and typed
 * text goes through commitInput on focus loss or IME Done; both end in applyNumber. applyNumber
 * clamps the value to the bounds, swaps button icons at each bound, rewrites the texts and calls
 * the listener. currentNumber, minNumber and maxNumber are the shared state, and the listener's
 * isChangeAllowed gates clicks and the input cursor. The input's touch handler calls the listener
 * directly, so setOnChangedListener must run before the input can be touched.
 */
package com.valdanor.pinduoduo.ui.widget.gnl;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.station.R;

public class GoodsNumberLayout extends LinearLayout implements View.OnClickListener {

    private ImageView minusView;
    private ImageView plusView;
    private TextView numberView;
    private EditText inputView;
    private Space leftSpace;
    private Space rightSpace;


    /**
     * -1 marks that nothing has been applied yet, so a first value other than -1 counts as a
     * change in updateCurrentNumber.
     */
    private long currentNumber = -1;
    private long minNumber;
    private long maxNumber;
    /**
     * -1 means the display density has not been read yet; dpToPx fills it on first use and reuses
     * it after that.
     */
    private float density = -1;
    private Context context;
    private int minusIconResId;

    private int minusDisabledIconResId;
    private int plusIconResId;
    private int plusDisabledIconResId;
    /**
     * Button backgrounds: normal while the button can still change the value, selected once the
     * value sits on that button's bound. bgResId backs the number text and the input instead.
     */
    private int normalBgResId;
    private int selectedBgResId;
    private int bgResId;

    private NumberChangeListener listener;


    /**
     * Minimum width for both the number text and the input; 0 or less leaves their widths alone.
     */
    private int minWidth;
    private int leftSpaceWidth;
    private int rightSpaceWidth;

    /**
     * onExceedMax and onBelowMin get true when the out-of-range value came through commitInput or
     * setNumberWithFocus with hasFocus true, and false for clicks and setNumber. When
     * isChangeAllowed returns false, clicks are dropped and a touch on the input does not show the
     * cursor.
     */
    public interface NumberChangeListener {
        void onNumberChanged(long number);

        void onExceedMax(boolean isInput);

        void onBelowMin(boolean isInput);

        boolean isChangeAllowed();
    }

    public GoodsNumberLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0, 0);
    }

    public GoodsNumberLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr, 0);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Inflating with this view as root attaches the layout's children to it and returns this
        // view itself, so the cast holds and the lookups below search these children.
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.app_base_view_goods_number, this);
        this.context = context;

        minusView = (ImageView) view.findViewById(R.id.iv_m);
        plusView = (ImageView) view.findViewById(R.id.iv_p);
        numberView = (TextView) view.findViewById(R.id.tv_number);
        inputView = (EditText) view.findViewById(R.id.et_number);

        leftSpace = (Space) view.findViewById(R.id.space_left);
        rightSpace = (Space) view.findViewById(R.id.space_right);


        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.goods_number);
        if (a != null) {
            // Indices are positions within R.styleable.goods_number.
            minWidth = a.getDimensionPixelSize(5, dpToPx(47.0f));
            leftSpaceWidth = a.getDimensionPixelSize(6, dpToPx(2.0f));
            rightSpaceWidth = a.getDimensionPixelSize(7, dpToPx(2.0f));

            // Bounds come from the attributes as ints and default to the range 0 to 1.
            minNumber = a.getInt(4, 0);
            maxNumber = a.getInt(3, 1);

            bgResId = a.getResourceId(2, R.drawable.bg_goods_number);

            minusIconResId = a.getResourceId(8, R.drawable.goods_number_m);
            minusDisabledIconResId = a.getResourceId(9, R.drawable.goods_number_m_b);
            plusIconResId = a.getResourceId(10, R.drawable.goods_number_p);
            plusDisabledIconResId = a.getResourceId(11, R.drawable.goods_number_p_b);

            normalBgResId = a.getResourceId(0, R.drawable.bg_goods_number);
            selectedBgResId = a.getResourceId(1, R.drawable.bg_goods_number_b);

            a.recycle();
        }

        minusView.setBackgroundResource(normalBgResId);
        plusView.setBackgroundResource(normalBgResId);

        inputView.setBackgroundResource(bgResId);
        numberView.setBackgroundResource(bgResId);

        inputView.setVisibility(GONE);

        minusView.setOnClickListener(this);
        plusView.setOnClickListener(this);
        // Leaving the input commits whatever was typed, so text is applied even without pressing
        // Done.
        inputView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    commitInput();
                }
            }
        });
        inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    commitInput();
                }
                // Returning false leaves the action unconsumed, so the editor's own handling for
                // Done still runs.
                return false;
            }
        });
        inputView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Shows the cursor only when changes are allowed; returning false below lets the
                // touch reach the EditText for focus and cursor placement.
                if (listener.isChangeAllowed()) {
                    inputView.setCursorVisible(true);
                }
                return false;
            }
        });

        if (minWidth > 0) {
            numberView.setMinWidth(minWidth);
            numberView.setMinimumWidth(minWidth);
            inputView.setMinWidth(minWidth);
            inputView.setMinimumWidth(minWidth);
        }
    }


    /**
     * Stores the number and reports whether it differed, so applying 3 twice notifies
     * onNumberChanged only once.
     */
    private boolean updateCurrentNumber(long number) {
        boolean result = currentNumber != number;
        if (result) {
            currentNumber = number;
        }
        return result;
    }

    private int dpToPx(float dp) {
        float scale;
        if (density == -1) {
            scale = getContext().getApplicationContext().getResources().getDisplayMetrics().density;
            density = scale;
        } else {
            scale = density;
        }
        // Rounds to the nearest pixel: 2dp at density 2.75 gives 5.5 + 0.5 = 6.
        return (int) ((dp * scale) + 0.5f);
    }

    /**
     * With no listener every click is allowed; with one, its isChangeAllowed decides.
     */
    private boolean isListenerReady() {
        if (listener == null || listener.isChangeAllowed()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean setNumber(long number, boolean callChange) {
        return applyNumber(minNumber, maxNumber, number, callChange, false);
    }

    public boolean setNumberWithFocus(long number, boolean callChange, boolean hasFocus) {
        return applyNumber(minNumber, maxNumber, number, callChange, hasFocus);
    }

    /**
     * Bounds are checked before they are stored, so the number is judged against the bounds passed
     * in. With min 1 and max 5, a typed 9 calls onExceedMax(true), then the inner call applies 5
     * and notifies onNumberChanged(5) if the value changed and callChange is set.
     */
    public boolean applyNumber(long minNumber, long maxNumber, long number, boolean callChange, boolean isFocusChange) {

        // A commit from the focused input (Done keeps focus) hides the cursor again; the touch
        // listener shows it on the next touch.
        if (isFocusChange && inputView.isFocused())
            inputView.setCursorVisible(false);

        // An out-of-range value is reported, then the nearest bound is applied with the given
        // bounds. That path rewrites both texts, and false is returned even though a value was set.
        if (number < minNumber) {
            if (null != listener) listener.onBelowMin(isFocusChange);
            applyNumber(minNumber, maxNumber, minNumber, callChange, false);
            return false;
        }
        if (number > maxNumber) {
            if (null != listener) listener.onExceedMax(isFocusChange);
            applyNumber(minNumber, maxNumber, maxNumber, callChange, false);
            return false;
        }

        // setMinNumber and setMaxNumber re-enable a button when its bound widens; the checks below
        // disable it again if the value sits on the new bound.
        setMinNumber(minNumber);
        setMaxNumber(maxNumber);

        boolean result = updateCurrentNumber(number);
        // At a bound, that button shows its disabled icon and selected background; otherwise it
        // gets a fresh tinted icon that changes color while pressed.
        if (number == this.minNumber) {
            minusView.setImageResource(minusDisabledIconResId);
            minusView.setBackgroundResource(selectedBgResId);
        } else {
            minusView.setImageDrawable(TintDrawables.createTintedDrawable(context, minusIconResId, R.color.choice_icon_unpressed_color, R.color.choice_icon_pressed_color));
            minusView.setBackgroundResource(normalBgResId);
        }

        if (number == this.maxNumber) {
            plusView.setImageResource(plusDisabledIconResId);
            plusView.setBackgroundResource(selectedBgResId);
        } else {
            plusView.setImageDrawable(TintDrawables.createTintedDrawable(context, plusIconResId, R.color.choice_icon_unpressed_color, R.color.choice_icon_pressed_color));
            plusView.setBackgroundResource(normalBgResId);
        }

        // Input-driven values leave the typed text as it is: typing 007 with max 10 applies 7, the
        // input keeps 007, and the copy at the end of this method puts 007 in the number text too.
        if (!isFocusChange) {
            NullSafeOps.safeSetText(numberView, String.valueOf(number));
            inputView.setText(String.valueOf(number));
        }
        // Notifies only when asked to, when a listener exists and when the value actually changed.
        if (listener != null && callChange && result) {
            listener.onNumberChanged(number);
        }

        // Runs on every in-range path, so the number text always mirrors the input text.
        NullSafeOps.safeSetText(numberView, inputView.getText());
        return true;
    }

    public boolean commitInput() {
        // Passes 0 as the parser's fallback, then applies the result as input-driven with
        // notifications on.
        long currentVal = NumberUtils2.parseLong(inputView.getText().toString(), 0);
        return setNumberWithFocus(currentVal, true, true);
    }

    public long getCurrentNumber() {
        return currentNumber;
    }

    public long getMaxNumber() {
        return maxNumber;
    }

    public long getMinNumber() {
        return minNumber;
    }

    @Override
    public void onClick(View v) {
        if (!isListenerReady()) {
            return;
        }
        int vId = v.getId();
        if (vId == R.id.iv_m) {
            // Steps by one without checking bounds; applyNumber clamps, so minus at the minimum
            // calls onBelowMin(false) and keeps the value.
            setNumber(currentNumber - 1, true);
        } else if (vId == R.id.iv_p) {
            setNumber(currentNumber + 1, true);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // A Space whose measured width differs from its configured width gets that width in its
        // layout params and a new layout request; once a later pass measures the right width, no
        // more requests follow.
        if (leftSpace.getMeasuredWidth() != leftSpaceWidth){
            ViewGroup.LayoutParams layoutParams = leftSpace.getLayoutParams();
            layoutParams.width = leftSpaceWidth;
            leftSpace.requestLayout();
        }
        if (rightSpace.getMeasuredWidth() != rightSpaceWidth){
            ViewGroup.LayoutParams layoutParams = rightSpace.getLayoutParams();
            layoutParams.width = rightSpaceWidth;
            rightSpace.requestLayout();
        }
    }

    public void setMaxNumber(long maxNumber) {
        // Only raising the maximum restores the plain, untinted plus icon and normal background;
        // the next applyNumber may replace them.
        if (this.maxNumber < maxNumber) {
            plusView.setImageResource(plusIconResId);
            plusView.setBackgroundResource(normalBgResId);
        }
        this.maxNumber = maxNumber;

    }

    public void setMinNumber(long minNumber) {
        // Mirror of setMaxNumber: only lowering the minimum restores the plain minus icon and
        // normal background.
        if (this.minNumber > minNumber) {
            minusView.setImageResource(minusIconResId);
            minusView.setBackgroundResource(normalBgResId);
        }
        this.minNumber = minNumber;

    }

    public void setOnChangedListener(NumberChangeListener listener) {
        this.listener = listener;
    }
}
