/*
 * Full-screen pager for reviewing batch-sign photos. initViews decodes the JSON "info_list" extra
 * into package items, turns each one into a SignRecord for PicturePagerAdapter, and opens the page
 * given by the "index" extra. The record list is built in the same order as the package list, so
 * one page position indexes both. beforeContentLoad and onPageSelected use that position to fetch
 * the matching pair and pass it to bindPictureDetail, which fills the texts under the photo.
 * initViews has to run before beforeContentLoad, which reads recordList and packageItems.
 */
package com.valdanor.station.send_home.batch_sign;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.drag.DragLayout;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.entity.RecordListResponse;
import com.valdanor.station.functional.DateTimeUtil;
import com.valdanor.station.send_home.SendHomeData;
import com.valdanor.station.station_package_common.PicturePagerAdapter;
import com.valdanor.station.rural.foundation.UiComponent.image.RuralScaleViewPager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BatchSignImageReviewActivity extends BaseStationActivity implements ViewPager.OnPageChangeListener {
    /**
     * Created fresh in initViews, so it is non-null after that call; with no extra, its result
     * list is empty.
     */
    RecordListResponse recordList;
    private RuralScaleViewPager viewPager;
    private PicturePagerAdapter picturePagerAdapter;
    private DragLayout dragLayout;
    private ConstraintLayout contentLayout;
    private TextView titleText;
    private ConstraintLayout titleBar;

    private TextView customerNameText;
    private TextView pickupAddressText;
    private TextView receiverNameText;
    private TextView waybillText;
    private TextView actionButton;
    private TextView timeText;
    private TextView tipsText;

    /**
     * Comes from the "is_upload" extra. When it is false, every record's time is forced to 0,
     * which hides the timestamp in bindPictureDetail.
     */
    private boolean isUpload;
    private RecordListResponse.SignRecord currentRecord;
    /**
     * Starting page. An out-of-range value from the intent leaves the pager on its first page and
     * skips the initial bind.
     */
    private int currentIndex;
    SendHomeData.PackageItem currentItem;
    private List<SendHomeData.PackageItem> packageItems;

    public BatchSignImageReviewActivity() {
        if (EfixPatchProxy.dispatch(this, 2713).intercepted) {
            return;
        }
        currentIndex = 0;
        currentItem = null;
        packageItems = null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.batch_sign_review_pic;
    }

    @Override
    public void initViews() {
        if (EfixPatchProxy.dispatch(this, 2717).intercepted) {
            return;
        }
        Intent intent = getIntent();
        if (intent != null) {
            isUpload = intent.getBooleanExtra("is_upload", false);
            currentIndex = intent.getIntExtra("index", 0);
            String packageItemDataStr = intent.getStringExtra("info_list");
            // An empty or missing extra leaves packageItems null, which gives zero pages.
            if (!TextUtils.isEmpty(packageItemDataStr)) {
                packageItems = JSONFormatUtils.fromJson2List(intent.getStringExtra("info_list"), SendHomeData.PackageItem.class);
            }
        }
        recordList = new RecordListResponse();
        List<RecordListResponse.SignRecord> resultList = new ArrayList<>();
        if (packageItems != null) {
            Iterator<SendHomeData.PackageItem> iterator = NullSafeOps.safeListIterator(packageItems);
            while (iterator.hasNext()) {
                SendHomeData.PackageItem item = iterator.next();
                // One record per item, in list order, so record i and packageItems element i
                // describe the same package.
                RecordListResponse.SignRecord signRecord = new RecordListResponse.SignRecord();
                signRecord.signer = item.signer;
                signRecord.tips = item.signFailReason;
                signRecord.pickupAddress = item.mobile;
                signRecord.setCustomerName(item.customerName);
                signRecord.setWaybillCode(item.waybillCode);
                signRecord.receiverName = item.address;
                signRecord.setImageUrl(item.savePath);
                // For example, an item with time 90000 keeps that value when uploading and gets 0
                // otherwise.
                signRecord.setTime(isUpload ? item.time : 0);
                resultList.add(signRecord);
            }
        }
        recordList.setResultList(resultList);
        titleBar = findViewById(R.id.title_bar_base);
        // ColorDrawable(0) is fully transparent.
        titleBar.setBackground(new ColorDrawable(0));
        View rightText = findViewById(R.id.right_text);
        ImageView rightImg = titleBar.findViewById(R.id.right_image);

        NullSafeOps.safeSetVisibility(rightText, View.GONE);
        rightImg.setImageDrawable(getDrawable(R.drawable.icon_back));
        titleText = titleBar.findViewById(R.id.title);
        viewPager = findViewById(R.id.sign_view_pager);
        dragLayout = findViewById(R.id.drag_layout);
        contentLayout = findViewById(R.id.dragContentLayout);

        findViewById(R.id.back_button).setOnClickListener(this::onBackClick);
        customerNameText = findViewById(R.id.tv_customer_name);
        pickupAddressText = findViewById(R.id.tv_pickup_address);
        receiverNameText = findViewById(R.id.tv_receiver_name);
        waybillText = findViewById(R.id.tv_waybill);
        actionButton = findViewById(R.id.btn_action);
        timeText = findViewById(R.id.tv_time);
        tipsText = findViewById(R.id.tv_tips);

        picturePagerAdapter = new PicturePagerAdapter(recordList, this, 0);
        viewPager.setAdapter(picturePagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // The page is moved only for a valid index: with 3 records, an index of 3 or -1 is
        // ignored.
        if (currentIndex >= 0 && currentIndex < NullSafeOps.safeListSize(resultList)) {
            viewPager.setCurrentItem(currentIndex);
        }
    }

    @Override
    public void beforeContentLoad() {
        if (EfixPatchProxy.dispatch(this, 2724).intercepted) {
            return;
        }
        super.beforeContentLoad();
        if (recordList == null) {
            return;
        }
        List<RecordListResponse.SignRecord> recordsList = recordList.getResultList();
        // Returns early when the index lies outside either list, leaving the detail views as laid
        // out.
        if (currentIndex < 0 || recordsList == null || currentIndex >= NullSafeOps.safeListSize(recordsList)) {
            return;
        }
        if (packageItems == null || currentIndex >= NullSafeOps.safeListSize(packageItems)) {
            return;
        }
        PLog.i("BatchSignImageReviewActivity", "error data");
        currentRecord = NullSafeOps.safeListGet(recordsList, currentIndex);
        currentItem = NullSafeOps.safeListGet(packageItems, currentIndex);
        bindPictureDetail(currentRecord, currentItem);
    }

    /**
     * Both arguments must be non-null. Texts come from the record, while the env and offline flags
     * come from the package item.
     */
    private void bindPictureDetail(RecordListResponse.SignRecord item, SendHomeData.PackageItem currentItem) {
        if (EfixPatchProxy.dispatchWithArgs(item, currentItem, this, 2727).intercepted) {
            return;
        }
        if (item == null || currentItem == null) {
            PLog.e("BatchSignImageReviewActivity", "bindPictureDetail error");
            return;
        }

        NullSafeOps.safeSetText(titleText, currentItem.env ? "环境照片" : "面单照片");
        titleText.setTextColor(Color.WHITE);

        actionButton.setOnClickListener(this::onActionClick);
        // The button appears only for items that are neither environment photos nor offline.
        actionButton.setVisibility(currentItem.env || currentItem.offline ? View.GONE : View.VISIBLE);

        if (!TextUtils.isEmpty(item.getCustomerName())) {
            NullSafeOps.safeSetText(customerNameText, item.getCustomerName());
            customerNameText.setVisibility(View.VISIBLE);
        } else {
            customerNameText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(item.pickupAddress)) {
            NullSafeOps.safeSetText(pickupAddressText, item.pickupAddress);
            pickupAddressText.setVisibility(View.VISIBLE);
        } else {
            pickupAddressText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(item.receiverName)) {
            NullSafeOps.safeSetText(receiverNameText, item.receiverName);
            receiverNameText.setVisibility(View.VISIBLE);
        } else {
            receiverNameText.setVisibility(View.GONE);
        }

        waybillText.setVisibility(currentItem.env ? View.GONE : View.VISIBLE);
        // The waybill text is set even when the view is hidden for environment photos.
        NullSafeOps.safeSetText(waybillText, "运单号：" + item.getWaybillCode());

        // Without a signer, the whole time line is hidden. A positive time is divided by 1000
        // before formatting and placed before the signer, so a stored 90000 is passed as 90. A
        // time of 0 shows only the signer.
        if (!TextUtils.isEmpty(item.signer)) {
            timeText.setVisibility(View.VISIBLE);
            if (item.getTime() > 0) {
                NullSafeOps.safeSetText(timeText, DateTimeUtil.formatTime(item.getTime() / 1000) + " " + item.signer);
            } else {
                NullSafeOps.safeSetText(timeText, item.signer);
            }
        } else {
            timeText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(item.tips)) {
            tipsText.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(tipsText, item.tips);
        } else {
            tipsText.setVisibility(View.GONE);
        }
    }

    private void onActionClick(View view) {
        if (EfixPatchProxy.dispatchWithArg(view, this, 2729).intercepted) {
            return;
        }
        if (ClickThrottle.isThrottled()) {
            return;
        }
        // currentItem stays null until the first successful bind, so taps before that do nothing.
        if (currentItem != null) {
            SendBatchSignUtils.showPackageIdentity(this, currentItem);
        }
    }

    private void onBackClick(View view) {
        if (EfixPatchProxy.dispatchWithArg(view, this, 2730).intercepted) {
            return;
        }
        onBackPressed();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (EfixPatchProxy.dispatchWithArg(position, this, 2726).intercepted) {
            return;
        }
        List<RecordListResponse.SignRecord> recordsList = recordList.getResultList();
        // Positions outside either list are ignored, which keeps the previous binding on screen.
        if (recordsList == null || NullSafeOps.safeListSize(recordsList) <= position) {
            return;
        }
        if (packageItems == null || NullSafeOps.safeListSize(packageItems) <= position || position < 0) {
            return;
        }
        currentRecord = NullSafeOps.safeListGet(recordsList, position);
        currentItem = NullSafeOps.safeListGet(packageItems, position);
        bindPictureDetail(currentRecord, currentItem);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (EfixPatchProxy.dispatchWithArg(savedInstanceState, this, 2715).intercepted) {
            return;
        }
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // Makes this activity's window full screen.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
