/*
 * Shows a list of text lines in a RecyclerView so that long content can scroll, with a close icon
 * and a title that both close the dialog. Callers pass lines through setItems before the view is
 * created. onViewCreated wires the click handlers and, when there is at least one line, builds an
 * ItemAdapter that copies the list and binds one ItemViewHolder per line.
 */
package com.valdanor.station.biztools.dialog;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.ArrayList;
import java.util.List;

/***
 *
 *  一个用于通用的亮屏弹窗dialog
 */
public class LightFlashDialog extends StationBaseDialog {

    protected TextView titleView;
    /***
     * 外部传数据
     * 待显示的文字顺序列表
     */
    private List<String> items;

    /***
     * 控件展示
     * recycleView 防止显示内容超过屏幕
     *
     */
    private ItemAdapter adapter;
    private RecyclerView recyclerView;

    private View closeView;


    public LightFlashDialog() {
        // When EfixPatchProxy reports the call as handled, the rest of the constructor is skipped.
        if (EfixPatchProxy.invoke1(this, 150).handled) return;
        this.items = new ArrayList<>();
    }

    /**
     * 防止修改的外部存储数据
     *
     * @param itemsNew 待显示的文字列表
     */
    public void setItems(List<String> itemsNew) {

        // A null list is ignored and earlier lines are kept; otherwise the lines are copied, so
        // later changes to the caller's list do not reach the dialog.
        if (itemsNew == null) {
            return;
        }
        this.items.clear();
        this.items.addAll(itemsNew);
    }

    public void bindViews(View root) {
        titleView = root.findViewById(R.id.tv_title);
        closeView = root.findViewById(R.id.iv_close);
        recyclerView = root.findViewById(R.id.rv_content);
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false, so the returned view is the layout root rather than the
        // container.
        View view = inflater.inflate(R.layout.light_flash_dialog, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // When EfixPatchProxy reports the call as handled, none of the setup below runs.
        if (EfixPatchProxy.invoke3(view, savedInstanceState, this, 184).handled) return;
        super.onViewCreated(view, savedInstanceState);
        // 0 is View.VISIBLE, so the close icon is shown whatever the layout sets.
        NullSafeOps.safeSetVisibility(this.closeView, 0);
        // Both the close icon and the title dismiss allowing state loss, so a tap after the host
        // has saved its state does not throw.
        this.closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LightFlashDialog.this.dismissAllowingStateLoss();
            }
        });
        this.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LightFlashDialog.this.dismissAllowingStateLoss();
            }
        });
        int listLen = NullSafeOps.safeListSize(this.items);
        // With no lines the adapter is never created and the list keeps its layout visibility.
        if (listLen == 0) {
            return;
        }
        // A new adapter is built for each view creation and gets its own copy of items.
        this.adapter = new ItemAdapter();
        recyclerView.setVisibility(View.VISIBLE);
        this.adapter.setData(this.items);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext(), RecyclerView.VERTICAL, false));
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) this.recyclerView.getLayoutParams();
        recyclerView.setLayoutParams(layoutParams);
    }

    private static class ItemAdapter extends RecyclerView.Adapter {
        private List<String> items;

        private ItemAdapter() {
            if (EfixPatchProxy.invoke1(this, 152).handled) return;
            this.items = new ArrayList<>();
        }

        /**
         * Copies the lines and refreshes the whole list.
         */
        void setData(List<String> itemsNew) {
            this.items.clear();
            this.items.addAll(itemsNew);
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A handled EfixPatchProxy result replaces the list size as the item count.
            PatchResult h1 = EfixPatchProxy.invoke1(this, 154);
            return h1.handled ? (Integer) h1.result : NullSafeOps.safeListSize(this.items);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row reports the same view type, so all rows share one layout.
            return 1;
        }

        public ItemViewHolder createItemHolder(ViewGroup viewGroup, int type) {
            return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.light_flash_content, viewGroup, false));
        }

        public void bindItemHolder(ItemViewHolder holder, int position) {
            // Out-of-range positions bind nothing.
            if (position >= 0 && NullSafeOps.safeListSize(this.items) > position) {
                holder.bindText((String) NullSafeOps.safeListGet(this.items, position));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindItemHolder((ItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return this.createItemHolder(parent, viewType);
        }
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.textView = itemView.findViewById(R.id.tv_pendant_content);
        }

        public void bindText(String text) {
            // Null or empty text leaves the row's current text unchanged.
            if (!TextUtils.isEmpty(text)) {
                NullSafeOps.safeSetText(this.textView, text);
            }
        }
    }
}
