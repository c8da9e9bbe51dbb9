/*
 * Three-option selector (all, home delivery, post delivery) where at most one option is marked
 * selected at a time and the choice is reported as a PickupState. Clicks route through selectState
 * with notification on, while callers can call selectState with notification off to sync the UI
 * silently. The all option is treated as optional, since every use of it is null-checked, whereas
 * the other two are used directly. setText appends task counts from TabTaskCount to the option
 * labels.
 */
package com.valdanor.station.send.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.send.entity.TabTaskCount;

public class PickUpStateSelectView extends LinearLayout {
    private TextView homeDeliveryView, postDeliveryView, allView;

    /**
     * May be unset; selectState skips notification while it is null.
     */
    private PickupStateListener listener;

    public PickUpStateSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public PickUpStateSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews(){
        LayoutInflater.from(getContext()).inflate(R.layout.pickup_state_select_view, this, true);
        allView = findViewById(R.id.all_view);
        homeDeliveryView = findViewById(R.id.home_delivery);
        postDeliveryView = findViewById(R.id.post_delivery);
        if(allView != null){
            // All starts selected, matching state 0.
            allView.setSelected(true);
        }

        postDeliveryView.setOnClickListener(this::onPostDeliveryClicked);
        homeDeliveryView.setOnClickListener(this::onHomeDeliveryClicked);
        if (allView != null) {
            allView.setOnClickListener(this::onAllClicked);
        }
    }

    private void notifyPostDelivery(PickupStateListener listener){
        // Post delivery reports type 2 with label POST_DELIVERY, home delivery type 1 with
        // HOME_DELIVERY, and all type 0 with an empty label.
        listener.onStateSelected(new PickupState(2,"POST_DELIVERY"));
    }

    private void notifyHomeDelivery(PickupStateListener listener){
        listener.onStateSelected(new PickupState(1,"HOME_DELIVERY"));
    }

    private void notifyAllSelected(PickupStateListener listener){
        listener.onStateSelected(new PickupState(0,""));
    }

    private void onAllClicked(View view){
        selectState(0, true);
    }

    private void onHomeDeliveryClicked(View view){
        selectState(1, true);
    }

    private void onPostDeliveryClicked(View view){
        selectState(2, true);
    }

    /**
     * Clears every option first so only the requested one stays selected; a state other than 0, 1
     * or 2 leaves nothing selected and notifies nobody. For example, selectState(1, false) marks
     * home delivery without calling the listener.
     */
    public void selectState(int state, boolean isTriggerNotify){
        postDeliveryView.setSelected(false);
        homeDeliveryView.setSelected(false);
        if(allView != null){
            allView.setSelected(false);
        }
        switch (state){
            case 2:
                postDeliveryView.setSelected(true);
                if (isTriggerNotify){
                    ConsumerUtil.acceptIfNonNull(listener, this::notifyPostDelivery);
                }
                break;
            case 1:
                homeDeliveryView.setSelected(true);
                if (isTriggerNotify){
                    ConsumerUtil.acceptIfNonNull(listener, this::notifyHomeDelivery);
                }
                break;
            case 0:
                // When the layout lacks the all view, state 0 leaves nothing visibly selected but
                // still notifies.
                if(allView != null){
                    allView.setSelected(true);
                }
                if (isTriggerNotify){
                    ConsumerUtil.acceptIfNonNull(listener, this::notifyAllSelected);
                }
                break;
        }
    }

    public void setOnPickupStateSelectListener(PickupStateListener listener){
        this.listener = listener;
    }

    public interface PickupStateListener {
        void onStateSelected(PickupState state);
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the enclosing view.
     */
    public class PickupState{
        public int type;
        public String label;

        public PickupState(int type, String label){
            this.type = type;
            this.label = label;
        }
    }

    /**
     * Each label shows its count in parentheses only when the count string is non-empty, e.g. a
     * homeTaskNum of "5" yields the home label followed by "(5)". An empty count restores the bare
     * label, clearing a stale count. tabTaskCount itself must not be null.
     */
    public void setText(TabTaskCount tabTaskCount) {
        if (!TextUtils.isEmpty(tabTaskCount.homeTaskNum)) {
            NullSafeOps.safeSetText(homeDeliveryView, "上门取件(" + tabTaskCount.homeTaskNum + ")");
        } else {
            NullSafeOps.safeSetText(homeDeliveryView, "上门取件");
        }
        if (allView != null) {
            if (!TextUtils.isEmpty(tabTaskCount.totalTaskNum)) {
                NullSafeOps.safeSetText(allView, "全部(" + tabTaskCount.totalTaskNum + ")");
            } else {
                NullSafeOps.safeSetText(allView, "全部");
            }
        }
        if (!TextUtils.isEmpty(tabTaskCount.postTaskNum)) {
            NullSafeOps.safeSetText(postDeliveryView, "服务点退(" + tabTaskCount.postTaskNum + ")");
        } else {
            NullSafeOps.safeSetText(postDeliveryView, "服务点退");
        }
    }
}
