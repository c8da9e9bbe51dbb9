/*
 * Shows a list of SignerItem rows in a RecyclerView and lets the user mark one of them as
 * selected. setData fills the adapter's own list and stores the listener. The RecyclerView then
 * calls onCreateViewHolder to inflate a row and onBindViewHolder to pass the item at a position to
 * SignerViewHolder.bind. A click runs onItemClick, which clears selected on every item in the
 * shared list and sets it on the clicked one unless that item is checked. It then tells the
 * listener and redraws all rows, so at most one row shows as selected.
 */
package com.valdanor.station.scan_component;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.R;
import com.valdanor.station.scan_component.entity.SignerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultiSignerAdapter extends RecyclerView.Adapter {

    /**
     * setData copies items into this list rather than keeping the caller's list, so later changes
     * to the caller's list don't reach the adapter.
     */
    private List<SignerItem> signers ;
    private OnSignerSelectListener listener;

    public MultiSignerAdapter() {
        if (EfixPatchProxy.proxy(this, 2130).handled) return;
        this.signers = new ArrayList<>() ;

    }

    public void setData(List<SignerItem> signerItems, OnSignerSelectListener listener) {
        // A null list is ignored, and the current rows and listener are kept. An empty list clears
        // the rows. Nothing here notifies the adapter, so the view shows the new rows only after
        // the adapter is notified.
        if(signerItems == null) return ;
        this.signers.clear();
        this.signers.addAll(signerItems) ;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        PatchResult proxy = EfixPatchProxy.proxy(this, 2154);
        if (proxy.handled) {
            return ((Integer) proxy.result).intValue();
        }
        return NullSafeOps.safeListSize(this.signers);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (EfixPatchProxy.proxy(holder, position, this, 2153).handled) {
            return;
        }
        // bind returns at once if this lookup yields null, so the holder keeps whatever it showed
        // before.
        final SignerItem signerItem = NullSafeOps.safeListGet(this.signers, position);
        ((SignerViewHolder) holder).bind(signerItem, listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PatchResult proxy = EfixPatchProxy.proxy(parent, viewType, this, 2151);
        if (proxy.handled) {
            return (RecyclerView.ViewHolder) proxy.result;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_signer_holder, parent, false);
        return new SignerViewHolder(view);
    }

    public class SignerViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private ImageView checkIcon;
        private ConstraintLayout container;


        public SignerViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.farm_name);
            checkIcon = itemView.findViewById(R.id.check_icon);
            container = itemView.findViewById(R.id.layout_container);
        }

        private void onItemClick(SignerItem signerItem, OnSignerSelectListener listener, View v) {
            Iterator iterator = NullSafeOps.safeListIterator(signers);
            while (iterator.hasNext()) {
                ((SignerItem) iterator.next()).selected = false;
            }
            // A checked item is never marked selected. Clicking it only clears every selection,
            // yet the listener is still called with it.
            if (!signerItem.checked) {
                signerItem.selected = true;
            }
            if (listener != null) {
                listener.onSignerSelected(signerItem);
            }
            // Redraws every row, because clearing selected may have changed any of them, not just
            // the clicked one.
            notifyDataSetChanged();
        }


        public void bind(SignerItem signerItem, OnSignerSelectListener listener) {
            if (signerItem == null || signers == null) return;
            NullSafeOps.safeSetText(nameText, signerItem.description);
            // The text colour is reset on each bind because holders are reused; the selected
            // branch below overrides it.
            nameText.setTextColor(SafeCalls.parseColorSafely("#CC000000"));

            // Hidden first so that a recycled holder that showed the icon doesn't keep it. Only a
            // checked, unselected item turns it back on.
            NullSafeOps.safeSetImageVisibility(checkIcon, View.GONE);

            // Selected takes priority over checked: a selected item gets the pink background and
            // red text and never shows the check icon.
            if (signerItem.selected) {
                container.setBackgroundResource(R.drawable.bg_pink_text);
                nameText.setTextColor(SafeCalls.parseColorSafely("#E53B43"));
            } else {
                if (signerItem.checked) {
                    NullSafeOps.safeSetImageVisibility(checkIcon, View.VISIBLE);
                    container.setBackgroundResource(R.drawable.bg_gray_text_stroke);
                } else {
                    container.setBackgroundResource(R.drawable.bg_gray_text);
                }
            }
            // A new listener is set on each bind, so the click acts on the item now shown in this
            // reused holder.
            container.setOnClickListener(v -> onItemClick(signerItem, listener, v));
        }
    }

    public interface OnSignerSelectListener {
        void onSignerSelected(SignerItem signerItem);
    }
}
