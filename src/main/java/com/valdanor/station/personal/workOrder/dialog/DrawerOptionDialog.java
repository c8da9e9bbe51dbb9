/*
 * Shows a two-level picker: the left list holds template groups, and the right list holds the
 * templates of the group picked on the left. Tapping a template hands it to the selection listener
 * and closes the dialog. The setters must run before the view is created, because onViewCreated
 * reads the items and title once. Both inner adapters read and write the outer selectedFirstIndex
 * and selectedSecondIndex. Picking a group passes its templates through ItemSelectListener into
 * the second adapter, which replaces its list and redraws.
 */
package com.valdanor.station.personal.workOrder.dialog;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.support.SafeInvoker;
import com.valdanor.station.R;
import com.valdanor.station.personal.PacketManagementDialog;
import com.valdanor.station.personal.PersonalInfoEntity;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.ArrayList;
import java.util.List;

public class DrawerOptionDialog extends StationBaseDialog implements View.OnClickListener {

    private ImageView closeButton;
    private RecyclerView firstLayerView;
    private RecyclerView secondLayerView;
    private FirstLayerAdapter firstLayerAdapter;
    private SecondLayerAdapter secondLayerAdapter;
    private List<PersonalInfoEntity.TemplateGroup> firstLayerItems;
    private PacketManagementDialog.PacketSelectListener selectionCallback;

    private TextView titleView;
    private String title;
    /**
     * Starts at 0, so the first group is picked automatically when its row is first bound.
     */
    private int selectedFirstIndex = 0;
    /**
     * -1 matches no row position, so no template row is auto-selected. A group click resets it to
     * -1 for the same reason.
     */
    private int selectedSecondIndex = -1;

    /**
     * Stores the reference without copying it. onViewCreated hands it to the first adapter, so it
     * must be set before the view exists.
     */
    public void setFirstLayerItems(List<PersonalInfoEntity.TemplateGroup> items) {
        firstLayerItems = items;
    }

    /**
     * Receives the template chosen in the second list. It is called on a tap, not when a row is
     * auto-selected.
     */
    public void setSelectionCallback(PacketManagementDialog.PacketSelectListener listener){
        selectionCallback = listener;
    }

