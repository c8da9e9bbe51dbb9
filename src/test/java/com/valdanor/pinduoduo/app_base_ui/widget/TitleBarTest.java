package com.valdanor.pinduoduo.app_base_ui.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The title bar the screens put on top: what the XML turns on shows, each icon tells the screen
 * which one was tapped, and the title keeps the middle of the screen clear of the wider side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class TitleBarTest {

    private Activity activity;
    private PddTitleBar bar;
    private final List<String> taps = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.titleBarTitleEnabled, "true")
                .addAttribute(R.attr.titleBarShareEnabled, "true")
                .addAttribute(R.attr.titleBarTitle, "包裹详情")
                .build();
        bar = new PddTitleBar(activity, attrs);
        activity.setContentView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ShadowLooper.idleMainLooper();
    }

    private View view(int id) {
        return bar.findViewById(id);
    }

    @Test
    public void showsWhatTheLayoutTurnsOnAndReportsEachTap() {
        assertEquals("包裹详情", ((TextView) view(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.ll_title_container).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.left_icon).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.share_icon).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.bottom_divider_line).getVisibility());

        // taps before a listener is set go nowhere
        view(R.id.left_icon).performClick();

        bar.setOnTitleBarListener(new PddTitleBar.TitleBarListener() {
            @Override
            public void onLeftIconClick(View v) {
                taps.add("back");
            }

            @Override
            public void onShareClick(View v) {
                taps.add("share");
            }

            @Override
            public void onRightIconClick(View v) {
                taps.add("right");
            }

            @Override
            public void onTitleClick(View v) {
                taps.add("title");
            }
        });
        view(R.id.left_icon).performClick();
        view(R.id.share_icon).performClick();
        view(R.id.right_icon).performClick();
        view(R.id.ll_title_area).performClick();

        assertEquals("[back, share, right, title]", taps.toString());

        bar.setTitle("出库");
        bar.setDividerVisibility(false);
        assertEquals("出库", ((TextView) view(R.id.tv_title)).getText().toString());
        assertEquals("出库", view(R.id.ll_title_area).getContentDescription());
        assertEquals(View.GONE, view(R.id.bottom_divider_line).getVisibility());
    }

    @Test
    public void theTitleLeavesTwiceTheWiderSideFree() {
        int screen = ScreenUtil.getDisplayWidthV2(activity);
        int gap = ScreenUtil.dip2px(18);
        int icon = ScreenUtil.dip2px(48);

        // back icon on the left, share and right icons on the right: both sides together are the
        // wider block
        assertEquals(screen - (icon + 2 * icon + gap) * 2, titleWidth());

        // share hidden: one icon on each side
        bar.setShareVisibility(false);
        ShadowLooper.idleMainLooper();
        assertEquals(screen - (icon + icon + gap) * 2, titleWidth());
    }

    @Test
    public void theCommonTitleBarReportsTheLeftArrowTap() {
        CommonTitleBar common = new CommonTitleBar(activity, null) {
        };
        common.setOnTitleBarListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onLeftClick(View view) {
                taps.add("back");
            }

            @Override
            public void onRightClick(View view) {
                taps.add("right");
            }
        });
        View arrow = new View(activity);
        arrow.setId(R.id.base_common_title_bar_left_arrow);
        common.onClick(arrow);
        assertEquals("[back]", taps.toString());
    }

    private int titleWidth() {
        bar.measure(View.MeasureSpec.makeMeasureSpec(ScreenUtil.getDisplayWidthV2(activity), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, bar.getMeasuredWidth(), bar.getMeasuredHeight());
        ShadowLooper.idleMainLooper();
        return view(R.id.ll_title_container).getLayoutParams().width;
    }
}
