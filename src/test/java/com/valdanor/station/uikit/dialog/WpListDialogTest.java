package com.valdanor.station.uikit.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.entity.WpEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The list dialog (express company picker): it lists the companies with the current one ticked; a
 * tap picks one and closes it, and changing an existing choice on an editable list first asks
 * through the station's confirm dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class WpListDialogTest {

    private FragmentManager fm;
    private final List<WpEntity> picked = new ArrayList<>();

    @Before
    public void setUp() {
        // the click throttle is process-wide; each test starts like a fresh launch
        ReflectionHelpers.setStaticField(ClickThrottle.class, "lastActionTime", 0L);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fm = activity.getSupportFragmentManager();
    }

    private WpListDialog show(String selectedCode, boolean editable) {
        WpListDialog dialog = new WpListDialog();
        dialog.setData(new ArrayList<>(Arrays.asList(
                new WpEntity("中通快递", "ZTO", false),
                new WpEntity("圆通速递", "YTO", false),
                new WpEntity("韵达快递", "YUNDA", false))), selectedCode, editable);
        dialog.setOnWpSelectListener(picked::add);
        dialog.show(fm, "wp");
        settle();
        return dialog;
    }

    /** A person's taps are seconds apart: the process-wide click throttle is cleared first. */
    private void tap(View view) {
        ReflectionHelpers.setStaticField(ClickThrottle.class, "lastActionTime", 0L);
        view.performClick();
        settle();
    }

    private void settle() {
        fm.executePendingTransactions();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static View row(WpListDialog dialog, int position) {
        RecyclerView list = dialog.getView().findViewById(R.id.wp_recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private StandardNormalDialog confirmDialog() {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof StandardNormalDialog) {
                return (StandardNormalDialog) f;
            }
        }
        return null;
    }

    @Test
    public void listsTheCompaniesAndATapPicksOneAndCloses() {
        WpListDialog dialog = show("YTO", false);

        View second = row(dialog, 1);
        assertEquals("圆通速递", ((TextView) second.findViewById(R.id.wp_name)).getText().toString());
        assertTrue(second.findViewById(R.id.wp_check_icon).isSelected());
        assertFalse(row(dialog, 0).findViewById(R.id.wp_check_icon).isSelected());

        tap(row(dialog, 2));

        assertEquals(1, picked.size());
        assertEquals("YUNDA", picked.get(0).wpCode);
        assertFalse(dialog.isAdded());
        assertNull(confirmDialog());
    }

    @Test
    public void changingAChoiceOnAnEditableListAsksFirst() {
        WpListDialog dialog = show("ZTO", true);

        tap(row(dialog, 1));
        StandardNormalDialog ask = confirmDialog();
        assertTrue(picked.isEmpty());
        assertEquals("确认修改为圆通速递吗？",
                ((TextView) ask.getView().findViewById(R.id.tv_title)).getText().toString());

        // cancel keeps the old choice and the list
        tap(ask.getView().findViewById(R.id.tv_normal_cancel));
        assertTrue(picked.isEmpty());
        assertTrue(dialog.isAdded());
        assertNull(confirmDialog());

        // asking again and confirming picks it and closes both
        tap(row(dialog, 1));
        tap(confirmDialog().getView().findViewById(R.id.tv_normal_confirm));
        assertEquals(1, picked.size());
        assertEquals("YTO", picked.get(0).wpCode);
        assertFalse(dialog.isAdded());
        assertNull(confirmDialog());

        // tapping the current choice needs no question
        WpListDialog again = show("ZTO", true);
        tap(row(again, 0));
        assertNull(confirmDialog());
        assertEquals("ZTO", picked.get(1).wpCode);
    }
}
