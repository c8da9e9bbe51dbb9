/*
 * The "Mine" page: a list with a personal info header and a commodity feed. A separate personal
 * container is synced with the header's visibility on every scroll. The page also has a reminder
 * banner and a pendant. Loading callbacks show the banner when it has not been shown today and the
 * pendant once it has, so at most one of them is visible. A repeating CountDownTimer posts to
 * countDownLiveData every second while running, which the pendant observes. It runs from onStart
 * or unhide until onStop or hide.
 */
package com.valdanor.station.rural.home.personal;

import android.arch.lifecycle.MutableLiveData;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvetor.android.common.prefs.StationPrefs;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.app_base_ui.widget.nest_recycler.ParentProductListView;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.station.R;
import com.valdanor.station.base.fragment.PDDStationFragment;
import com.valdanor.station.biztools.commodity.GoodsInfoDelegateAdapter;
import com.valdanor.station.biztools.commodity.util.GoodsUtil;
import com.valdanor.station.biztools.commodity.ui.LoadStateListener;
import com.valdanor.station.biztools.commodity.ui.dialog.ExciteDialog;
import com.valdanor.station.biztools.commodity.ui.widget.ExciteRemindView;
import com.valdanor.station.biztools.commodity.ui.widget.PendantView;
import com.valdanor.station.biztools.personal.ContactBDDialogHelper;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.uikit.util.AbUtils;

import java.util.Arrays;
import java.util.List;

/**
 * “我的”页面
 */
public class RuralPersonalFragment extends PDDStationFragment implements LoadStateListener, ExciteDialog.ExciteListener {

    private static final String TAG = "RuralPersonalFragment";
    /**
     * Returned as this page's sn and passed by the adapter to the commodity view holders it
     * creates.
     */
    private static final String codePageSn = "127117";
    private ExciteRemindView exciteRemindView;
    private PendantView pendantView;
    /**
     * Null while stopped; startCountDown creates it lazily and stopCountDown clears it.
     */
    private CountDownTimer countDownTimer;

    /**
     * Receives the constant value 1 on every tick, so observers react to each post rather than to
     * a changing value; LiveData may merge posts that arrive before the main thread runs.
     */
    public MutableLiveData<Integer> countDownLiveData = new MutableLiveData<>();

    ParentProductListView productListView;
    View personalContainer;
    RuralPersonalAdapter personalAdapter;

    @Override
    public String getDefaultPageSn() {
        return codePageSn;
    }

    @Override
    public void onLoadingChanged(boolean show) {
        // The banner needs !isExciteShownToday while the pendant below needs isExciteShownToday,
        // so the two are never shown together, and show=false hides both.
        if (show && !GoodsUtil.isExciteShownToday() && AbUtils.isExciteChangeApplyEnabled()) {
            setExciteVisible(true);
        } else {
            setExciteVisible(false);
        }
        // The banner's listener is set again on every loading change, so exciteRemindView must
        // already exist, which initViews guarantees once the view is created.
        exciteRemindView.setExciteDialogListener(this);
        updatePendant(show && GoodsUtil.isExciteShownToday() && AbUtils.isExciteChangeApplyEnabled());
    }

    @Override
    public void onDismissed() {
        // Dismissing the dialog is handled the same as tapping its action: the pendant appears.
        onActionClick();
    }

    @Override
    public void onActionClick() {
        updatePendant(true);
    }

    @Override
    public void onShow() {
        // When the dialog shows, the banner is hidden on the UI thread.
        ConsumerUtil.acceptOnUiThread(exciteRemindView, RuralPersonalFragment::hideExciteView);
    }

    private static void hideExciteView(ExciteRemindView view) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void updateVisibility(boolean visible) {
        super.updateVisibility(visible);
        PLog.i(TAG, "onBecomeVisible, visible: " + visible);

        // Only becoming visible triggers work: the header is refreshed and the overlay container
        // is synced with whether the header is on screen.
        if (visible) {
            refreshPersonalInfo("onBecomeVisible");
            GoodsUtil.setViewVisibleWithBar(!isPersonalVisible(), personalContainer, getActivity());
        }
    }

