/*
 * Shows the customer details of one lookup result as tappable cards in a RecyclerView. Callers
 * hand over the result with setPhoneInfo, and the click listener plus the popup that hosts the
 * list with setListener. The RecyclerView then sizes the list through getItemCount, makes holders
 * through createCardHolder, and fills them through bindCard, which passes each detail to
 * PhoneCardHolder.bind. Neither setter notifies the RecyclerView, so both belong before the
 * adapter is attached, as PhoneMatchPopup does. A tap on a card reports its detail to the listener
 * and then closes the popup.
 */
package com.valdanor.station.scan_component;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.R;
import com.valdanor.station.entity.BannerStyleEntity;
import com.valdanor.station.scan_component.entity.CustomerInfoResponse;
import com.valdanor.station.uikit.widgets.GradientTagTextView;

public class PhoneCardAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private CustomerInfoResponse.CustomerInfoResult phoneInfo;
    private OnCardClickListener listener;
    /**
     * Popup holding the list; a card tap dismisses it when it is set, and it may be null.
     */
    private PopupWindow popupWindow;

    public PhoneCardAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public PhoneCardHolder createCardHolder(ViewGroup parent, int viewType) {
        View cardView = inflater.inflate(R.layout.station_popup_phone_card, parent, false);
        return new PhoneCardHolder(cardView);
    }

    @Override
    public int getItemCount() {
        // patch hook: returns early when a loaded patch handles this call
        PatchResult patchResult = EfixPatchProxy.proxyNoArgs(this, 2085);
        if (patchResult.isPatched) {
            return (Integer) patchResult.result;
        }
        // The count is the size of the detail list, or 0 when no result or no detail list was set,
        // so an empty adapter renders nothing.
        if (phoneInfo == null) {
            return 0;
        } else if (phoneInfo.detail != null) {
            return NullSafeOps.safeListSize(phoneInfo.detail);
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int i) {
        // Each position is its own view type, so holders are never recycled across positions;
        // onCreateViewHolder ignores the type and always inflates the same card layout.
        return i;
    }

    public void bindCard(PhoneCardHolder holder, int position) {
        if (phoneInfo == null) {
            return;
        }
        if (phoneInfo.detail == null) {
            return;
        }

        // A position past the end of the list leaves the holder as it was instead of throwing.
        if (NullSafeOps.safeListSize(phoneInfo.detail) > position) {
            holder.bind(NullSafeOps.safeListGet(phoneInfo.detail, position), listener, popupWindow);
        }
    }

    public void setPhoneInfo(CustomerInfoResponse.CustomerInfoResult result) {
        phoneInfo = result;
    }

    public void setListener(OnCardClickListener listener, PopupWindow popupWindow) {
        this.listener = listener;
        this.popupWindow = popupWindow;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, int i) {
        // The cast holds because every holder comes from createCardHolder.
        bindCard((PhoneCardHolder) recyclerViewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createCardHolder(viewGroup, i);
    }


    public interface OnCardClickListener {
        void onCardClick(CustomerInfoResponse.CustomerInfoResult.CustomerDetail customerDetail);
    }

    public class PhoneCardHolder extends RecyclerView.ViewHolder {

        private View cardView;
        private TextView nameText;
        private TextView phoneText;
        private GradientTagTextView tagView;

        private PhoneCardHolder(View view) {
            super(view);
            cardView = view;
            nameText = view.findViewById(R.id.tv_main_content);
            phoneText = view.findViewById(R.id.tv_sub_content2);
            tagView = view.findViewById(R.id.tv_card_tag);
        }

        public void bind(CustomerInfoResponse.CustomerInfoResult.CustomerDetail customerDetail, OnCardClickListener listener, PopupWindow popupWindow) {
            if (customerDetail == null) {
                return;
            }
            //手机号
            NullSafeOps.safeSetText(nameText, customerDetail.mobile);
            //主体姓名
            NullSafeOps.safeSetText(phoneText, customerDetail.customerName);
            // The second line is hidden when the customer name is null or empty.
            phoneText.setVisibility(TextUtils.isEmpty(customerDetail.customerName) ? View.GONE : View.VISIBLE);
            //标签
            boolean showTag = false;
            BannerStyleEntity styleEntity = customerDetail.tempCustomerTag;
            // Host type 2 takes its tag style from the first entry of labelList, or has none when
            // that list is null or empty; any other host type uses tempCustomerTag.
            if (AppSession.getInstance().getUserInfo().getHostType() == 2) {
                if (customerDetail.labelList != null && NullSafeOps.safeListSize(customerDetail.labelList) > 0) {
                    styleEntity = NullSafeOps.safeListGet(customerDetail.labelList, 0);
                } else {
                    styleEntity = null;
                }
            }
            // The tag shows only when mobileType is "1" and a style was chosen above; for example,
            // host type 2 with an empty labelList hides the tag even when mobileType is "1".
            if (NullSafeOps.safeStringEquals("1", customerDetail.mobileType) && styleEntity != null) {
                showTag = true;
            }
            tagView.setVisibility(showTag ? View.VISIBLE : View.GONE);
            if (showTag) {
                tagView.bindEntity(styleEntity);
            }
            //点击事件
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new click handler is set on every bind because holders are reused, so it
                    // always captures the detail bound last; the listener runs before the popup
                    // closes.
                    if (listener != null) {
                        listener.onCardClick(customerDetail);
                    }
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            });
        }

    }

}
