/*
 * Shows a full-screen dialog, anchored to the bottom, that lists reasons and returns the one
 * tapped. setData must run before the view is built, because initView passes items and
 * selectedItem into ReasonAdapter. A tap goes through onItemSelected, which calls the consumer and
 * then dismisses; cancel and the back key only dismiss.
 */
package com.valdanor.station.send.appoint;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.List;

public class SelectItemDialog extends StationBaseDialog {
    private RecyclerView recyclerView;
    private TextView titleView;

    /**
     * Called once per pick; cancel and back dismiss without calling it.
     */
    ResultCallback<AppointReasonResponse.ReasonItem> consumer;

    private List<AppointReasonResponse.ReasonItem> items;

    AppointReasonResponse.ReasonItem selectedItem;

    private void onCancelClick(View view) {
        dismiss();
    }

    /**
     * The consumer runs before dismiss, so it sees the dialog still showing.
     */
    private void onItemSelected(AppointReasonResponse.ReasonItem item) {
        consumer.accept(item);
        dismiss();
    }

    /**
     * Only stores references; changes made after the view is built do not reach the adapter
     * created in initView.
     */
    public void setData(List<AppointReasonResponse.ReasonItem> items, AppointReasonResponse.ReasonItem selectedItem, ResultCallback<AppointReasonResponse.ReasonItem> consumer) {
        this.items = items;
        this.consumer = consumer;
        this.selectedItem = selectedItem;
    }

    @Override
    public View initView(LayoutInflater layoutInflater, ViewGroup parent) {
        final View root = layoutInflater.inflate(R.layout.appoint_reason_select_dialog_layout, parent, false);
        final SelectItemDialog dialog = this;
        // The adapter gets the item list and current selection at creation time and reports taps
        // through the lambda.
        ReasonAdapter adapter = new ReasonAdapter(root.getContext(), items, selectedItem, item -> dialog.onItemSelected(item));
        titleView = root.findViewById(R.id.tv_select_reason);

        recyclerView = root.findViewById(R.id.rv_select_list);
        // The list view is optional here; without it the adapter is created but never attached.
        if(recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext(), RecyclerView.VERTICAL, false));
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // Every row, the first included, gets a 16dp top gap.
                    outRect.top = ScreenUtil.dip2px(16.0f);
                }
            });
        }
        root.findViewById(R.id.tv_cancel_dialog).setOnClickListener(view -> dialog.onCancelClick(view));
        adapter.notifyDataSetChanged();

        NullSafeOps.safeSetText(titleView, "选择指派原因");

        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Back dismisses the dialog and still passes the event on to the default handling.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                return super.dispatchKeyEvent(event);
            }
        };

        // The window fills the screen and is anchored to the bottom; the status bar colour is set
        // only on API 21 and later, where the setter exists.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.BOTTOM);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.black_80));
            }
        }
        return dialog;
    }


}