    public void setDialogTitle(String title) {
        this.title = title;
    }


    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.station_work_order_draw_option_dialog, container, false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.station_to_cancel_act_scan_induction) {
            dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        closeButton = view.findViewById(R.id.station_to_cancel_act_scan_induction);
        firstLayerView = view.findViewById(R.id.rv_first_layer_list);
        secondLayerView = view.findViewById(R.id.rv_second_layer_list);
        titleView = view.findViewById(R.id.tv_title);
        NullSafeOps.safeSetText(titleView, title);

        closeButton.setOnClickListener(this);

        firstLayerAdapter = new FirstLayerAdapter();
        // The callback uses secondLayerAdapter, which is only created further down. This works
        // because rows are bound in a later layout pass, after this method returns, not inside
        // setData.
        firstLayerAdapter.setData(firstLayerItems, new ItemSelectListener() {
            @Override
            public void onItemsSelected(List<PersonalInfoEntity.TemplateItem> items) {
                // An empty or null group clears the second list.
                if(items == null || NullSafeOps.safeListSize(items) == 0){
                    // An empty list, not null, is passed, so the second adapter still reports zero
                    // rows.
                    secondLayerAdapter.setItems(new ArrayList<PersonalInfoEntity.TemplateItem>());
                    return;
                }
                secondLayerAdapter.setItems(items);
            }
        });

        firstLayerView.setAdapter(firstLayerAdapter);
        firstLayerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));

        secondLayerAdapter = new SecondLayerAdapter();
        secondLayerView.setAdapter(secondLayerAdapter);
        secondLayerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
    }

    /**
     * 二级菜单项选择回调接口
     */
    interface ItemSelectListener {
        /**
         * 选择一组二级菜单选项
         *
         * @param items 要选择的二级菜单选项列表
         */
        void onItemsSelected(List<PersonalInfoEntity.TemplateItem> items);
    }

    /**
     * 一级列表的适配器
     */
    class FirstLayerAdapter extends RecyclerView.Adapter {
        /**
         * setData replaces this with the caller's list, which may be null. getItemCount guards
         * against that.
         */
        List<PersonalInfoEntity.TemplateGroup> items = new ArrayList<PersonalInfoEntity.TemplateGroup>();
        ItemSelectListener itemCallback;
        /**
         * The highlighted row's text view. Holders are recycled, so the highlight is tracked by
         * view, while selectedFirstIndex tracks the position.
         */
        TextView lastSelectedTextView;
        /**
         * Shared by all rows, so the default group is reported to the listener only once per
         * adapter, not on every rebind.
         */
        boolean autoSelected = false;

        class FirstLayerViewHolder extends RecyclerView.ViewHolder {

            TextView nameText;

            public FirstLayerViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tv_first_layer_item);
            }

            /**
             * Does nothing if this view is already the highlighted one at the selected index.
             * Otherwise it moves the highlight, sends the group's templates to the second list and
             * records the index. On first bind, lastSelectedTextView is null, so row 0 passes the
             * check.
             */
            public void selectItem(PersonalInfoEntity.TemplateGroup item, int index) {
                if (nameText != lastSelectedTextView || index != selectedFirstIndex) {
                    SafeInvoker.acceptIfPresent(lastSelectedTextView, this::deselectText);
                    SafeInvoker.acceptIfPresent(nameText, this::selectText);
                    lastSelectedTextView = nameText;
                    SafeInvoker.acceptIfPresent(itemCallback, listener -> notifyCallback(item, listener));
                    // Recorded after the callback, so the listener runs while the old index is
                    // still stored.
                    selectedFirstIndex = index;
                }
            }

            private void notifyCallback(PersonalInfoEntity.TemplateGroup item, ItemSelectListener listener) {
                listener.onItemsSelected(item.getTemplates());
            }

            private void deselectText(TextView textView) {
                textView.setSelected(false);
                textView.setBackgroundColor(SafeCalls.parseColorSafely("#00000000"));
            }

            private void selectText(TextView textView) {
                textView.setSelected(true);
                textView.setBackgroundColor(SafeCalls.parseColorSafely("#FFFFFFFF"));
            }

            /**
             * The reset happens after selectItem has queued the second list's refresh but before
             * its rows bind. So the new list starts with nothing auto-selected.
             */
            private void onItemClicked(PersonalInfoEntity.TemplateGroup item, int index, View view) {
                selectItem(item, index);
                selectedSecondIndex = -1;
            }

            /**
             * A null item returns at once and leaves the row as it was.
             */
            public void bindItem(PersonalInfoEntity.TemplateGroup item, int index) {
                if (item == null) {
                    return;
                }
                // Resets the recycled view's selected state and background colour; the row of the
                // group already picked is highlighted again.
                if (index == selectedFirstIndex && lastSelectedTextView != null) {
                    selectText(nameText);
                    lastSelectedTextView = nameText;
                } else {
                    deselectText(nameText);
                }
                NullSafeOps.safeSetText(nameText, item.getMainType());


                FirstLayerViewHolder self = this;
                // The listener is set again on each bind, so it always captures this binding's
                // item and position.
                nameText.setOnClickListener(view -> self.onItemClicked(item, index, view));

                // Auto-select the default option on first load
                if (index == selectedFirstIndex && !autoSelected) {
                    selectItem(item, index);
                    autoSelected = true;
                }
            }
        }

        public FirstLayerViewHolder createFirstLayerViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_fisrt_layer_item, parent, false);
            return new FirstLayerViewHolder(view);
        }

        public void bindFirstLayerViewHolder(FirstLayerViewHolder holder, int position) {
            // 通过校验边界，可以避免潜在的数组越界异常。
            if (NullSafeOps.safeListSize(items) > position) {
                holder.bindItem(NullSafeOps.safeListGet(items, position), position);
            }
        }


        @Override
        public int getItemCount() {
            // setData may have stored null, so that case returns 0 rows.
            return items == null ? 0 : NullSafeOps.safeListSize(items);
        }

        /**
         * Keeps the caller's list by reference, so later changes to it show up after the next
         * notify.
         */
        public void setData(List<PersonalInfoEntity.TemplateGroup> items, ItemSelectListener itemCallback) {
            this.itemCallback = itemCallback;
            this.items = items;
            notifyDataSetChanged();
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only FirstLayerViewHolder is ever created, so the cast in onBindViewHolder holds.
            return createFirstLayerViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindFirstLayerViewHolder((FirstLayerViewHolder) holder, position);
        }
    }

    /**
     * 二级菜单列表的适配器
     */
    class SecondLayerAdapter extends RecyclerView.Adapter {

        /**
         * Shared across holders, so picking one row can clear the selected state of a different
         * row's text.
         */
        TextView lastSelectedText;
        ImageView lastCheckIcon;
        List<PersonalInfoEntity.TemplateItem> secondLayerItems = new ArrayList<>();

        class SecondLayerViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            ImageView checkIcon;
            /**
             * Kept per holder, unlike the first adapter's single flag. Each holder auto-selects at
             * most once.
             */
            boolean hasAutoSelected = false;

            public SecondLayerViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tv_chosen);
                checkIcon = itemView.findViewById(R.id.iv_check);
            }

            private void hideCheck(ImageView checkIcon1) {
                NullSafeOps.safeSetImageVisibility(checkIcon1, View.GONE);
            }

            private void deselectText(TextView nameText1) {
                nameText1.setSelected(false);
            }

            private void showCheck(ImageView checkIcon1) {
                NullSafeOps.safeSetImageVisibility(checkIcon1, View.VISIBLE);
            }

            private void selectText(TextView nameText1) {
                nameText1.setSelected(true);
            }

            private void notifyCallback(PersonalInfoEntity.TemplateItem item, PacketManagementDialog.PacketSelectListener listener) {
                listener.onPacketSelected(item);
            }

            /**
             * Marks this row and clears the previous text. When callback is false, the listener is
             * told about the item. When isClicked is true, the dialog closes. Taps pass (true,
             * false), so they report and close. Auto-selection passes (false, true), so it only
             * restores the highlight.
             */
            private void selectItem(PersonalInfoEntity.TemplateItem item, int index,boolean isClicked, boolean callback) {
                SafeInvoker.acceptIfPresent(nameText, this::selectText);
                SafeInvoker.acceptIfPresent(checkIcon, this::showCheck);
                SafeInvoker.acceptIfPresent(lastSelectedText, this::deselectText);
                SafeInvoker.acceptIfPresent(lastCheckIcon, this::hideCheck);

                lastSelectedText = nameText;

                if(!callback){
                    SafeInvoker.acceptIfPresent(selectionCallback, listener -> notifyCallback(item, listener));
                }

                // Stored in the dialog, so it outlives this adapter's list. A group click sets it
                // back to -1.
                selectedSecondIndex = index;
                if(isClicked)
                    DrawerOptionDialog.this.dismiss(); // 点击后关闭弹窗
            }

            public void bindItem(PersonalInfoEntity.TemplateItem item, int index) {
                if (item == null) {
                    return;
                }
                // Clears a recycled row's check mark and selected state before this item's state
                // is applied.
                NullSafeOps.safeSetImageVisibility(checkIcon, View.GONE);
                nameText.setSelected(false);

                NullSafeOps.safeSetText(nameText, item.getType());

                nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectItem(item, index,true,false);
                    }
                });

                // Auto-select the default second-level option on first load
                if (index == selectedSecondIndex && !hasAutoSelected) {
                    selectItem(item, index,false,true);
                    hasAutoSelected = true;
                }

            }
        }

        public SecondLayerViewHolder createSecondLayerViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_second_layer_item, parent, false);
            return new SecondLayerViewHolder(view);
        }

        public void bindSecondLayerViewHolder(SecondLayerViewHolder holder, int position) {
            // Guards against a position beyond the current list, for example while a replacement
            // is pending.
            if (NullSafeOps.safeListSize(secondLayerItems) > position) {
                holder.bindItem(NullSafeOps.safeListGet(secondLayerItems, position), position);
            }
        }



        @Override
        public int getItemCount() {
            return NullSafeOps.safeListSize(secondLayerItems);
        }

        /**
         * Replaces the list by reference and redraws every row. Each row then rebinds and resets
         * its selection state.
         */
        public void setItems(List<PersonalInfoEntity.TemplateItem> items) {
            secondLayerItems = items;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSecondLayerViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSecondLayerViewHolder((SecondLayerViewHolder) holder, position);
        }
    }
}
