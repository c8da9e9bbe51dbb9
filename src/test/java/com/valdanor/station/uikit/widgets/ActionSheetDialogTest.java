package com.valdanor.station.uikit.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.station.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The station's list dialog (action sheet): it lists the options, picking one hands it to the
 * caller and closes the sheet, cancel just closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionSheetDialogTest {

    @Test
    public void pickingAnOptionReportsItAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> picked = new ArrayList<>();
        ActionSheetDialog sheet = new ActionSheetDialog(activity)
                .addItem("拍照", 1, false, (text, data) -> picked.add(data))
                .addItem("从相册选择", 2, false, (text, data) -> picked.add(data));
        sheet.show();
        ShadowLooper.idleMainLooper();
        assertTrue(sheet.isShowing());

        ViewGroup items = sheet.findViewById(R.id.action_items_container);
        // two rows with a split line between them
        assertEquals(3, items.getChildCount());
        TextView album = (TextView) items.getChildAt(2);
        assertEquals("从相册选择", album.getText().toString());

        album.performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        assertEquals(1, picked.size());
        assertEquals(2, picked.get(0));
        assertFalse(sheet.isShowing());
    }

    @Test
    public void cancelClosesWithoutAPick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> picked = new ArrayList<>();
        ActionSheetDialog sheet = new ActionSheetDialog(activity).addItem("删除", 1, false, (t, d) -> picked.add(d));
        sheet.show();
        ShadowLooper.idleMainLooper();

        sheet.findViewById(R.id.cancel).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        assertTrue(picked.isEmpty());
        assertFalse(sheet.isShowing());
    }
}
