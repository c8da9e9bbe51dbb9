/*
 * Shows the package items held by the batch-sign store as one of two lists, chosen by the boolean
 * "is_env" intent extra: environment photos in a three-column grid, or scanned waybills in a
 * vertical list. beforeContentLoad reads the extra, sets the title and empty-state text, filters
 * the store's sign list through filterPackages, then hands the result to the adapter for that mode
 * and hides the other RecyclerView. The empty view is first set from the filtered size and is then
 * toggled by the adapter's empty-state callback. initViews must run before beforeContentLoad,
 * because the latter uses every view that initViews looks up.
 */
package com.valdanor.station.send_home.batch_sign;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.send_home.SendHomeData;
import com.valdanor.station.uikit.BottomOffsetDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BatchImagesActivity extends BaseStationActivity {

    private RecyclerView imagesRecyclerView;
    private RecyclerView envRecyclerView;
    private LinearLayout backButton;
    private TextView titleText;

    private ViewGroup emptyView;
    private TextView emptyText;
    /**
     * True in environment-photo mode. It is set only in readIntentExtras and stays false when the
     * intent or the extra is absent.
     */
    private boolean isEnv;

    private BatchImagesAdapter imagesAdapter;
    private BatchEnvAdapter envAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.batch_images_layout;
    }

    @Override
    public boolean isFloatingEnabled() {
        return false;
    }

    @Override
    public void initViews() {
        // When the patch proxy reports the call as intercepted, the body is skipped; every other
        // method here follows the same pattern.
        if (EfixPatchProxy.dispatch(this, 2671).intercepted) {
            return;
        }
        imagesRecyclerView = findViewById(R.id.images_rv);
        envRecyclerView = findViewById(R.id.env_rv);
        backButton = findViewById(R.id.back_button);
        titleText = findViewById(R.id.title);
        emptyView = findViewById(R.id.empty_view);
        emptyText = findViewById(R.id.empty_text);
    }

    @Override
    public void beforeContentLoad() {
        if (EfixPatchProxy.dispatch(this, 2676).intercepted) {
            return;
        }
        // Must run first, because isEnv decides the titles, the filter in filterPackages and which
        // adapter is built.
        readIntentExtras();
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this::onBackClick);
        titleText.setVisibility(View.VISIBLE);
        NullSafeOps.safeSetText(titleText, isEnv ? "已拍环境" : "已扫面单");
        NullSafeOps.safeSetText(emptyText, isEnv ? "暂无环境照片" : "暂无面单照片");
        List<SendHomeData.PackageItem> list = filterPackages();
        // Initial empty state, taken from the filtered size; an empty result shows the empty view.
        if (NullSafeOps.safeListSize(list) > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        if (isEnv) {
            envAdapter = new BatchEnvAdapter();
            envRecyclerView.setVisibility(View.VISIBLE);
            envRecyclerView.setAdapter(envAdapter);
            envRecyclerView.addItemDecoration(new SpaceItemDecoration());
            // Three photos per row in environment mode.
            envRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
            // The listener lets the adapter show or hide the shared empty view when its contents
            // change after this first bind.
            envAdapter.setItems(list, new BatchEnvAdapter.EmptyStateListener() {
                @Override
                public void onEmptyStateChanged(boolean isEmpty) {
                    if (isEmpty) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            });
            envAdapter.notifyDataSetChanged();
            imagesRecyclerView.setVisibility(View.GONE);
        } else {
            imagesRecyclerView.setVisibility(View.VISIBLE);
            imagesAdapter = new BatchImagesAdapter();
            imagesRecyclerView.setAdapter(imagesAdapter);
            imagesRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

            // Gives each waybill row an 8 dp bottom offset, converted to pixels.
            imagesRecyclerView.addItemDecoration(new BottomOffsetDecoration(ScreenUtil.dip2px(8f)));

            envRecyclerView.setVisibility(View.GONE);
            imagesAdapter.setItems(list, new BatchImagesAdapter.ImagesEmptyStateListener() {
                @Override
                public void onImagesEmptyStateChanged(boolean isEmpty) {
                    if (isEmpty) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            });
            imagesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        if (EfixPatchProxy.dispatch(this, 2683).intercepted) {
            return;
        }
        super.onStart();
    }

    private void readIntentExtras() {
        if (EfixPatchProxy.dispatch(this, 2674).intercepted) {
            return;
        }
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // Defaults to false, so a missing extra opens the waybill view.
        isEnv = intent.getBooleanExtra("is_env", false);
    }

    private List<SendHomeData.PackageItem> filterPackages() {
        PatchResult patchResult = EfixPatchProxy.dispatch(this, 2686);
        if (patchResult.intercepted) {
            return (List<SendHomeData.PackageItem>) patchResult.result;
        }
        List<SendHomeData.PackageItem> filteredItems = new ArrayList<>();
        Iterator<SendHomeData.PackageItem> iterator = NullSafeOps.safeListIterator(BatchSignStore.getInstance().getSignList());
        while (iterator.hasNext()) {
            SendHomeData.PackageItem item = iterator.next();
            // Null entries are skipped, and an item is kept only when its env flag equals the
            // current mode.
            if (item == null) {
                continue;
            }
            if (item.env == isEnv) {
                filteredItems.add(item);
            }
        }

        // Waybill mode reverses the store order, and environment mode keeps it. For example, a
        // sign list of A (scan), B (env), C (scan) becomes C, A.
        if (!isEnv) {
            Collections.reverse(filteredItems);
        }
        return filteredItems;
    }

    private void onBackClick(View view) {
        if (EfixPatchProxy.dispatchWithArg(view, this, 2689).intercepted) {
            return;
        }
        // Repeated taps inside the throttle window are ignored, so back is not triggered twice.
        if (!ClickThrottle.isThrottled()) {
            onBackPressed();
        }
    }

}
