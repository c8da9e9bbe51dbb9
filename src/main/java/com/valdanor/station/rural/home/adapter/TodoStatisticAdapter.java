/*
 * Lists to-do statistic tiles, each showing a count and a description. A click first passes the
 * click throttle. It then shows the item's blocking message, or for the ticket scene queries the
 * work-order config, or else navigates to the item's link. setItems replaces the contents, and
 * each bind sets the text, a grey colour for "0", and a fresh click listener.
 */
package com.valdanor.station.rural.home.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.biztools.entity.RuralHomeData;
import com.valdanor.station.biztools.order.WorkOrderConfigApi;
import com.valdanor.station.biztools.order.WorkOrderResponse;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class TodoStatisticAdapter extends RecyclerView.Adapter {

    private List<RuralHomeData.HomeCommonItem> items = new ArrayList<>();
    private Context context;

    public void setItems(List<RuralHomeData.HomeCommonItem> items) {
        // A null list is ignored and the current items stay shown.
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    public TodoStatisticAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(items);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int itemCount = NullSafeOps.safeListSize(items);
        // Positions outside the list leave the holder untouched.
        if (position < 0 || position >= itemCount) {
            return;
        }
        RuralHomeData.HomeCommonItem item = NullSafeOps.safeListGet(items, position);

        if (holder instanceof TodoViewHolder) {
            TodoViewHolder todoVh = (TodoViewHolder) holder;
            todoVh.bind(item);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.rural_home_todo_item, parent, false);
        return new TodoViewHolder(view);
    }

    static class TodoViewHolder extends RecyclerView.ViewHolder {

        public TodoViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void bind(RuralHomeData.HomeCommonItem item) {
            if (item == null) {
                return;
            }
            TextView count = itemView.findViewById(R.id.tv_count);
            TextView desc = itemView.findViewById(R.id.tv_desc);

            NullSafeOps.safeSetText(count, item.count);
            // Only the exact string "0" is shown grey; any other value, including null, is dark.
            if (TextUtils.equals(item.count, "0")) {
                count.setTextColor(ColorParser.parseColor("#9C9C9C"));
            } else {
                count.setTextColor(ColorParser.parseColor("#151516"));
            }
            NullSafeOps.safeSetText(desc, item.desc);
            // Set again on every bind, so a recycled holder always acts on its current item.
            itemView.setOnClickListener(v -> handleClick(item, v));
        }

        private void handleClick(RuralHomeData.HomeCommonItem item, View v) {
            // Throttled clicks are dropped before any message, query or navigation.
            if (ClickThrottle.isThrottled()) {
                return;
            }
            // A non-empty forbidden_msg blocks the action and shows a toast. The item view's
            // context must be an Activity for the cast.
            if (!TextUtils.isEmpty(item.forbidden_msg)) {
                ToastUtil.showInActivity(((Activity) itemView.getContext()), item.forbidden_msg);
                return;
            }
            // This scene ignores link_url: the config query decides the outcome. Code 1 navigates
            // to jump_url, code 2 and code 0 each show a toast, and any other code does nothing.
            if (TextUtils.equals(item.scene, "pendingTicketCount")) { // 工单处理
                WorkOrderConfigApi.queryOpen(new ResultCallback() {
                    @Override
                    public void accept(Object o) {
                        // Casts the callback value to WorkOrderResponse; a null value reaches
                        // handleResponse and is ignored there.
                        handleResponse((WorkOrderResponse) o);
                    }

                    public void handleResponse(WorkOrderResponse response) {
                        if (response != null) {
                            if (response.success) {
                                if (response.result.code == 1) {
                                    RouteNavigator.getInstance().navigateByUrl(itemView.getContext(), response.result.jump_url);
                                } else if (response.result.code == 2) {
                                    ToastUtil.showInActivity(((Activity) itemView.getContext()), "已关闭");
                                } else if (response.result.code == 0) {
                                    ToastUtil.showInActivity(((Activity) itemView.getContext()), "无数据");
                                }

                            } else {
                                // A failed response is shown through GlobalToastUtils, which needs
                                // the context to be a FragmentActivity.
                                GlobalToastUtils.show(response, (FragmentActivity) itemView.getContext());
                            }
                        }
                    }
                });
                return;
            }
            // Every other scene navigates to link_url, then logs that link.
            RouteNavigator.getInstance().navigateByUrl(itemView.getContext(), item.link_url);
            PLog.i("TodoStatisticAdapter", item.link_url);
        }
    }

}
