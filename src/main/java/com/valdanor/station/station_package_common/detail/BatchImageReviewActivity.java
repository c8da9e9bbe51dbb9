/*
 * Full-screen pager that shows the images of a RecordListResponse passed in the intent extras
 * under "pic_response". It has a page counter, a rotate button and a panel with the current
 * record's name, waybill, status, size and time. initViews reads the extras and creates the
 * adapter, and beforeContentLoad then uses both to wire the rotate button and fill the panel, so
 * initViews must run first. The page-change callback and the rotate click handler share
 * currentPosition and rotation, which together decide which page is turned and by how much.
 */
package com.valdanor.station.station_package_common.detail;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.drag.DragLayout;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.entity.RecordListResponse;
import com.valdanor.station.functional.DateTimeUtil;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.station_package_common.PicturePagerAdapter;
import com.valdanor.station.rural.foundation.UiComponent.image.RuralScaleViewPager;

import java.util.List;

public class BatchImageReviewActivity extends BaseStationActivity implements ViewPager.OnPageChangeListener {

    private RuralScaleViewPager viewPager;
    private PicturePagerAdapter adapter;

    private DragLayout dragLayout;
    private View rotateButton;

    // 显示图片总数的控件
    private TextView totalCountView;
    // 显示当前索引的控件
    private TextView pageIndexView;

    // 显示服务单号码
    private TextView waybillView;
    private TextView nameView;

    /**
     * Rotation in degrees for the current page only, always one of 0, 90, 180 or 270.
     */
    private int rotation = 0;
    /**
     * Index of the selected page. It is changed only in onPageSelected, and its starting value of
     * 0 matches the pager opening on the first page.
     */
    private int currentPosition;
    private ConstraintLayout contentLayout;

    private TextView sizeView;
    // 显示状态的控件，
    private TextView statusView;

    private TextView timeView;

    // 所有资源信息
    RecordListResponse picResponse;

    @Override
    public int getLayoutId() {
        return  R.layout.batch_review_pic;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏显示
        Window window = getWindow();
        if (window != null) {
            // Hides the status bar so the image can use the whole screen.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void initViews() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            picResponse = (RecordListResponse) bundle.getSerializable("pic_response");
        }

        viewPager = findViewById(R.id.vp_pic);
        dragLayout =  findViewById(R.id.dl_drag_layout);
        rotateButton =  findViewById(R.id.rotate_btn);
        totalCountView =  findViewById(R.id.tv_total);
        pageIndexView =  findViewById(R.id.tv_select);
        View returnView =  findViewById(R.id.btn_back);
        contentLayout = findViewById(R.id.contentLayout);
        returnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 结束掉，
                BatchImageReviewActivity.this.onBackPressed();

            }
        });
        adapter = new PicturePagerAdapter(picResponse, BatchImageReviewActivity.this, ScreenUtil.dip2px(190.0F));
        viewPager.setAdapter(adapter);
        // Registering this activity keeps currentPosition, the counter and the info panel in step
        // with the visible page.
        viewPager.setOnPageChangeListener(this);
        if (pageIndexView != null) {
            // Starts at "1" because the pager opens on index 0, and onPageSelected later shows
            // position + 1.
            SafeCalls.setText(pageIndexView,"1");
        }
        statusView = (TextView) findViewById(R.id.tv_status);
        waybillView = findViewById(R.id.tv_sign_code);
        nameView = (TextView) findViewById(R.id.tv_name);
        sizeView = (TextView) findViewById(R.id.tv_size);
        timeView = (TextView) findViewById(R.id.tv_time);
    }

    @Override
    public void beforeContentLoad() {
        super.beforeContentLoad();

        // Without data, the rotate button gets no listener and the panel stays blank.
        if (picResponse == null) {
            return;
        }
        List<RecordListResponse.SignRecord> resultList = picResponse.getResultList();
        // 判断集合
        if (resultList == null) {
            return; // 不做显示
        }
        // 点击旋转图片
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackClick("7336915", BatchImageReviewActivity.this.getPageParams(),null,true);

                // Rotates only when currentPosition is inside the record list, so a tap never asks
                // the adapter for a record past the end.
                if (SafeCalls.size(resultList) > currentPosition) {
                    // 进行角度的处理
                    rotation += 90;
                    if (rotation >= 360) {
                        rotation = 0;
                    }
                    // 设置相应的旋转角度
                    adapter.refreshDragBitmap(currentPosition, rotation);
                }
            }
        });

        // The total is the list size, and the first record is bound because the pager starts on
        // index 0.
        SafeCalls.setText(totalCountView,SafeCalls.size(resultList) + "");
        bindPicInfo(SafeCalls.get(resultList,0));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
        if (pageIndexView != null) {
            SafeCalls.setText(pageIndexView,(position + 1) + "");
        }
        // A newly selected page starts unrotated, so the next tap turns it to 90 rather than
        // continuing from the previous page's angle.
        rotation = 0;
        // 翻页了，还原成初始状态
        adapter.refreshDragBitmap(position - 1, 0);
        // 恢复成正常的角度
        adapter.refreshDragBitmap(position + 1, 0);

        if (picResponse == null) {
            return;
        }
        List<RecordListResponse.SignRecord> resultList = picResponse.getResultList();
        if (resultList == null) {
            return;
        }
        // 刷新绘制的内容
        if (SafeCalls.size(resultList) > position) {
          RecordListResponse.SignRecord dataBean = (RecordListResponse.SignRecord)SafeCalls.get(resultList,position);
          bindPicInfo(dataBean);
        }
    }

    /**
     * Copies the record's fields into the five text views. A null record leaves whatever was shown
     * before.
     */
    private void bindPicInfo(RecordListResponse.SignRecord data) {
        if (data == null) {
            return;
        }
        SafeCalls.setText(nameView,data.getCustomerName());
        SafeCalls.setText(waybillView,data.getWaybillCode());
        SafeCalls.setText(statusView,data.getStatusDesc());
        SafeCalls.setText(sizeView,data.size);
        // A time of 0 or less shows as empty text instead of a formatted date.
        SafeCalls.setText(timeView, data.getTime() > 0 ? DateTimeUtil.formatDateTime(data.getTime()) : "");
    }
}
