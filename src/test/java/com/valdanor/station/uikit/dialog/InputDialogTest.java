package com.valdanor.station.uikit.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * The station's input dialog: it opens with the given text and a live count, confirm hands the
 * typed text to the caller, cancel closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {

    private FragmentManager fm;
    private String confirmedText;
    private int cancels;

    @Before
    public void setUp() {
        // the click throttle is process-wide; each test starts like a fresh launch
        ReflectionHelpers.setStaticField(ClickThrottle.class, "lastActionTime", 0L);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fm = activity.getSupportFragmentManager();
    }

    private InputDialog show() {
        InputDialog dialog = new InputDialog()
                .setTitle("备注")
                .setInitialText("放门口")
                .setMaxLength(20)
                .setListener(new InputDialog.InputListener() {
                    @Override
                    public void onCancel(View view) {
                        cancels++;
                    }

                    @Override
                    public void onConfirm(View view, String input, InputDialog d) {
                        confirmedText = input;
                    }
                });
        dialog.show(fm, "input");
        fm.executePendingTransactions();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return dialog;
    }

    @Test
    public void confirmGivesTheTypedTextAndTheCountFollowsTyping() {
        InputDialog dialog = show();
        View root = dialog.getView();
        EditText input = root.findViewById(R.id.et_input);

        assertEquals("放门口", input.getText().toString());
        assertEquals("3", ((TextView) root.findViewById(R.id.tv_input_count)).getText().toString());
        assertEquals("20", ((TextView) root.findViewById(R.id.tv_max_input_count)).getText().toString());

        input.setText("放驿站货架 B-3");
        assertEquals("9", ((TextView) root.findViewById(R.id.tv_input_count)).getText().toString());

        root.findViewById(R.id.tv_btn_confirm).performClick();
        assertEquals("放驿站货架 B-3", confirmedText);
    }

    @Test
    public void cancelClosesIt() {
        InputDialog dialog = show();

        dialog.getView().findViewById(R.id.tv_btn_cancel).performClick();
        fm.executePendingTransactions();

        assertEquals(1, cancels);
        assertFalse(dialog.isAdded());
    }

    /** A remark kept from before that is over the limit shows its count in red as the dialog opens. */
    @Test
    public void prefilledTextOverTheLimitShowsItsCountInRed() {
        InputDialog dialog = new InputDialog()
                .setTitle("添加备注")
                .setInitialText("放驿站货架 B-3，电话联系不上时放门口")
                .setMaxLength(10);
        dialog.show(fm, "input");
        fm.executePendingTransactions();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        TextView count = dialog.getView().findViewById(R.id.tv_input_count);
        assertEquals("20", count.getText().toString());
        assertEquals(Color.parseColor("#E53B43"), count.getCurrentTextColor());
    }
}
