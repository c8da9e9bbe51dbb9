/*
 * Hosts a personal page: a nested product list whose adapter supplies a personal-info header, with
 * an excite remind banner and a pendant view layered over it. createContentView builds all views
 * through initViews, and the later scroll, visibility, loading and message callbacks rely on those
 * views existing. Login, message-box and chat messages registered in onCreate refresh or reset the
 * personal-info holder found as the list's first attached child. A one-day CountDownTimer runs
 * between onStart and onStop and while the fragment is not hidden, posting a tick into
 * countDownLiveData every second, which the pendant observes while shown.
 */
package com.valdanor.station.personal;

import android.arch.lifecycle.MutableLiveData;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvetor.android.common.prefs.StationPrefs;
import com.android.efix.EfixPatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Passed to PersonalAdapter as this, so loading-state changes reach onLoadingChanged; it also
 * handles the excite dialog's dismiss, action and show callbacks.
 */
public class PersonalFragment extends PDDStationFragment implements LoadStateListener, ExciteDialog.ExciteListener {
    ParentProductListView productListView;
    PersonalAdapter personalAdapter;

    private ExciteRemindView exciteRemindView;
    private PendantView pendantView;
    private CountDownTimer countDownTimer;
    /**
     * Receives a constant 1 on every timer tick, so observers react to the notification itself,
     * not to the value.
     */
    public MutableLiveData<Integer> countDownLiveData;


    View personalView;

