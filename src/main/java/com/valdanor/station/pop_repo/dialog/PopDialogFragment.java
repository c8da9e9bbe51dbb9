/*
 * Full-screen dialog that lists the options of one kind, chosen by the "type" argument, and marks
 * the option matching "curValue". onViewCreated reads the arguments, then initViews sets the title
 * and builds PopReasonAdapter. The adapter is filled from a list the host activity supplies as a
 * Function of type, or else from a network request that also refills that activity list. Picking a
 * row forwards to the outer listener, highlights the value and, through DismissHandler, starts
 * animateDismiss after 100 ms. Close, the back button and the back key all call animateDismiss,
 * which slides the content down and fades the window before dismissAllowingStateLoss runs.
 */
package com.valdanor.station.pop_repo.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.arch.core.util.Function;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.pop_repo.entity.PopReasonOption;
import com.valdanor.station.pop_repo.entity.PopReturnInfoEntity;
import com.valdanor.toast.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PopDialogFragment extends DialogFragment implements OnPopItemSelectListener {

    private ViewGroup contentView;

    private TextView titleView;
    /**
     * 页面类型（退回原因，退回状态等）
     */
    private int type;

    private RecyclerView recyclerView;
    /**
     * 当前选中的退回原因
     */
    private int curValue;

    /**
     * Created on the first pick and torn down in onDestroyView, so a pending dismiss does not
     * outlive the view.
     */
    private Handler dismissHandler;

    private PopReasonAdapter adapter;

    private OnPopItemSelectListener listener;

    public PopDialogFragment() {
    }

    /**
     * Missing arguments or keys leave both values at 0. That gives the default title and selects
     * only an option whose value is 0.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            curValue = arguments.getInt("curValue");
            type = arguments.getInt("type");
        }
    }

    private void initViews(View view) {
        contentView = view.findViewById(R.id.fl_container);
        recyclerView = view.findViewById(R.id.rv_pop_dialog);
        titleView = view.findViewById(R.id.tv_title);
        if (titleView != null) {
            // Types 1, 3, 4 and 5 each get their own title; any other type, such as 0 or 2, gets
            // the return-status title.
            if (type == 1) {
                NullSafeOps.safeSetText(titleView, "退回原因");
            } else if (type == 3) {
                NullSafeOps.safeSetText(titleView, "问题件类型");
            } else if (type == 4) {
                NullSafeOps.safeSetText(titleView, "是否添加至错分用户");
            } else if (type == 5) {
                NullSafeOps.safeSetText(titleView, "异常原因");
            } else {
                NullSafeOps.safeSetText(titleView, "退回状态");
            }
        }

        // The fragment itself is the row listener, so row taps come back to onItemSelected.
        adapter = new PopReasonAdapter(curValue, type, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        FragmentActivity activity = getActivity();
        List<PopReasonOption> listSource = new ArrayList<>();
        // The host activity may serve as a cache keyed by type. If it is not a Function, or it
        // returns an empty list, the options are fetched from the server instead.
        if (activity instanceof Function) {
            listSource = (List<PopReasonOption>) ((Function) activity).apply(type);
        }
        if (!listSource.isEmpty()) {
            adapter.setItems(listSource);
        } else {
            loadReturnData();
        }

        View closeBtn = view.findViewById(R.id.ic_close);
        closeBtn.setOnClickListener(this::onCloseClicked);

        View backBtn = view.findViewById(R.id.iv_pop_dialog_back);
        backBtn.setOnClickListener(this::onBackClicked);
    }

    private void loadReturnData() {
        Logger.i("PopDialogFragment", "parseReturnData start");
        // Sent with an empty params map; one response carries both the reason list and the status
        // list.
        RequestUtil.postWithParams("/api/orion/op/status/returned", null, new HashMap<>(), new JsonCallback<PopReturnInfoEntity>() {
            @Override
            public void onSuccess(int status, PopReturnInfoEntity entity) {
                super.onSuccess(status, entity);
                Logger.i("PopDialogFragment", "parseReturnData onResponse");
                // A null entity, a false success flag or a null result leaves the list as it was
                // and shows nothing; only onFailure shows a toast.
                if (entity == null) {
                    return;
                }
                PopReturnInfoEntity.Result result = entity.getResult();
                if (entity.success && result != null) {
                    Logger.i("PopDialogFragment", "parseReturnData success, listReason == " + NullSafeOps.safeListSize(result.getReturnedReason()) + ", listStatus == " + NullSafeOps.safeListSize(result.getReturnedStatus()));
                    FragmentActivity activity = getActivity();
                    // Refills the activity's list for this type in place, so the next open with
                    // the same type finds it non-empty and skips the request.
                    if (activity instanceof Function) {
                        List<PopReasonOption> listSource = (List<PopReasonOption>) ((Function) activity).apply(type);
                        if (type == 1) {
                            listSource.clear();
                            listSource.addAll(result.getReturnedReason());
                        } else {
                            listSource.clear();
                            listSource.addAll(result.getReturnedStatus());
                        }
                    }
                    // Type 1 shows reasons and every other type shows statuses; setItems copies
                    // the list into the adapter.
                    adapter.setItems(type == 1 ? result.getReturnedReason() : result.getReturnedStatus());
                }
            }

            @Override
            public void onFailure(int retCode, String reason) {
                super.onFailure(retCode, reason);
                ToastUtil.showTextCentered(reason);
            }
        });
    }


    private void onBackClicked(View v) {
        animateDismiss();
    }

    private void onCloseClicked(View v) {
        animateDismiss();
    }

    @Override
    public boolean onItemSelected(PopReasonOption option, int position) {
        // Without an outer listener, nothing is forwarded, highlighted or dismissed. The outer
        // listener's return value is ignored, and true is returned in every case.
        if (listener != null) {
            listener.onItemSelected(option, position);
            if (dismissHandler == null) {
                dismissHandler = new DismissHandler(this);
            }
            adapter.setSelectedValue(option.getValue());
            // The 100 ms delay keeps the new highlight visible before the dismiss animation
            // starts.
            dismissHandler.sendEmptyMessageDelayed(DismissHandler.MSG_DISMISS, 100);
        }
        return true;
    }

    public void setListener(OnPopItemSelectListener listener) {
        this.listener = listener;
    }

    public void animateDismiss() {
        // Does nothing once the fragment is detached, which also covers a delayed message that
        // arrives late.
        if (!isAdded()) {
            return;
        }
        // The slide distance is 65% of the display height. For a 2000 px display the content moves
        // 1300 px down over 250 ms, and dismissListener closes the dialog when this animator ends.
        int height = (int) (ScreenUtil.getDisplayHeight(getActivity()) * 0.65);
        ObjectAnimator animY = ObjectAnimator.ofFloat(contentView, "translationY", 0, height);
        animY.setDuration(250)
                .addListener(dismissListener);
        animY.start();
        if (getDialog().getWindow() != null) {
            ObjectAnimator animAlpha = ObjectAnimator.ofFloat(getDialog().getWindow().getDecorView(), "alpha", 1.0f, 0.0f);
            animAlpha.setDuration(250);
            animAlpha.start();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.app_search_full_screen);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // The back key is consumed here, so it plays the slide-out instead of closing the
                // dialog at once.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    animateDismiss();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };

        Window window = dialog.getWindow();
        if (window != null) {
            // Not touch-modal, so touches outside the window's bounds go to the windows behind it.
            // The window is then sized to fill the screen and anchored to the top.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // From API 21 the window draws the status bar and tints it with the dialog
                // background color.
                window.setStatusBarColor(getResources().getColor(R.color.pop_repo_bg_dialog));
            }

            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pop_dialog, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dismissHandler != null) {
            // Drops a pending MSG_DISMISS so it cannot reach a fragment whose view is gone.
            dismissHandler.removeCallbacksAndMessages(null);
            dismissHandler = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments must be read before initViews, which uses type and curValue for the title, the
        // adapter and the data source.
        readArguments();
        initViews(view);

        if (contentView != null) {
            contentView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pop_repo_dialog_in));
        }
        // The window fades in as animateDismiss fades it out (it was set spinning without end).
        if (getDialog().getWindow() != null) {
            ObjectAnimator.ofFloat(getDialog().getWindow().getDecorView(), "alpha", 0.0f, 1.0f).setDuration(250).start();
        }
    }

    /**
     * Runs when the slide-out ends. The state-loss variant lets the dismiss go through even after
     * state is saved, and any exception is only logged.
     */
    protected Animator.AnimatorListener dismissListener = new AnimatorListenerAdapter(){
        @Override
        public void onAnimationEnd(Animator animation) {
            try {
                dismissAllowingStateLoss();
            } catch (Exception e) {
                Logger.e("PopDialogFragment", "onAnimationEnd error: " + NullSafeOps.safeExceptionMessage(e));
            }
        }
    };

    /**
     * Holds the fragment weakly so a queued message does not keep it alive. dispatchMessage is
     * overridden directly, so only MSG_DISMISS messages have any effect and posted callbacks are
     * not run.
     */
    public static class DismissHandler extends Handler {
        private WeakReference<PopDialogFragment> fragmentRef;
        private static final int MSG_DISMISS = 1;

        public DismissHandler(PopDialogFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == MSG_DISMISS) {
                PopDialogFragment fragment = fragmentRef.get();
                if (fragment != null && fragment.isAdded()) {
                    fragment.animateDismiss();
                }
            }

        }
    }

}
