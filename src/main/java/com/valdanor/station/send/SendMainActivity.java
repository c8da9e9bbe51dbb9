/*
 * Builds the send home screen: a tab pager whose adapter loads send data and hands it back to the
 * activity, which then rewires the count label, notice banner, contract entry and the search,
 * print, electronic bill and delivery code buttons. The adapter gets two callbacks. One stores a
 * pending tab position and id. The other does all the view rewiring each time data arrives.
 * onResume applies the stored selection, then runs a refresh if a bind or electronic bill handler
 * set the refresh flag before leaving the screen. Click listeners are replaced, not stacked, so
 * whichever branch sets a listener last decides what that button does.
 */
package com.valdanor.station.send;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvetor.android.hybrid.dialog.DialogBuilder;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.router.Router;
import com.valdanor.station.SchemeRouter;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.base_http.BaseHttpClient;
import com.valdanor.station.biztools.send.SelfPostOpenResponse;
import com.valdanor.station.common.HttpCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.send.entity.SendCodeInfo;
import com.valdanor.station.send.entity.SendDetail;
import com.valdanor.station.send.entity.SendEntity.SendAccountInfo;
import com.valdanor.station.send.entity.SendEntity.SendInfo;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 寄件主页
 */
public class SendMainActivity extends BaseStationActivity {

    private TabLayout tabLayout;
    private TextView titleView;
    private View llBack;
    private ViewPager viewPager;
    private SendPagerAdapter pagerAdapter;
    /**
     * Position and id reported by the adapter's selection callback; they are only applied in
     * onResume, and only while pendingSelection is true.
     */
    private int pendingPosition;
    private long pendingId;
    private boolean pendingSelection = false;
    /**
     * Set just before a handler opens a bind or electronic bill page, so that the next onResume
     * refreshes the adapter once and clears it.
     */
    private boolean needsRefresh;

