package com.valdanor.station.uikit.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.util.FastClickChecker;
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
 * The station's confirm dialog on a screen: it shows its title, message and buttons from the app's
 * layout, confirm runs the caller's action and closes it, cancel only closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    private FragmentActivity activity;
    private FragmentManager fm;
    private int confirmed;

    @Before
    public void setUp() {
        // the fast-click guard is process-wide; each test starts like a fresh launch
        ReflectionHelpers.setStaticField(FastClickChecker.class, "lastClickTime", -500L);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fm = activity.getSupportFragmentManager();
    }

    private NormalConfirmDialog show(boolean showCancel) {
        NormalConfirmDialog dialog = new NormalConfirmDialog();
        dialog.setDialogTexts("出库确认", "确认将包裹 A-12 出库吗？", "出库");
        dialog.setShowCancel(showCancel);
        dialog.setClickCallback(() -> confirmed++);
        dialog.show(fm, "confirm");
        fm.executePendingTransactions();
        // taps further apart than the fast-click guard allows
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return dialog;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void confirmRunsTheActionAndCloses() {
        NormalConfirmDialog dialog = show(true);
        View root = dialog.getView();

        assertTrue(dialog.getDialog().isShowing());
        assertEquals("出库确认", text(root, R.id.tv_dialog_title));
        assertEquals("确认将包裹 A-12 出库吗？", text(root, R.id.tv_dialog_content));
        assertEquals("出库", text(root, R.id.tv_dialog_confirm_button));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_dialog_cancel_button).getVisibility());

        root.findViewById(R.id.tv_dialog_confirm_button).performClick();
        fm.executePendingTransactions();

        assertEquals(1, confirmed);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void cancelClosesWithoutTheAction() {
        NormalConfirmDialog dialog = show(true);

        dialog.getView().findViewById(R.id.tv_dialog_cancel_button).performClick();
        fm.executePendingTransactions();

        assertEquals(0, confirmed);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void withoutCancelOnlyConfirmIsOffered() {
        NormalConfirmDialog dialog = show(false);

        assertEquals(View.GONE, dialog.getView().findViewById(R.id.tv_dialog_cancel_button).getVisibility());
    }

    @Test
    public void theBackKeyClosesIt() {
        NormalConfirmDialog dialog = show(true);

        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        fm.executePendingTransactions();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isAdded());
        assertEquals(0, confirmed);
    }

    @Test
    public void showingTheSameDialogTwiceKeepsOneOnScreen() {
        NormalConfirmDialog dialog = show(true);

        dialog.show(fm, "confirm");
        fm.executePendingTransactions();

        assertTrue(dialog.isAdded());
        assertEquals(1, fm.getFragments().size());
    }
}