    public PersonalFragment() {
        // When the patch proxy intercepts, the constructor body is skipped and countDownLiveData
        // and scrollListener stay null.
        if (EfixPatchProxy.proxy(this, 755).intercepted) {
            return;
        }
        countDownLiveData = new MutableLiveData<>();
        scrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Runs on every scroll and recomputes whether the list has moved off the personal
                // header from the first visible position.
                GoodsUtil.setViewVisibleWithBar(!isPersonalAtTop(), personalView, getActivity());
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        };
    }

    @Override
    public String getDefaultPageSn() {
        return "110575";
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // With loading true, the excite not yet shown today and the experiment on, the banner
        // shows and the pendant hides; once shown today the banner hides and the pendant shows;
        // with loading false or the experiment off, both hide.
        boolean showExciteView = isLoading && !GoodsUtil.isExciteShownToday() && AbUtils.isExciteChangeApplyEnabled();
        exciteRemindView.setVisibility(showExciteView ? View.VISIBLE : View.GONE);
        // Reattached on every loading change so this fragment keeps receiving the dialog's
        // callbacks.
        exciteRemindView.setExciteDialogListener(this);
        updatePendantVisibility(isLoading && GoodsUtil.isExciteShownToday() && AbUtils.isExciteChangeApplyEnabled());
    }

    @Override
    public boolean enablePageTime() {
        return true;
    }

    @Override
    public void onDismissed() {
        // Dismissing the dialog has the same effect as its action button: the pendant is shown.
        onActionClick();
    }

    @Override
    public void onActionClick() {
        updatePendantVisibility(true);
    }

    @Override
    public void onShow() {
        // Hands the banner to ConsumerUtil.acceptOnUiThread with hideExciteRemindView, so the
        // banner is hidden once the dialog appears.
        ConsumerUtil.acceptOnUiThread(exciteRemindView, PersonalFragment::hideExciteRemindView);
    }

    private static void hideExciteRemindView(ExciteRemindView view) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void updateVisibility(boolean isVisibleToUser) {
        super.updateVisibility(isVisibleToUser);
        // Only becoming visible triggers work here; the header is refreshed and the bar state
        // resynced with the current scroll position.
        if (isVisibleToUser) {
            refreshPersonalInfo("onBecomeVisible");
            GoodsUtil.setViewVisibleWithBar(!isPersonalAtTop(), personalView, getActivity());
        }
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.station_fragment_personal,
                viewGroup, false);
        initViews(view);
        return view;
    }

    private RecyclerView.OnScrollListener scrollListener;


    private void initViews(View view) {
        personalView = view.findViewById(R.id.station_personal_root);
        productListView = view.findViewById(R.id.man_kuan_recyclerView);

        // The fragment is passed in as the adapter's loading-state listener, which drives
        // onLoadingChanged.
        personalAdapter = new PersonalAdapter(getActivity(), productListView, this);

        productListView.setupLayoutManager(getContext());
        productListView.setAdapter(personalAdapter);
        productListView.addOnScrollListener(scrollListener);
        productListView.setNestedScrollingEnabled(false);
        // A null item animator makes adapter updates redraw without change animations.
        productListView.setItemAnimator(null);
        personalAdapter.notifyDataSetChanged();


        exciteRemindView = view.findViewById(R.id.excite_remind_view);
        // Both overlay views get the same page context from getHeaders().
        exciteRemindView.setPageContext(getHeaders());
        exciteRemindView.setTrackInfo("9161368", "9161370");

        pendantView = view.findViewById(R.id.diamond_pendant_view);
        pendantView.setPageElSn("9161371");
        pendantView.setPageContext(getHeaders());
    }

    boolean isPersonalAtTop() {
        // With a header count of 1, first visible position 1 gives true; scrolling so position 3
        // is first gives false, and a first visible position of 0 also gives false.
        return GoodsUtil.getFirstVisiblePosition(productListView) == personalAdapter.getHeaderCount();
    }

    @Override
    public String getName() {
        return "personal";
    }

    @Override
    public void onCreate(Bundle savedInstanceStat) {
        if (EfixPatchProxy.proxyWithArg(savedInstanceStat, this, 761).intercepted) {
            return;
        }
        super.onCreate(savedInstanceStat);
        Logger.i("PersonalFragment", "onCreate");
        // onReceive compares against these same three names.
        List<String> msgNames = new ArrayList<>();
        msgNames.add("message_login_status_changed");
        msgNames.add("new_message_box_push");
        msgNames.add("message_chat_push");
        registerMessages(msgNames);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (EfixPatchProxy.proxyWithArg(hidden ? (byte) 1 : (byte) 0, this, 759).intercepted) {
            return;
        }
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // The flag defaults to false, so the list returns to position 0 only when the
            // experiment enables it.
            if (AbTest.isTrue("ab_scroll_to_top_pro_30010", false)) {
                productListView.scrollToPosition(0);
            }
            // The commodity helper may be null, in which case no refresh happens.
            ConsumerUtil.acceptIfNonNull(personalAdapter.getCommodityHelper(), PersonalFragment::refreshCommodity);
            // Showing resumes the pendant's tick source; hiding cancels it.
            startCountDown();
        } else {
            stopCountDown();
        }
    }

    private static void refreshCommodity(GoodsInfoDelegateAdapter goodsInfoDelegateAdapter) {
        goodsInfoDelegateAdapter.refreshInfo();
    }

    @Override
    public void onReceive(JsonMessage jsonMessage) {
        super.onReceive(jsonMessage);
        // Read before the name checks but used only for the login-status message; because
        // optBoolean returns false for a missing key, an absent flag counts as logged out.
        boolean isLogin = jsonMessage.data.optBoolean("login");
        if (NullSafeOps.safeStringEquals(jsonMessage.name, "message_login_status_changed")) {
            if (!isLogin) {
                resetPersonalInfo();
                PLog.e("PersonalFragment", "login out");
            }
        } else if (NullSafeOps.safeStringEquals(jsonMessage.name, "new_message_box_push") && isVisible()) {
            refreshPersonalInfo("onReceive new_message_box_push");
        } else if (NullSafeOps.safeStringEquals("message_chat_push", jsonMessage.name) && isVisible2()) {
            refreshPersonalInfo("official_chat_push");
        }
    }

    @Override
    public void onResume() {
        if (EfixPatchProxy.proxy(this, 758).intercepted) {
            return;
        }
        super.onResume();
        ContactBDDialogHelper.showIfRecent(getActivity());
    }

    // 刷新个人信息动态
    private void refreshPersonalInfo(String reason) {
        try {
            PLog.i("PersonalFragment", "refreshPersonalInfo, scene: " + reason);
            // Only the first attached child is checked; when the header has scrolled off screen,
            // that child's holder is another type and the request is skipped with a log.
            View personalV = productListView.getChildAt(0);
            if (personalV == null) {
                PLog.i("PersonalFragment", "personalV is null, maybe first time, person info first " +
                        "init on viewHolder bindData.");
                return;
            }
            RecyclerView.ViewHolder personalVh = productListView.getChildViewHolder(personalV);
            if (personalVh instanceof PersonalInfoViewHolder) {
                ((PersonalInfoViewHolder) personalVh).requestUserInfo();
            } else {
                PLog.i("PersonalFragment", "personalVh is null");
            }
        } catch (Exception e) {
            PLog.e("PersonalFragment", Log.getStackTraceString(e));
        }
    }


    private void resetPersonalInfo() {
        try {
            View personalV = productListView.getChildAt(0);
            if (personalV == null) {
                PLog.i("PersonalFragment", "resetPersonalInfo found view is null");
                return;
            }
            RecyclerView.ViewHolder personalVh = productListView.getChildViewHolder(personalV);
            if (personalVh instanceof PersonalInfoViewHolder) {
                PLog.i("PersonalFragment", "resetPersonalInfo success");
                ((PersonalInfoViewHolder) personalVh).eggInfo = null;
            } else {
                PLog.i("PersonalFragment", "resetPersonalInfo personalVh is not exist");
            }
        } catch (Exception e) {
            PLog.e("PersonalFragment", Log.getStackTraceString(e));
        }
    }


    private void updatePendantVisibility(boolean shouldShow) {
        if (shouldShow) {
            // The last dialog show time is read from prefs each time the pendant is shown, before
            // the tick source is attached.
            pendantView.setLastExciteDialogShowTime(StationPrefs.getExciteDialogShowTime());
            pendantView.setVisibility(View.VISIBLE);
            pendantView.setCountDownLiveData(countDownLiveData);
        } else {
            pendantView.setVisibility(View.GONE);
            // Hiding also detaches the observer so ticks stop reaching the pendant.
            pendantView.removeCountDownObserver();
        }
    }

    private void startCountDown() {
        if (countDownTimer == null) {
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, with a 1000 ms interval gives about
            // 86,400 ticks per cycle; onFinish restarts it, so ticking continues until
            // stopCountDown.
            countDownTimer = new CountDownTimer(24 * 60 * 60 * 1000, 1000) {

                @Override
                public void onFinish() {
                    countDownTimer.start();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    countDownLiveData.postValue(1);
                }
            };
        }
        // When the timer already exists, start() restarts it instead of creating another, so
        // repeated onStart and onHiddenChanged calls keep a single timer.
        countDownTimer.start();
    }

    private void stopCountDown() {
        if (countDownTimer != null) {
            // Nulling after cancel lets the next startCountDown build a fresh timer.
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onStart() {
        if (EfixPatchProxy.proxy(this, 764).intercepted) {
            return;
        }
        super.onStart();
        startCountDown();
    }

    @Override
    public void onStop() {
        if (EfixPatchProxy.proxy(this, 775).intercepted) {
            return;
        }
        super.onStop();
        stopCountDown();
    }


}
