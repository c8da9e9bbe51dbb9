/*
 * Binds ContractCardEntity items into a multitype list. The binder creates each holder with its
 * action listener, selection flag, selector and hidePhone flag, then binds every card with the
 * shared params map. The holder fills the checkbox, name line, tags, communication records and a
 * row of buttons built from the card's button list. Checkbox taps go to the
 * ContractCardClickListener. Button taps are routed by their type code to the ContractCardListener
 * and can also fire event tracking with the params map. Each button keeps the map reference it was
 * bound with, so a later setParams reaches only cards bound after it.
 */
package com.valdanor.station.communicated.contract;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.communicated.binding.CommunicateListBinder;
import com.valdanor.station.communicated.entities.ContractCardEntity;
import com.valdanor.station.entity.BasePackageEntity;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.uikit.util.TagViewUtils;
import com.valdanor.station.uikit.util.ViewBgUtil;
import com.valdanor.station.uikit.widgets.LabelLayout;
import com.valdanor.station.uikit.widgets.TagContainer;

import java.util.List;
import java.util.Map;

import me.drakeet.multitype.ItemViewBinder;

public class ContractCardAdapter extends ItemViewBinder<ContractCardEntity, ContractCardAdapter.ContractCardViewHolder> {

    private com.valdanor.station.communicated.ContractCardListener actionListener;
    private com.valdanor.station.communicated.ContractCardClickListener selector;
    private Map<String, String> params;
    private boolean selectable;
    private boolean hidePhone;

    /**
     * Leaves selectable and hidePhone false and selector null, so the checkbox is hidden, cards
     * are marked to show the phone, and check taps do nothing.
     */
    public ContractCardAdapter(com.valdanor.station.communicated.ContractCardListener listener) {
        this.actionListener = listener;
    }


    public ContractCardAdapter(com.valdanor.station.communicated.ContractCardListener listener, boolean selectable, com.valdanor.station.communicated.ContractCardClickListener contractCardClickListener, boolean hidePhone) {
        this.hidePhone = hidePhone;
        this.selectable = selectable;
        this.selector = contractCardClickListener;
        this.actionListener = listener;
    }


    /**
     * The map is read at bind time and captured by that card's button click handlers.
     */
    public void setParams(Map<String, String> map) {
        this.params = map;
    }

    protected void bindItem(ContractCardViewHolder contractCardViewHolder, ContractCardEntity contractCardEntity) {
        contractCardViewHolder.bind(contractCardEntity, this.params);
    }