    @Override
    public View createContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.rural_fragment_personal, container, false);
        initViews(mainView);
        return mainView;
    }

    boolean isPersonalVisible() {
        // The header counts as visible only when the first visible position is 0; with first
        // visible position 3 this is false, so the container call above receives true.
        return GoodsUtil.getFirstVisiblePosition(productListView) == personalAdapter.getPersonalPosition();
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Recomputed on every scroll callback, so the container follows the header as it
            // scrolls in and out.
            GoodsUtil.setViewVisibleWithBar(!isPersonalVisible(), personalContainer, getActivity());
        }
    };

    private void initViews(View container) {
        personalContainer = container.findViewById(R.id.rl_personal_vh_container);
        productListView = container.findViewById(R.id.bzm_rl_fragment_main);
        // The adapter needs productListView as its parent for the commodity helper, so the list
        // must be looked up before it is built.
        personalAdapter = new RuralPersonalAdapter(getActivity(), productListView, this);
        productListView.setupLayoutManager(getContext());
        productListView.setAdapter(personalAdapter);
        productListView.addOnScrollListener(scrollListener);
        productListView.setNestedScrollingEnabled(false);
        // Removing the item animator turns off change animations, so notifyDataSetChanged rebinds
        // rows without cross-fades.
        productListView.setItemAnimator(null);
        personalAdapter.notifyDataSetChanged();

        exciteRemindView = container.findViewById(R.id.rl_excite_remind);
        exciteRemindView.setPageContext(getHeaders());
        exciteRemindView.setTrackInfo("", "");
        pendantView = container.findViewById(R.id.pv_pendant);
        pendantView.setPageElSn("");
        pendantView.setPageContext(getHeaders());
    }

    private void setExciteVisible(boolean visible) {
        exciteRemindView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void refreshPersonalInfo(String scene) {
        try {
            PLog.i(TAG, "refreshPersonalInfo, scene: " + scene);
            // Child 0 is the first attached row, which is the header only while the list is at the
            // top; otherwise the holder check below fails and only a log is written.
            View personalV = productListView.getChildAt(0);
            if(personalV == null) {
                PLog.i(TAG, "personalV is null, maybe first time, person info first init on viewHolder bindData.");
                return;
            }
            RecyclerView.ViewHolder personalVh = productListView.getChildViewHolder(personalV);
            if (personalVh instanceof RuralPersonalInfoViewHolder) {
                ((RuralPersonalInfoViewHolder) personalVh).refreshPersonalInfo();
            } else {
                PLog.i(TAG, "personalVh is null");
            }
        } catch (Exception e) {
            // Any exception during the refresh is logged and swallowed so visibility changes and
            // message handling keep going.
            PLog.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void updatePendant(boolean show) {
        if (show) {
            // Showing seeds the pendant with the stored last dialog show time and attaches the
            // shared countdown; hiding detaches the observer so a hidden pendant stops receiving
            // ticks.
            pendantView.setLastExciteDialogShowTime(StationPrefs.getExciteDialogShowTime());
            pendantView.setVisibility(View.VISIBLE);
            pendantView.setCountDownLiveData(countDownLiveData);
        } else {
            pendantView.setVisibility(View.GONE);
            pendantView.removeCountDownObserver();
        }

    }

    /**
     * The only message name registered in onCreate; onReceive filters on the same name.
     */
    private List<String> messageNames = Arrays.asList("message_chat_push");

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerMessages(this.messageNames);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        PLog.i(TAG, "onHiddenChanged, hidden: " + hidden);
        if (!hidden) {
            // The scroll to the top happens only when that AB flag is on; the commodity refresh
            // and countdown restart below run on every unhide.
            if (AbTest.isTrue("ab_scroll_to_top_pro_30010", false)) {
                productListView.scrollToPosition(0);
            }
            ConsumerUtil.acceptIfNonNull(personalAdapter.getCommodityHelper(),
                    RuralPersonalFragment::refreshCommodity);
            startCountDown();
        } else {
            stopCountDown();
        }
    }

    private static void refreshCommodity(GoodsInfoDelegateAdapter adapter) {
        adapter.refreshInfo();
    }

    @Override
    public void onReceive(JsonMessage jsonMessage) {
        super.onReceive(jsonMessage);
        // A chat push refreshes the header only while isVisible2 returns true.
        if (NullSafeOps.safeStringEquals("message_chat_push", jsonMessage.name) && isVisible2()) {
            refreshPersonalInfo("official_chat_push");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ContactBDDialogHelper.showIfRecent(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        startCountDown();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopCountDown();
    }

    private void startCountDown() {
        if (countDownTimer == null) {
            // 1000 * 24 * 60 * 60 = 86,400,000 ms with a 1000 ms interval gives about 86,400 ticks
            // per cycle, and onFinish starts it again, so it ticks every second until cancelled.
            countDownTimer = new CountDownTimer(1000 * 24 * 60 * 60, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    countDownLiveData.postValue(1);
                }

                @Override
                public void onFinish() {
                    countDownTimer.start();
                }
            };
        }
        countDownTimer.start();
    }

    private void stopCountDown() {
        if (countDownTimer != null) {
            // Cancelling and dropping the reference makes the next startCountDown build a fresh
            // timer.
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

}
