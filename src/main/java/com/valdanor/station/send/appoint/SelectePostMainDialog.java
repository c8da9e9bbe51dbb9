/*
 * Shows a full-screen dialog, anchored to the top, that lists couriers, filters them by name as
 * the user types and returns the one tapped. setData must come first, since initView hands
 * couriers and selectedCourier to AppointAdapter. Each edit of the search box rebuilds a filtered
 * list and shows either the list or the empty text, depending on whether anything matched. A tap
 * calls the consumer and dismisses; cancel and back only dismiss, and back is ignored while
 * canBackPressed() returns false.
 */
package com.valdanor.station.send.appoint;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectePostMainDialog extends StationBaseDialog {
    List<CourierListResponse.CourierInfo> couriers;
    private EditText searchEditText;
    private TextView emptyView;
    private RecyclerView recyclerView;
    CourierListResponse.CourierInfo selectedCourier;
    ResultCallback<CourierListResponse.CourierInfo> consumer;

    private void onCancelClick(View view) {
        dismiss();
    }

    /**
     * A null courier is ignored, leaving the dialog open and the consumer uncalled.
     */
    private void onCourierSelected(CourierListResponse.CourierInfo courier) {
        if(courier == null) return;

        consumer.accept(courier);

        dismiss();
    }

    /**
     * The list is kept by reference and every search edit filters from it; the adapter itself is
     * filled in initView.
     */
    public void setData(List<CourierListResponse.CourierInfo> couriers, ResultCallback<CourierListResponse.CourierInfo> consumer, CourierListResponse.CourierInfo selectedCourier) {
        this.consumer = consumer;
        this.couriers = couriers;
        this.selectedCourier = selectedCourier;
    }

    @Override
    public View initView(LayoutInflater layoutInflater, ViewGroup parent) {
        final View root = layoutInflater.inflate(R.layout.appoint_selecte_post_man_dialog_layout, parent, false);
        final SelectePostMainDialog dialog = this;

        // selectedCourier is read once here, so later setData calls do not change the highlighted
        // entry.
        AppointAdapter adapter = new AppointAdapter(root.getContext(), courier -> dialog.onCourierSelected(courier), selectedCourier);
        adapter.setItems(this.couriers);
        emptyView = root.findViewById(R.id.tv_empty_text);

        searchEditText = root.findViewById(R.id.et_courier_search);
        if (searchEditText != null) {
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Without a source list, edits leave the adapter and the visibility unchanged.
                    if(couriers == null) {
                        return;
                    }
                    if(TextUtils.isEmpty(editable)) {
                        // An empty query shows the full list; the loop below then adds every item
                        // again, named or not.
                        adapter.setItems(couriers);
                    }
                    // Filtering always starts again from the full couriers list, so deleting
                    // characters widens the result: typing "王", then "王五", then back to "王"
                    // restores every name containing "王".
                    List<CourierListResponse.CourierInfo> adapterItemList = new ArrayList<>();
                    Iterator iterator = NullSafeOps.safeListIterator(couriers);
                    while (iterator.hasNext()) {
                        CourierListResponse.CourierInfo item = (CourierListResponse.CourierInfo) iterator.next();
                        // Plain substring match, case-sensitive; for a non-empty query, items without a name never match.
                        if(TextUtils.isEmpty(editable) || item.empName != null && item.empName.contains(editable)) {
                            adapterItemList.add(item);
                        }
                    }

                    adapter.setItems(adapterItemList);
                    // Applies the same visibility rule as the end of initView, but to the filtered
                    // list.
                    if(NullSafeOps.safeListSize(adapterItemList) == 0) {
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                }
            });
        }

        // The watcher above reads recyclerView, which is assigned only here; this works because
        // text edits come after initView returns.
        recyclerView = root.findViewById(R.id.rv_select_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // Every row, the first included, gets a 16dp top gap.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.top = ScreenUtil.dip2px(16.0f);
            }
        });

        root.findViewById(R.id.tv_cancel_dialog).setOnClickListener(view -> dialog.onCancelClick(view));

        // Sets the starting state: with a null or empty list, only the empty text is visible.
        if(couriers == null || NullSafeOps.safeListSize(couriers) == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    // While canBackPressed() returns false, the back key is consumed and the
                    // dialog stays open.
                    if (canBackPressed()) {
                        dismiss();
                    } else {
                        return true;
                    }

                }
                return super.dispatchKeyEvent(event);
            }
        };

        Window window = dialog.getWindow();
        if (window != null) {
            // Touches outside the window go to the windows behind it instead of being captured by
            // the dialog.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.station_black_80));
            }

            // The keyboard opens over the window without resizing or panning it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        return dialog;
    }
}