    @Override
    protected void initView() {
        tabLayout = findViewById(R.id.tab_layout);
        llBack = findViewById(R.id.ll_back);
        titleView = findViewById(R.id.tv_title);
        viewPager = findViewById(R.id.view_pager);
        // These views are kept as locals because the anonymous listeners below capture them; they
        // must stay effectively final, and they are reachable only through those callbacks.
        TextView tvNum = findViewById(R.id.num);
        View tvPrint = findViewById(R.id.print);
        View cvElectricBill = findViewById(R.id.electric_bill);
        View tvSendCode = findViewById(R.id.code);
        View ivSearch = findViewById(R.id.search_icon);
        TextView tvNotification = findViewById(R.id.notification);
        View contractContainer = findViewById(R.id.contract_container);
        //搜索
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Router.build("send_search")
                        .go(getApplicationContext());
            }
        });

        // The selection callback only records values; restoring the tab is deferred to onResume,
        // so a change reported while the screen is hidden is applied on return.
        pagerAdapter = new SendPagerAdapter(new OnSelectionChangeListener() {
            @Override
            public void onSelectionChanged(int selectedPosition, long selectedId) {
                pendingSelection = true;
                pendingPosition = selectedPosition;
                pendingId = selectedId;
            }
        }, tabLayout, new OnSendDataListener() {
            @Override
            public void onSendData(final SendInfo sendInfo) {
                if (sendInfo == null) {
                    return;
                }
                // A new dialog is built per delivery, so its create-account and bind listeners
                // capture this delivery's sendInfo and code info.
                final BindDialog dialog = new BindDialog();
                //账号创建
                dialog.setOnCreateAccountListener(new BindDialog.OnCreateAccountListener() {
                    @Override
                    public void onCreateAccount() {
                        // Posts with no query or body params and parses the reply as UploadUrls; a
                        // null entity returns without touching the dialog.
                        BaseHttpClient.post("/api/logistics_roubaix/post/waybill/create",
                                null,
                                null,
                                new HttpCallback<UploadUrls>() {
                                    @Override
                                    public void onSuccess(int i, UploadUrls entity) {
                                        super.onSuccess(i, entity);
                                        if (entity == null) {
                                            return;
                                        }
                                        if (!entity.success) {
                                            dialog.dismissDialog();
                                            ToastUtil.showError(SendMainActivity.this, entity.errorMsg);
                                            return;
                                        }
                                        UploadUrls.Result uploadResult = entity.result;
                                        if (uploadResult == null) {
                                            dialog.dismissDialog();
                                            ToastUtil.showError(SendMainActivity.this, entity.errorMsg);
                                            return;
                                        }
                                        // Only created true opens the returned scheme URL.
                                        // Otherwise the server message is shown. Either way the
                                        // dialog is dismissed and the pager reloads so the new
                                        // account state is fetched.
                                        if (uploadResult.created) {
                                            SchemeRouter.getInstance().open(SendMainActivity.this, uploadResult.schemeUrl);
                                            ToastUtil.show("账号创建成功");
                                        } else {
                                            ToastUtil.showError(SendMainActivity.this, entity.errorMsg);
                                        }
                                        dialog.dismissDialog();
                                        pagerAdapter.reloadData();
                                    }

                                    @Override
                                    public void onFailure(int i, String errorMsg) {
                                        super.onFailure(i, errorMsg);
                                    }

                                });
                    }
                });
                // Records whether the unbound branch below installed an electric bill handler, so
                // the generic electric bill handler near the end does not overwrite it.
                boolean showElectricBill = false;
                SendDetail sendDetail = sendInfo.getDetail();
                if (sendDetail != null) {
                    long senNum = sendDetail.getCount();
                    // Status 0 is shown as not bound: placeholder text at 20dp with 8dp top and
                    // bottom margins. Any other status shows the count at 32dp with zero margins.
                    if (sendDetail.getStatus() == 0) {
                        tvNum.setText("暂未绑定");
                        tvNum.setTextColor(0xFFC2C2C2);
                        // The margins are changed on the existing params object; the cast needs
                        // tvNum's parent to be a LinearLayout, otherwise it throws
                        // ClassCastException.
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvNum.getLayoutParams();
                        params.bottomMargin = ScreenUtil.dip2px(8);
                        params.topMargin = ScreenUtil.dip2px(8);
                        tvNum.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                        final SendCodeInfo codeInfo = sendInfo.getCode();
                        if (codeInfo != null) {
                            showElectricBill = true;
                            // The dialog's bind action opens the same bind URL as the direct path,
                            // then closes the dialog.
                            dialog.setOnBindListener(new BindDialog.OnBindListener() {
                                @Override
                                public void onBind() {
                                    SchemeRouter.getInstance().open(getApplicationContext(), codeInfo.getBindUrl());
                                    dialog.dismissDialog();
                                }
                            });
                            // A bindable detail sends the electric bill tap straight to the bind
                            // URL and marks a refresh. Otherwise the tap first checks the account,
                            // then opens the bind dialog.
                            if (sendDetail.isBindable()) {
                                cvElectricBill.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (FastClickChecker.isFastClick()) {
                                            return;
                                        }
                                        needsRefresh = true;
                                        SchemeRouter.getInstance().open(getApplicationContext(), codeInfo.getBindUrl());
                                    }
                                });
                            } else {
                                cvElectricBill.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (FastClickChecker.isFastClick()) {
                                            return;
                                        }
                                        SendAccountInfo account = sendInfo.getAccount();
                                        // A null account is let through; only an account that is
                                        // present and not enabled is blocked with the main-account
                                        // message.
                                        if (account != null && !account.isEnabled()) {
                                            ToastUtil.showError(SendMainActivity.this, "无权限，请使用主账号绑定");
                                            return;
                                        }
                                        dialog.show(getSupportFragmentManager(), "send");
                                    }
                                });
                            }
                        }
                    } else {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvNum.getLayoutParams();
                        params.bottomMargin = 0;
                        params.topMargin = 0;
                        tvNum.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
                        // Worked cases: a count of 0 shows "0" in red, 42 shows "42" and 12345 is
                        // capped to "9999+"; the last two use the dark text colour.
                        if (senNum == 0) {
                            tvNum.setText("0");
                            tvNum.setTextColor(0xFFE53B43);
                        } else {
                            if (senNum > 9999) {
                                tvNum.setText("9999+");
                            } else {
                                tvNum.setText("" + senNum);
                            }
                            tvNum.setTextColor(0xFF333333);
                        }
                    }
                }
                // The account's enabled and authorized flags choose one of four layouts; with a
                // null account none of this runs and the code-based handlers below are still
                // installed.
                SendAccountInfo account = sendInfo.getAccount();
                if (account != null) {
                    boolean enabled = account.isEnabled();
                    boolean authorized = account.isAuthorized();
                    dialog.setAccountName(account.getName());
                    // Shared handler for every feature button while the service is not open; it
                    // only shows an error toast.
                    View.OnClickListener notOpenClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ToastUtil.showError(SendMainActivity.this, "尚未开通寄件服务，无法操作");
                        }
                    };
                    // Search variant that passes hideConnect true; it is used in both branches
                    // where the account is not authorized.
                    View.OnClickListener toSearchClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("hideConnect", true);
                            Router.build("send_search")
                                    .with(bundle)
                                    .go(getApplicationContext());
                        }
                    };
                    // Not enabled and not authorized: show the notice, hide the contract entry,
                    // mark the adapter closed and point print, code and electric bill at the
                    // not-open toast. The return skips the code-based handlers below, so they
                    // cannot replace these.
                    if (!enabled) {
                        if (!authorized) {
                            tvNotification.setVisibility(View.VISIBLE);
                            tvNotification.setText("当前尚未开通寄件服务，部分功能无法操作，若需操作，请联系主账号在app侧开通");
                            contractContainer.setVisibility(View.GONE);

                            pagerAdapter.setServiceClosed(true);
                            ivSearch.setOnClickListener(toSearchClickListener);

                            tvPrint.setOnClickListener(notOpenClickListener);
                            tvSendCode.setOnClickListener(notOpenClickListener);
                            cvElectricBill.setOnClickListener(notOpenClickListener);
                            return;
                        } else {
                            // Not enabled but authorized: both banners are hidden and the flow
                            // continues. Search keeps whichever handler it already had.
                            tvNotification.setVisibility(View.GONE);
                            contractContainer.setVisibility(View.GONE);
                        }
                    } else {
                        // Enabled but not authorized: same blocking as above, except the contract
                        // entry stays visible and offers to open the service.
                        if (!authorized) {
                            tvNotification.setVisibility(View.VISIBLE);
                            tvNotification.setText("当前尚未开通寄件服务，部分功能无法操作");
                            pagerAdapter.setServiceClosed(true);
                            ivSearch.setOnClickListener(toSearchClickListener);
                            contractContainer.setVisibility(View.VISIBLE);
                            contractContainer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The confirm dialog cannot be dismissed by tapping outside
                                    // (cancelable false), so the user must pick confirm or cancel.
                                    DialogBuilder.create(SendMainActivity.this)
                                            .title("是否开通寄件服务")
                                            .confirmText("确认开通").cancelText("取消").cancelable(false)
                                            .onConfirm(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Posts with no params. On success the adapter
                                                    // reloads its data and is marked open again. On a
                                                    // failed reply the server message is shown, and on a
                                                    // transport failure the callback's message is shown.
                                                    BaseHttpClient.post("/api/orion/basic/self_post/open",
                                                            null,
                                                            null,
                                                            new HttpCallback<SelfPostOpenResponse>() {
                                                                @Override
                                                                public void onSuccess(int i, SelfPostOpenResponse entity) {
                                                                    super.onSuccess(i, entity);
                                                                    if (entity == null) {
                                                                        return;
                                                                    }
                                                                    if (entity.success) {
                                                                        pagerAdapter.reloadData();
                                                                        pagerAdapter.setServiceClosed(false);

                                                                        ToastUtil.showError(SendMainActivity.this, "开通成功");
                                                                    } else {
                                                                        ToastUtil.showError(SendMainActivity.this, entity.errorMsg);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onFailure(int i, String errorMsg) {
                                                                    super.onFailure(i, errorMsg);
                                                                    ToastUtil.show((Context) SendMainActivity.this, errorMsg);
                                                                }

                                                            });
                                                }
                                            }).show();
                                }
                            });
                            // These assignments run after the contract handler is set; the return
                            // keeps the code-based handlers below from replacing them.
                            tvPrint.setOnClickListener(notOpenClickListener);
                            tvSendCode.setOnClickListener(notOpenClickListener);
                            cvElectricBill.setOnClickListener(notOpenClickListener);
                            return;
                        } else {
                            tvNotification.setVisibility(View.GONE);
                            contractContainer.setVisibility(View.GONE);

                            // Fully enabled and authorized: search opens with hideConnect false.
                            ivSearch.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("hideConnect", false);
                                    Router.build("send_search")
                                            .with(bundle)
                                            .go(getApplicationContext());
                                }
                            });
                        }
                    }
                }
                // Without code info no print, electric bill or delivery code handler is installed
                // here; whatever an earlier branch set stays in place.
                final SendCodeInfo codeInfo = sendInfo.getCode();
                if (codeInfo == null) {
                    return;
                }

                //打印
                tvPrint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (FastClickChecker.isFastClick()) {
                            return;
                        }
                        // The fast-click guard drops rapid repeat taps so the print page is not
                        // opened twice.
                        SchemeRouter.getInstance().open(getApplicationContext(), codeInfo.getPrintUrl());
                    }
                });
                //电子面单
                if (!showElectricBill) {
                    cvElectricBill.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (FastClickChecker.isFastClick()) {
                                return;
                            }
                            needsRefresh = true;
                            SchemeRouter.getInstance().open(getApplicationContext(), codeInfo.getElectricBillUrl());
                        }
                    });
                }
                //收件码
                tvSendCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (FastClickChecker.isFastClick()) {
                            return;
                        }
                        // The delivery code page opens only after the server check succeeds; a
                        // failed check shows the server message instead. The fixed params are sent
                        // as the third argument of the post.
                        Map<String, String> params = new HashMap<>();
                        params.put("delivery_biz_type", "post_delivery");
                        params.put("source", "102");
                        BaseHttpClient.post("/api/logistics_roubaix/user/delivery/code/show/check",
                                null,
                                params,
                                new HttpCallback<StationBaseHttpEntity>() {
                                    @Override
                                    public void onSuccess(int i, StationBaseHttpEntity entity) {
                                        super.onSuccess(i, entity);
                                        if (entity == null) {
                                            return;
                                        }
                                        if (entity.success) {
                                            SchemeRouter.getInstance().open(getApplicationContext(), codeInfo.getDeliveryCodeUrl());
                                        } else {
                                            ToastUtil.show(getApplicationContext(), entity.errorMsg);
                                        }
                                    }

                                    @Override
                                    public void onFailure(int i, String errorMsg) {
                                        super.onFailure(i, errorMsg);
                                    }

                                });

                    }
                });
            }
        });

        // ViewPager enforces a minimum offscreen limit of 1, so a value of 0 still keeps one page
        // on each side.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(0);
        titleView.setText("寄件");
        // Called after setAdapter so the tabs are built from the adapter's pages.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The selection is restored before any refresh, and each flag is cleared after use, so
        // each event is applied only once per resume.
        if (pendingSelection) {
            pagerAdapter.restoreSelection(pendingPosition, pendingId);
            pendingSelection = false;
        }
        // 从电子面单相关页面返回时刷新
        if (needsRefresh) {
            pagerAdapter.refresh();
            needsRefresh = false;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_send_main;
    }

    @Override
    protected void initBackButton() {
        llBack.setVisibility(View.VISIBLE);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackClick(view);
            }
        });
    }

    private void onBackClick(View v) {
        // Repeated fast taps are dropped so onBackPressed is not fired twice.
        if (FastClickChecker.isFastClick()) {
            return;
        }
        onBackPressed();
    }
}