    protected ContractCardViewHolder createHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return ContractCardViewHolder.create(layoutInflater, viewGroup, this.actionListener, this.selectable, this.selector, this.hidePhone);
    }

    /**
     * The list adapter hands each card, and a holder made by createHolder, to the typed methods.
     */
    @Override
    protected void onBindViewHolder(ContractCardViewHolder viewHolder, ContractCardEntity item) {
        bindItem(viewHolder, item);
    }

    @Override
    protected ContractCardViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return createHolder(layoutInflater, viewGroup);
    }


    static class ContractCardViewHolder extends RecyclerView.ViewHolder {
        private com.valdanor.station.communicated.ContractCardListener actionListener;
        private TextView nameText;
        private LinearLayout communicateLayout;
        private TagContainer tagContainer;
        private LabelLayout labelLayout;
        private boolean selectable;
        private boolean hidePhone;
        private ImageView checkBox;
        com.valdanor.station.communicated.ContractCardClickListener selector;

        /**
         * Inflates without attaching to the parent, because the list attaches the item view
         * itself.
         */
        public static ContractCardViewHolder create(LayoutInflater layoutInflater, ViewGroup viewGroup, com.valdanor.station.communicated.ContractCardListener listener, boolean selectable, com.valdanor.station.communicated.ContractCardClickListener selector, boolean hidePhone) {
            return new ContractCardViewHolder(layoutInflater.inflate(R.layout.station_holder_need_contract_card, viewGroup, false), listener, selectable, selector, hidePhone);
        }

        private ContractCardViewHolder(View view, com.valdanor.station.communicated.ContractCardListener listener, boolean selectable, com.valdanor.station.communicated.ContractCardClickListener selector, boolean hidePhone) {
            super(view);
            this.hidePhone = hidePhone;
            this.selector = selector;
            this.selectable = selectable;
            this.actionListener = listener;
            this.checkBox = (ImageView) view.findViewById(R.id.iv_check_box);
            this.nameText = (TextView) view.findViewById(R.id.tv_name);
            this.tagContainer = (TagContainer) view.findViewById(R.id.tag_container);
            this.communicateLayout = (LinearLayout) view.findViewById(R.id.communicate_layout);
            this.labelLayout = (LabelLayout) view.findViewById(R.id.label_layout);
        }

        /**
         * Every view is reset from the entity because holders are reused. Without this, a card
         * could keep the previous card's check state, name, records or buttons.
         */
        public void bind(ContractCardEntity contractCardEntity, Map<String, String> map) {
            if (contractCardEntity == null) {
                return;
            }
            // The check state is restored from the entity, and a card whose optional flag is false
            // shows a disabled checkbox.
            if (this.selectable) {
                NullSafeOps.safeSetImageVisibility(this.checkBox, View.VISIBLE);
                NullSafeOps.safeSetImageVisibility(this.checkBox, View.VISIBLE);
                this.checkBox.setEnabled(contractCardEntity.optional);
                this.checkBox.setSelected(contractCardEntity.isSelect());
            } else {
                NullSafeOps.safeSetImageVisibility(this.checkBox, View.GONE);
            }
            // The listener is set even when the checkbox is hidden; onCheckClick enforces the
            // enabled and selector conditions itself.
            this.checkBox.setOnClickListener(view -> onCheckClick(contractCardEntity, view));
            // The name starts hidden. With a mobile number it shows "name mobile"; without one it
            // shows the name alone, or stays hidden if the name is empty too.
            this.nameText.setVisibility(View.GONE);
            if (TextUtils.isEmpty(contractCardEntity.mobile)) {
                if (!TextUtils.isEmpty(contractCardEntity.customerName)) {
                    NullSafeOps.safeSetText(this.nameText, contractCardEntity.customerName);
                    this.nameText.setVisibility(View.VISIBLE);
                }
            } else {
                this.nameText.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(this.nameText, contractCardEntity.customerName + " " + contractCardEntity.mobile);
            }
            // The holder's hidePhone flag is written onto the entity as showPhone, the inverse
            // value.
            if (!this.hidePhone) {
                contractCardEntity.showPhone = true;
            } else {
                contractCardEntity.showPhone = false;
            }
            TagViewUtils.addTagViews(this.tagContainer, contractCardEntity.getTagList());

            // 通话记录
            CommunicateListBinder.bindCommunicates(this.communicateLayout, contractCardEntity.getCommunicates());

            // button列表
            this.labelLayout.removeAllViews();
            // Buttons are added from the last index down to 0, after removeAllViews has cleared
            // the earlier card's buttons. For three buttons, indices 2, 1, 0 are added in that
            // order, and only index 0, added last, gets a zero left margin.
            List<BasePackageEntity.BtnEntity> buttonList = contractCardEntity.getBtnList();
            for (int i = NullSafeOps.safeListSize(buttonList) - 1; i >= 0; i--) {
                BasePackageEntity.BtnEntity btnEntity = NullSafeOps.safeListGet(buttonList, i);
                if (btnEntity == null) {
                    continue;
                }
                // Inflated with no parent, so the layout params below are set explicitly rather
                // than taken from the XML root.
                TextView labelTextView = (TextView) LayoutInflater.from(this.labelLayout.getContext()).inflate(R.layout.station_btn_textview, null);
                // 绘制背景
                ViewBgUtil.setRoundedBackgroundWithStroke(
                        labelTextView,
                        ColorParser.parseColor(btnEntity.bg_color),
                        ColorParser.parseColor(btnEntity.bg_color),
                        ScreenUtil.dip2px(4.0F),
                        ScreenUtil.dip2px(1.0F),
                        ColorParser.parseColor(btnEntity.border_color),
                        ColorParser.parseColor(btnEntity.border_color));
                labelTextView.setTextColor(ColorParser.parseColor(btnEntity.title_color));
                NullSafeOps.safeSetText(labelTextView, btnEntity.title);
                // The tag stores the button's type code, which onButtonClick reads back to choose
                // a callback.
                labelTextView.setTag(Integer.valueOf(btnEntity.type));
                // Width is the measured title text plus the left and right padding. A 60px title
                // with 12px padding on each side gives 84px; a null title is measured as "".
                // Height is fixed at 32dp.
                int measureText = (int) (labelTextView.getPaint().measureText(btnEntity.title == null ? "" : btnEntity.title) + labelTextView.getPaddingLeft() + labelTextView.getPaddingRight());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(measureText, ScreenUtil.dip2px(32.0F));
                layoutParams.setMargins(i == 0 ? 0 : ScreenUtil.dip2px(4.0F), ScreenUtil.dip2px(4.0F), ScreenUtil.dip2px(4.0F), 0);
                labelTextView.setLayoutParams(layoutParams);
                labelTextView.setOnClickListener(view -> onButtonClick(contractCardEntity, btnEntity, map, view));
                this.labelLayout.addView(labelTextView);
            }
        }

        /**
         * Deselecting is always allowed. Selecting additionally requires selector.canSelectMore(),
         * which lets the selector cap how many cards are chosen.
         */
        private void onCheckClick(ContractCardEntity contractCardEntity, View view) {
            // Taps are dropped while ClickThrottle is active or the checkbox is disabled. The view
            // and the entity are flipped before onItemClick, so the selector sees the new state.
            if (!ClickThrottle.isThrottled() && this.checkBox.isEnabled() && this.selector != null && (this.checkBox.isSelected() || this.selector.canSelectMore())) {
                boolean newState = !this.checkBox.isSelected();
                this.checkBox.setSelected(newState);
                contractCardEntity.setSelect(newState);
                this.selector.onItemClick(contractCardEntity);
            }
        }

        /**
         * Only type codes -1, 1, 8 and 9 trigger a listener callback; any other type just skips
         * the switch. Tracking still fires when track_info is present, but the throttle or a null
         * listener blocks both.
         */
        private void onButtonClick(ContractCardEntity contractCardEntity, BasePackageEntity.BtnEntity btnEntity, Map map, View view) {
            if (!ClickThrottle.isThrottled() && this.actionListener != null) {
                if (view.getTag() instanceof Integer) {
                    // the button tag holds its type code
                    switch (UnboxGuard.unboxInteger((Integer) view.getTag())) {
                        case -1:
                            this.actionListener.onTypeMinus1Click(contractCardEntity);
                            break;
                        case 1:
                            this.actionListener.onType1Click(contractCardEntity);
                            break;
                        case 8:
                            this.actionListener.onType8Click(contractCardEntity);
                            break;
                        case 9:
                            this.actionListener.onType9Click(contractCardEntity);
                            break;
                    }
                }
                if (btnEntity.track_info != null) {
                    // The map here is the adapter's params captured when this card was bound.
                    EventTracker.track(null, map, btnEntity.track_info, true);
                }
            }
        }
    }
}
