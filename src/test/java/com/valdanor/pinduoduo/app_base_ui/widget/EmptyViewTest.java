package com.valdanor.pinduoduo.app_base_ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.station.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The empty-list view a screen shows when there is nothing to list: its hint text and picture.
 */
@RunWith(RobolectricTestRunner.class)
public class EmptyViewTest {

    @Test
    public void showsTheHintAndItsPicture() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EmptyDataErrorView empty = new EmptyDataErrorView(activity, null);
        activity.setContentView(empty);
        TextView hint = empty.findViewById(R.id.base_error_view_hint_label);

        empty.setHint("暂无待出库包裹");
        assertEquals("暂无待出库包裹", hint.getText().toString());
        assertNull(hint.getCompoundDrawables()[1]);

        empty.setHintDrawableResource(0);
        assertNull("no picture for resource 0", hint.getCompoundDrawables()[1]);

        empty.setHintDrawableResource(R.drawable.common_img_loading);
        assertNotNull("the picture sits above the text", hint.getCompoundDrawables()[1]);
    }

    @Test
    public void theBlockedNetworkViewShowsItsHintAndPicture() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NetworkBlockErrorView blocked = new NetworkBlockErrorView(activity, null);
        activity.setContentView(blocked);

        blocked.setHint("网络被拦截");
        blocked.setHintDrawableResource(R.drawable.common_img_loading);
        assertEquals("网络被拦截", ((TextView) blocked.findViewById(R.id.tv_hint_text)).getText().toString());
        assertNotNull(((ImageView) blocked.findViewById(R.id.iv_hint)).getDrawable());
        assertEquals(View.GONE, blocked.findViewById(R.id.tv_hint_icon).getVisibility());
    }
}
