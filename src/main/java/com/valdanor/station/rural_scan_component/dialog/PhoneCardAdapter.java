/*
 * Lists RuralCustomerInfo entries as cards, each showing the number, the name and the first label
 * as a gradient tag. A tap reports the customer to PhoneCardListener and then dismisses the
 * PopupWindow; setListener supplies both together, and they are read when a card is bound.
 * getItemViewType returns the position, so every position has its own view type and holders are
 * not reused across positions. onCreateViewHolder and onBindViewHolder delegate to createHolder
 * and bindHolder.
 */
package com.valdanor.station.rural_scan_component.dialog;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.station.R;
import com.valdanor.station.entity.BannerStyleEntity;
import com.valdanor.station.rural.foundation.label.RuralLabelDtoEntity;
import com.valdanor.station.rural_scan_component.entity.RuralCustomerInfo;
import com.valdanor.station.uikit.widgets.GradientTagTextView;

import java.util.List;

public class PhoneCardAdapter extends RecyclerView.Adapter {
    private List<RuralCustomerInfo> customers;
    private LayoutInflater inflater;
    private PhoneCardListener listener;
    private PopupWindow popupWindow;

    public PhoneCardAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Ignores the view type i, so every card uses the same layout.
     */
    public PhoneCardHolder createHolder(ViewGroup viewGroup, int i) {
        View inflate = this.inflater.inflate(R.layout.station_popup_phone_card, viewGroup, false);
        return new PhoneCardHolder(inflate);
    }

    @Override
    public int getItemCount() {
        // If the patch proxy handles the call, its result is returned; otherwise a list that was
        // never set counts as zero cards.
        PatchResult patchResult = EfixPatchProxy.invoke1(this, 1751);
        if (patchResult.handled) {
            return (Integer) patchResult.result;
        }
        if (this.customers == null) {
            return 0;
        }
        return NullSafeOps.safeListSize(this.customers);
    }

    @Override
    public int getItemViewType(int i) {
        return i;
    }

    /**
     * Skips positions past the end of the list, leaving that card unbound.
     */
    public void bindHolder(PhoneCardHolder phoneCardHolder, int i) {
        List<RuralCustomerInfo> list = this.customers;
        if (list != null && NullSafeOps.safeListSize(list) > i) {
            phoneCardHolder.bind(NullSafeOps.safeListGet(this.customers, i), this.listener, this.popupWindow);
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy and does not notify. Changes made through
     * either reference show after the next refresh.
     */
    public void setCustomers(List<RuralCustomerInfo> list) {
        this.customers = list;
    }

    public void setListener(PhoneCardListener phoneCardListener, PopupWindow popupWindow) {
        this.listener = phoneCardListener;
        this.popupWindow = popupWindow;
    }

    /**
     * A non-static inner class whose private constructor limits creation to createHolder.
     */
    public class PhoneCardHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView mobileView;
        private TextView nameView;
        private GradientTagTextView tagView;

        private PhoneCardHolder(View view) {
            super(view);
            this.rootView = view;
            this.mobileView = (TextView) view.findViewById(R.id.tv_sub_content2);
            this.nameView = (TextView) view.findViewById(R.id.tv_main_content);
            // shorten long names to six characters followed by an ellipsis
            this.nameView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // For example, "ABCDEFGH" becomes "ABCDEF...". The watcher is detached during
                    // its own setText because the result is still longer than six characters and
                    // would otherwise trigger it again endlessly.
                    if (editable.length() > 6) {
                        PhoneCardHolder.this.nameView.removeTextChangedListener(this);
                        String shortName = SafeOperations.safeSubstringRange(editable.toString(), 0, 6);
                        NullSafeOps.setText(PhoneCardHolder.this.nameView, shortName+"...");
                        PhoneCardHolder.this.nameView.addTextChangedListener(this);
                    }
                }
            });
            this.tagView = (GradientTagTextView) view.findViewById(R.id.tv_card_tag);
        }

        public void bind(RuralCustomerInfo ruralCustomerInfo, PhoneCardListener phoneCardListener, PopupWindow popupWindow) {
            if (ruralCustomerInfo == null) {
                return;
            }
            NullSafeOps.setText(this.mobileView, ruralCustomerInfo.customerMobile);
            NullSafeOps.setText(this.nameView, ruralCustomerInfo.customerName);
            this.nameView.setVisibility(TextUtils.isEmpty(ruralCustomerInfo.customerName) ? View.GONE : View.VISIBLE);
            // Only the first label is used, and only when it is non-null; otherwise the tag is
            // hidden.
            boolean hasLabel = ruralCustomerInfo.labelList != null && NullSafeOps.safeListSize(ruralCustomerInfo.labelList) > 0 && NullSafeOps.safeListGet(ruralCustomerInfo.labelList, 0) != null;
            this.tagView.setVisibility(hasLabel ? View.VISIBLE : View.GONE);
            if (hasLabel) {
                RuralLabelDtoEntity ruralLabelDtoEntity = NullSafeOps.safeListGet(ruralCustomerInfo.labelList, 0);
                // Copies the label's text and colours into a BannerStyleEntity, the form
                // GradientTagTextView binds.
                BannerStyleEntity bannerStyleEntity = new BannerStyleEntity();
                bannerStyleEntity.text = ruralLabelDtoEntity.text;
                bannerStyleEntity.textColor = ruralLabelDtoEntity.textColor;
                bannerStyleEntity.startColor = ruralLabelDtoEntity.startColor;
                bannerStyleEntity.endColor = ruralLabelDtoEntity.endColor;
                this.tagView.bindEntity(bannerStyleEntity);
            }
            // The listener is notified before the popup is dismissed, and either may be null.
            this.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (phoneCardListener != null) {
                        phoneCardListener.onItemSelected(ruralCustomerInfo);
                    }
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast assumes every holder came from createHolder, which is always the case through
        // onCreateViewHolder.
        bindHolder((PhoneCardHolder) holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    public interface PhoneCardListener {
        void onItemSelected(RuralCustomerInfo ruralCustomerInfo);
    }
}
