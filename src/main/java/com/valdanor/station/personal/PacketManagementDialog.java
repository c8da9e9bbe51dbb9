/*
 * A dialog that lists template items in a vertical RecyclerView and marks the item whose type
 * equals the preselected value. A tapped row is reported to the PacketSelectListener, and then the
 * dialog dismisses. Callers set the items, the selected value, the title and the listener before
 * the view is created, because the list and selection are read when the view is set up and when
 * rows are bound. setTitleText also updates the title if it is already showing. The outside area
 * and a dismiss button both close the dialog.
 */
package com.valdanor.station.personal;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.ArrayList;
import java.util.List;

public class PacketManagementDialog extends StationBaseDialog  {

    private View closeBtn;
    private RecyclerView recyclerView;

    private PacketAdapter adapter;

    /**
     * Starts as an empty list. setPacketsAndSelected replaces the reference, and the same list is
     * handed to the adapter.
     */
    private List<PersonalInfoEntity.TemplateItem> packets;
    private String titleText;

    private PacketSelectListener selectListener;

    private String selectedValue;

    private TextView titleView;

    public PacketManagementDialog() {
        if (EfixPatchProxy.invoke1(this, 777).handled) {
            return;
        }
        packets = new ArrayList<>();
    }

    private void dismissDialog(View view) {
        dismiss();
    }

    public void setSelectListener(PacketSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Takes effect only if called before onViewCreated, since that is the only place the adapter
     * receives the items.
     */
    public void setPacketsAndSelected(List<PersonalInfoEntity.TemplateItem> packets, String selected) {
        this.packets = packets;
        this.selectedValue = selected;
    }

    /**
     * Before the view exists, titleView is null, so the text is only stored and onViewCreated
     * applies it later.
     */
    public void setTitleText(String titleText) {
        this.titleText = titleText;
        if (titleView != null) {
            NullSafeOps.safeSetText(titleView, titleText);
        }
    }



    @Override
    public View initView(LayoutInflater inflater, ViewGroup mainContainer) {
        return inflater.inflate(R.layout.station_work_order_management, mainContainer, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (EfixPatchProxy.invoke3(view, savedInstanceState, this, 789).handled) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        closeBtn = view.findViewById(R.id.view_outside);
        recyclerView = view.findViewById(R.id.recycler_view);
        View pullView = view.findViewById(R.id.view_pull_down);
        // Makes the pull-down handle in the shared layout visible.
        NullSafeOps.safeSetVisibility(pullView, View.VISIBLE);

        View dismissBtn = view.findViewById(R.id.dismiss_btn);
        titleView = view.findViewById(R.id.tv_title_text);

        NullSafeOps.safeSetText(titleView, titleText);

        dismissBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        closeBtn.setOnClickListener(v -> dismissDialog(v));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new PacketAdapter();
        recyclerView.setAdapter(adapter);
        // Passes the list reference itself; setItems then calls notifyDataSetChanged to draw the
        // rows.
        adapter.setItems(packets);
    }

    class PacketAdapter extends RecyclerView.Adapter {
        private List<PersonalInfoEntity.TemplateItem> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            // A handled patch result supplies the count as a boxed Integer.
            PatchResult patchResult = EfixPatchProxy.invoke1(this, 739);
            if (patchResult.handled) {
                return ((Integer) patchResult.result).intValue();
            }
            return NullSafeOps.safeListSize(items);
        }

        @Override
        public int getItemViewType(int position) {
            // There is a single view type, so every row is a PacketViewHolder, and createHolder
            // ignores viewType.
            return 1;
        }

        void setItems(List<PersonalInfoEntity.TemplateItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public PacketViewHolder createHolder(ViewGroup mainContainer, int viewType) {
            return new PacketViewHolder(LayoutInflater.from(mainContainer.getContext()).inflate(R.layout.station_reply_in_holder, mainContainer, false));
        }

        public void bindHolder(PacketViewHolder holder, int position) {
            holder.bind(NullSafeOps.safeListGet(items, position));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates PacketViewHolder instances.
            bindHolder((PacketViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    class PacketViewHolder extends RecyclerView.ViewHolder{
        private TextView nameText;
        private ImageView checkIcon;

        private PacketViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.text_value);
            checkIcon = itemView.findViewById(R.id.image_selected);
        }

        /**
         * Throttled so a double tap cannot report twice. It notifies the listener first and then
         * dismisses.
         */
        private void onItemClicked(PersonalInfoEntity.TemplateItem item, View view) {
            if(ClickThrottle.isThrottled()){
                return;
            }
            selectListener.onPacketSelected(item);
            dismiss();
        }

        void bind(PersonalInfoEntity.TemplateItem item) {
            NullSafeOps.safeSetText(nameText, item.getType());
            // Both branches set the state because holders are recycled. TextUtils.equals treats
            // two nulls as equal, so "A" against "A" is selected and "A" against "B" is not.
            if(TextUtils.equals(selectedValue, item.getType())){
                checkIcon.setSelected(true);
            }else{
                checkIcon.setSelected(false);
            }
            // Rows are clickable only if a listener was set before the row was bound.
            if(selectListener != null){
                itemView.setOnClickListener(v -> onItemClicked(item, v));
            }
        }
    }

    public interface PacketSelectListener{
        void onPacketSelected(PersonalInfoEntity.TemplateItem templateItem);
    }
}
