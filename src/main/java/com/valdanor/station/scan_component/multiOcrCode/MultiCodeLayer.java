/*
 * Shows the code choices as a full-screen dimmed overlay whose only row is a dialog card holding
 * an inner list, a confirm button and a manual-input button. setData stores the CodeItems and
 * rebinds the card, which pushes them into the inner CodeResultAdapter. Confirm hands the selected
 * item to ResultSelectedListener.onCodeSelected and dismisses; the pen button calls onManualInput
 * and dismisses. Dismissal hides and detaches the overlay and then runs the DismissListener.
 */
package com.valdanor.station.scan_component.multiOcrCode;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class MultiCodeLayer extends RecyclerView {
    private CodeResultAdapter adapter;
    private ResultSelectedListener resultSelectedListener;
    private List<CodeItem> items;
    private DismissListener dismissCallback;

    public MultiCodeLayer(Context context) {
        super(context);
        // When the patch proxy intercepts, adapter, items and init are all skipped and both fields
        // stay null; the other two constructors follow the same rule.
        if (EfixPatchProxy.proxyOneArg(context, this, 2377).intercepted) {
            return;
        }
        adapter = new CodeResultAdapter();
        items = new ArrayList<>();
        init(context);
    }

    public MultiCodeLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (EfixPatchProxy.proxyTwoArgs(context, attrs, this, 2378).intercepted) {
            return;
        }
        adapter = new CodeResultAdapter();
        items = new ArrayList<>();
        init(context);
    }

    public MultiCodeLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (EfixPatchProxy.proxyThreeArgs(context, attrs, defStyle, this, 2381).intercepted) {
            return;
        }
        adapter = new CodeResultAdapter();
        items = new ArrayList<>();
        init(context);
    }

    private void init(Context context) {
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // -1 is MATCH_PARENT, so the overlay fills its container in both directions.
        setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        setBackgroundColor(getResources().getColor(R.color.station_black_80));
        // The outer adapter always has one row, the dialog card, whose views and click handlers
        // are built here once per view holder.
        setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                PatchResult patchResult = EfixPatchProxy.proxyTwoArgs(parent, viewType, this, 2396);
                if (patchResult.intercepted) {
                    return (RecyclerView.ViewHolder) patchResult.result;
                }
                View itemView = LayoutInflater.from(context)
                        .inflate(R.layout.station_scan_in_multi_code_dialog, parent, false);

                RecyclerView recyclerView = itemView.findViewById(R.id.rv_content);
                if (recyclerView != null) {
                    // The inner list uses the layer's own CodeResultAdapter, so the selection made
                    // in its rows is what confirm reads.
                    recyclerView.setAdapter(adapter);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                }

                TextView confirmButton = itemView.findViewById(R.id.btn_confirm);
                // Throttled taps are ignored. An edited code replaces the item's code only while
                // the row is still in editing mode and editedCode passes MobileValidator.isValid;
                // otherwise the existing code is sent. With nothing selected the layer stays open
                // and, when the context is an Activity, a toast asks the user to choose.
                confirmButton.setOnClickListener(v -> {
                    if (!ClickThrottle.isThrottled()) {
                        ResultSelectedListener listener = resultSelectedListener;
                        if (listener != null) {
                            CodeItem selectedItem = adapter.getSelectedItem();
                            if (selectedItem != null) {
                                if (selectedItem.editing && MobileValidator.isValid(selectedItem.editedCode)) {
                                    selectedItem.code = selectedItem.editedCode;
                                }
                                PLog.i("MulttCodeLayer", "select item, code = " + selectedItem.code);
                                resultSelectedListener.onCodeSelected(selectedItem);
                                dismiss();
                            } else {
                                PLog.i("MulttCodeLayer", "not select item, show toast");
                                if (context instanceof Activity) {
                                    ToastUtil.showInActivity((Activity) context, "请选择或手动输入");
                                }
                            }
                        }
                    }
                });
                TextView penButton = itemView.findViewById(R.id.btn_pen);
                penButton.setOnClickListener(v -> {
                   manualInput(v);
                });
                return new RecyclerView.ViewHolder(itemView) {
                    @Override
                    public String toString() {
                        return super.toString();
                    }
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if (EfixPatchProxy.proxyTwoArgs(holder, position, this, 2421).intercepted) {
                    return;
                }
                bindFooter(holder.itemView);
            }

            @Override
            public int getItemCount() {
                return 1;
            }

            private void manualInput(View view) {
                PLog.i("MulttCodeLayer", "manual input");
                if (resultSelectedListener != null) {
                    resultSelectedListener.onManualInput();
                }
                dismiss();
            }
        });
        // reverseLayout set to true lays the single card out from the bottom edge.
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true));
    }

    /**
     * Each bind copies the current items into the inner adapter and refreshes it; a null list
     * leaves the card as it was.
     */
    private void bindFooter(View footerView) {
        if (items == null) {
            return;
        }
        adapter.setItems(items);
        adapter.notifyDataSetChanged();

        TextView titleText = footerView.findViewById(R.id.tv_title);
        if (titleText != null) {
            NullSafeOps.safeSetText(titleText, "扫码识别到多个结果");
        }
        TextView subtitleText = footerView.findViewById(R.id.tv_subtitle);
        subtitleText.setVisibility(View.VISIBLE);
        NullSafeOps.safeSetText(subtitleText, "系统判断可能为以下运单号，请选择或者手动输入");
        TextView confirmText = footerView.findViewById(R.id.btn_confirm);
        NullSafeOps.safeSetText(confirmText, "确认选择");
    }

    private void hide(MultiCodeLayer layer) {
        // The dismiss callback runs last, after the overlay is hidden and removed from its parent.
        setVisibility(GONE);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        DismissListener listener = this.dismissCallback;
        if (listener != null) {
            listener.onDismiss();
        }
    }

    public void dismiss() {
        // Hiding runs through acceptOnUiThread, as attaching does in the controllers.
        ConsumerUtil.acceptOnUiThread(this, this::hide);
    }

    /**
     * Copies the items. The outer notify then rebinds the card, whose bindFooter passes them to
     * the inner adapter. Selection lives on the CodeItem objects, so fresh items from buildItems
     * start with nothing selected.
     */
    public void setData(List<CodeItem> codeItems) {
        this.items.clear();
        this.items.addAll(codeItems);
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    public void setResultSelectedListener(ResultSelectedListener listener) {
        this.resultSelectedListener = listener;
    }

    public void setDismissCallback(DismissListener listener) {
        this.dismissCallback = listener;
    }

    /**
     * Both callbacks run before the layer dismisses itself, so the DismissListener fires after
     * them.
     */
    public interface ResultSelectedListener {
        void onCodeSelected(CodeItem item);

        void onManualInput();
    }

    public interface DismissListener {
        void onDismiss();
    }

}
