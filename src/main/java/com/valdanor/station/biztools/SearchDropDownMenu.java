/*
 * Builds and shows a popup list of search matches below an anchor view, either from an aggregated
 * search result or from a list of receivers converted into the same item type. Both show methods
 * size the popup, fill a MenuAdapter whose rows are ItemViewHolder instances, write a summary line
 * with the counts highlighted, and drop the window 6 dp below the anchor. Tapping a row passes the
 * chosen mobile or name to the StateCallback and closes the popup through dismissMenu. In mobile
 * mode each row has a check control that requests the full mobile from one of two endpoints,
 * chosen by the ruralMode flag set at construction, and shows or reverts the row depending on the
 * reply.
 */
package com.valdanor.station.biztools;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.efix.g;
import com.android.efix.h;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.biztools.packetDetail.ReceiverInfo;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.DecryptResponse;
import com.valdanor.station.entity.RuralDecryptResponse;
import com.valdanor.station.entity.SearchListEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SearchDropDownMenu {
    /**
     * Set once per instance; onCheckClick reads it to pick the endpoint and parameter name each
     * row uses to reveal a mobile.
     */
    private final boolean ruralMode;
    /**
     * Holds only the most recently shown popup, because each show call replaces it, so dismissMenu
     * closes that one alone.
     */
    private PopupWindow popupWindow;
    private View menuView;
    private TextView summaryText;
    private RecyclerView menuRecyclerView;

    public SearchDropDownMenu(boolean ruralMode){
        this.ruralMode = ruralMode;
    }

    /**
     * Shows the aggregated result's items, with the result's searchType as the adapter mode, so
     * type 1 lists mobiles with check controls and any other type lists names.
     */
    public void showAggregationMenu(View view, Activity activity, StateCallback stateCallback, SearchListEntity.Result result, int horizontalMarginDp) {
        Context applicationContext = activity.getApplicationContext();
        popupWindow = new PopupWindow(applicationContext) {
            @Override
            public void dismiss() {
                super.dismiss();
            }
        };
        LayoutInflater inflater = LayoutInflater.from(applicationContext);
        List<SearchListEntity.Result.AggregationItem> list = result.mAggregationData;
        // Each row takes 58 dp plus 36 dp for the summary, so 3 items need 210 dp and 6 items need
        // 384 dp.
        int contentHeight = ScreenUtil.dip2px(SafeCalls.size(list) * 58 + 36);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // On a PDA the cap is the space from the anchor's bottom edge to the screen bottom less 80
        // dp; elsewhere it is a fixed 355 dp, so 6 items (384 dp) get a scrolling list.
        popupWindow.setHeight(Math.min(contentHeight, AppInfo.isPda() ? ScreenUtil.getDisplayHeight() - SafeCalls.get(location, 1) - view.getHeight() - ScreenUtil.dip2px(80.0f) : ScreenUtil.dip2px(355.0f)));
        // The margin is taken from both sides, so a margin of 12 dp leaves the screen width minus
        // 24 dp.
        popupWindow.setWidth((ScreenUtil.getDisplayWidth() - ScreenUtil.dip2px((float) horizontalMarginDp)) - ScreenUtil.dip2px((float) horizontalMarginDp));
        popupWindow.setClippingEnabled(false);
        popupWindow.setElevation((float) ScreenUtil.dip2px(3.0f));
        MenuAdapter menuAdapter = new MenuAdapter(applicationContext);
        menuAdapter.setListener(stateCallback);
        menuAdapter.setItems(list, result.searchType);

        menuView = inflater.inflate(R.layout.search_drop_down_menu, null);
        menuRecyclerView = (RecyclerView) menuView.findViewById(R.id.menu_view);
        summaryText = (TextView) menuView.findViewById(R.id.summary_text);
        // Text layout is "查询到", the item count, "个不同", then "手机号，" (4 chars) for type 1 or "姓名，"
        // (3 chars) otherwise, then the package count and suffix.
        SpannableString spannableString = new SpannableString("查询到" + result.itemCount + "个不同" + (result.searchType == 1 ? "手机号，" : "姓名，") + result.pkgCount + "个" + result.suffix);
        if (!TextUtils.isEmpty(result.itemCount)) {
            // The item count always starts at index 3, after the three-character prefix; with
            // itemCount "12" the span covers indices 3 to 5.
            spannableString.setSpan(new ForegroundColorSpan(SafeCalls.parseColor("#E53B43")), 3, 3 + SafeCalls.length(result.itemCount), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!TextUtils.isEmpty(result.pkgCount)) {
                // start of the package count, after the item count and the text around it
                int offset = result.searchType == 1 ? 10 : 9;
                // Offset is 3 + 3 + 4 = 10 for type 1, or 3 + 3 + 3 = 9 otherwise; with itemCount
                // "12" and type 1 the package count starts at index 12.
                spannableString.setSpan(new ForegroundColorSpan(SafeCalls.parseColor("#E53B43")), SafeCalls.length(result.itemCount) + offset, SafeCalls.length(result.itemCount) + offset + SafeCalls.length(result.pkgCount), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        SafeCalls.setText(summaryText, spannableString);
        menuRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        menuRecyclerView.setLayoutManager(new LinearLayoutManager(applicationContext));
        menuRecyclerView.setAdapter(menuAdapter);
        popupWindow.setContentView(menuView);
        // Background, outside-touchable and focusable are set together so a tap outside the window
        // or the back key closes it.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        IntentSender.showDropDownWithOffset(popupWindow, view, 0, ScreenUtil.dip2px(6.0f));
    }

    /**
     * Shows receivers as a mobile-mode list; each ReceiverInfo is mapped to an AggregationItem so
     * the same adapter and row binding serve both menus.
     */
    public void showPacketMenu(View view, List<ReceiverInfo> data, StateCallback stateCallback) {
        Context context = view.getContext();
        popupWindow = new PopupWindow(context) {
            @Override
            public void dismiss() {
                super.dismiss();
            }
        };
        Context applicationContext = context;
        LayoutInflater inflater = LayoutInflater.from(applicationContext);
        int contentHeight = ScreenUtil.dip2px(SafeCalls.size(data) * 58 + 36);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        popupWindow.setHeight(Math.min(contentHeight, AppInfo.isPda() ? ScreenUtil.getDisplayHeight() - SafeCalls.get(location, 1) - view.getHeight() - ScreenUtil.dip2px(80.0f) : ScreenUtil.dip2px(355.0f)));
        // Unlike the aggregation menu, the side margins here are a fixed 12 dp each.
        popupWindow.setWidth((ScreenUtil.getDisplayWidth() - ScreenUtil.dip2px(12.0f)) - ScreenUtil.dip2px(12.0f));
        popupWindow.setClippingEnabled(false);
        popupWindow.setElevation((float) ScreenUtil.dip2px(3.0f));
        MenuAdapter menuAdapter = new MenuAdapter(applicationContext);
        menuAdapter.setListener(stateCallback);
        List<SearchListEntity.Result.AggregationItem> items = new ArrayList<>();
        Iterator it = SafeCalls.iterator(data);
        // Null receivers are skipped, so the adapter may hold fewer rows than data has entries.
        while (it.hasNext()) {
            ReceiverInfo next = (ReceiverInfo) it.next();
            if (next != null) {
                SearchListEntity.Result.AggregationItem aggregationItem = new SearchListEntity.Result.AggregationItem();
                // Becomes text like "3个待出库" when a waiting count is present, and an empty string
                // otherwise.
                aggregationItem.countDesc = !TextUtils.isEmpty(next.waitStockOutCount) ? next.waitStockOutCount + "个待出库" : "";
                aggregationItem.name = next.receiverName;
                aggregationItem.mobile = next.receiverMobile;
                aggregationItem.displayName = next.desensitizeName;
                aggregationItem.displayMobile = next.desensitizeMobile;
                // The site order number is stored as decryptId, the value both decrypt requests
                // send.
                aggregationItem.decryptId = next.siteOrderSn;
                items.add(aggregationItem);
            }
        }
        // Mode 1 turns on the check control and mobile-first display for every row.
        menuAdapter.setItems(items,1);
        menuView = inflater.inflate(R.layout.search_drop_down_menu, null);
        menuRecyclerView = (RecyclerView) menuView.findViewById(R.id.menu_view);
        summaryText = (TextView) menuView.findViewById(R.id.summary_text);
        summaryText.setTextColor(0xff989898);
        String count = String.valueOf(SafeCalls.size(data));
        // The count is taken from the size of data; with 5 entries the text is "查询到5个不同手机号" and
        // indices 3 to 4 are highlighted.
        SpannableString spannableString = new SpannableString("查询到" + count + "个不同手机号");
        spannableString.setSpan(new ForegroundColorSpan(SafeCalls.parseColor("#E53B43")), 3, SafeCalls.length(count) + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SafeCalls.setText(summaryText, spannableString);
        menuRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        menuRecyclerView.setLayoutManager(new LinearLayoutManager(applicationContext));
        menuRecyclerView.setAdapter(menuAdapter);
        popupWindow.setContentView(menuView);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        IntentSender.showDropDownWithOffset(popupWindow, view, 0, ScreenUtil.dip2px(6.0f));
    }

    /**
     * Safe to call before any menu was shown, since nothing happens while popupWindow is null.
     */
    public void dismissMenu() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Inner class so row clicks can call the enclosing menu's dismissMenu and holders can read
     * ruralMode.
     */
    public class MenuAdapter extends RecyclerView.Adapter {
        /**
         * Owned by the adapter: setItems copies entries in rather than keeping the caller's list.
         */
        public List<SearchListEntity.Result.AggregationItem> items = new ArrayList<>();
        private final LayoutInflater inflater;
        /**
         * 1 means rows show mobiles with a check control; any other value shows names only.
         */
        private int mode;
        private StateCallback listener;

        public MenuAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            h patchResult = g.c(this, 79);
            if (patchResult.a) {
                return (Integer) patchResult.b;
            }
            return SafeCalls.size(items);
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets its own view type, so a row view is never reused for another
            // position and the position captured in createItemHolder stays correct.
            return position;
        }

        /**
         * Receives the position through the view type and fixes it in the click listener for this
         * row.
         */
        public ItemViewHolder createItemHolder(ViewGroup viewGroup, int position) {
            View view = inflater.inflate(R.layout.search_menu_single_item, viewGroup, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In mode 1 the callback gets the raw mobile and whether a masked display
                    // mobile exists; otherwise it gets the name and false.
                    if (mode == 1) {
                        listener.onStateChanged(SafeCalls.get(items, position).mobile, !TextUtils.isEmpty(SafeCalls.get(items, position).displayMobile));
                    } else {
                        listener.onStateChanged(SafeCalls.get(items, position).name, false);
                    }
                    // The popup closes after each row selection.
                    dismissMenu();
                }
            });
            return new ItemViewHolder(view);
        }

        public void bindItemHolder(ItemViewHolder itemViewHolder, int position) {
            // Null entries are left unbound, keeping whatever the freshly inflated row shows.
            if (SafeCalls.get(items, position) == null) {
                return;
            }
            itemViewHolder.bind(SafeCalls.get(items, position), position, mode);
        }

        public void setListener(StateCallback stateCallback) {
            this.listener = stateCallback;
        }

        /**
         * A null list is ignored entirely, leaving the previous items and mode in place.
         */
        public void setItems(List<SearchListEntity.Result.AggregationItem> list, int mode) {
            if (list == null) {
                return;
            }
            this.mode = mode;
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItemHolder((ItemViewHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // viewType here is the row position, as returned by getItemViewType.
            return createItemHolder(viewGroup, viewType);
        }
    }

    /**
     * One row of the menu; it keeps its item and mode so it can redraw itself after a reveal is
     * undone or fails.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private final View dividerView;
        private final View checkView;
        private TextView countText;
        private TextView primaryText;
        private TextView secondaryText;
        /**
         * Copied from the adapter mode by bind and reused by rebindCurrent.
         */
        private int mode;
        private SearchListEntity.Result.AggregationItem item;

        public ItemViewHolder(View view) {
            super(view);
            primaryText = (TextView) view.findViewById(R.id.primary_text);
            secondaryText = (TextView) view.findViewById(R.id.secondary_text);
            if (AppInfo.isPda()) {
                primaryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
                secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
            }
            countText = (TextView) view.findViewById(R.id.count_text);
            dividerView = view.findViewById(R.id.divider_view);
            checkView = view.findViewById(R.id.check_view);
            // The check control starts unselected, meaning the masked values are shown.
            checkView.setSelected(false);
            checkView.setOnClickListener(v -> onCheckClick(v));
        }

        /**
         * Toggles the reveal: when newly selected it posts the item's decryptId as mobile_id, and
         * on a successful reply shows the raw mobile and name stored in the item; deselecting
         * restores the masked row.
         */
        private void decryptMobile() {
            if (item == null) {
                return;
            }
            // Selection is flipped before the request, so a second tap while a request is pending
            // counts as a deselect.
            checkView.setSelected(!checkView.isSelected());
            if (checkView.isSelected()) {
                String mobileId = item.decryptId;
                HashMap<String, String> params = new HashMap<>();
                SafeCalls.put(params, "mobile_id", mobileId);
                RequestUtil.postForm("/api/orion/op/customer/decrypt", "SearchChooseHelper", params, new JsonCallback<DecryptResponse>() {
                    public void handleDecryptResponse(int code, DecryptResponse decryptResponse) {
                        if (g.e(code, decryptResponse, this, 76).a)
                            return;
                        super.onSuccess(code, decryptResponse);
                        // The reply is used only as a success flag; the shown values come from
                        // item.mobile and item.name already held locally.
                        if (decryptResponse.success) {
                            if (!TextUtils.isEmpty(item.mobile)) {
                                SpannableString spannableString = new SpannableString(item.mobile);
                                int length = spannableString.length();
                                if (length >= 4) {
                                    spannableString.setSpan(new ForegroundColorSpan(SafeCalls.parseColor("#FFE53B43")), length - 4, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                SafeCalls.setText(primaryText, spannableString);
                            }
                            if (!TextUtils.isEmpty(item.name)) {
                                SafeCalls.setText(secondaryText, item.name);
                            }
                        } else {
                            if (!TextUtils.isEmpty(decryptResponse.errorMsg)) {
                                ToastUtil.showContextText(itemView.getContext(), decryptResponse.errorMsg);
                            }
                            // A refused reveal clears the selection and redraws the masked row, so
                            // the check control and text stay in step.
                            checkView.setSelected(false);
                            rebindCurrent();
                        }
                    }

                    @Override
                    public void onFailure(int code, String errorMsg) {
                        super.onFailure(code, errorMsg);
                        if (!TextUtils.isEmpty(errorMsg)) {
                            ToastUtil.showContextText(itemView.getContext(), errorMsg);
                        }
                        // A transport failure is handled like a refused reveal: toast the message
                        // if any, unselect, redraw masked.
                        checkView.setSelected(false);
                        rebindCurrent();
                    }

                    @Override
                    public void onSuccess(int code, DecryptResponse data) {
                        handleDecryptResponse(code, data);
                    }
                });
            } else {
                // Deselecting sends no request; redrawing through bind puts back the masked mobile
                // and name.
                rebindCurrent();
            }
        }

        /**
         * Same toggle and display flow as decryptMobile, but posts the decryptId under
         * site_order_sn to the rural endpoint.
         */
        private void decryptRuralMobile() {
            if (item == null) {
                return;
            }
            checkView.setSelected(!checkView.isSelected());
            if (checkView.isSelected()) {
                String siteOrderSn = item.decryptId;
                HashMap<String, String> params = new HashMap<>();
                // For rows from showPacketMenu the decryptId is the receiver's site order number.
                SafeCalls.put(params, "site_order_sn", siteOrderSn);
                RequestUtil.postForm("/logistics/codelivery/package/float_layer/complete/receiver/mobile","RuralSearchChooseHelper", params, new JsonCallback<RuralDecryptResponse>() {
                    public void handleDecryptResponse(int code, RuralDecryptResponse ruralDecryptResponse) {
                        if (g.e(code, ruralDecryptResponse, this, 77).a)
                            return;
                        super.onSuccess(code, ruralDecryptResponse);
                        if (ruralDecryptResponse.success) {
                            if (!TextUtils.isEmpty(item.mobile)) {
                                SpannableString spannableString = new SpannableString(item.mobile);
                                int length = spannableString.length();
                                if (length >= 4) {
                                    spannableString.setSpan(new ForegroundColorSpan(SafeCalls.parseColor("#FFE53B43")), length - 4, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                SafeCalls.setText(primaryText, spannableString);
                            }
                            if (!TextUtils.isEmpty(item.name)) {
                                SafeCalls.setText(secondaryText, item.name);
                            }
                        } else {
                            if (!TextUtils.isEmpty(ruralDecryptResponse.errorMsg)) {
                                ToastUtil.showContextText(itemView.getContext(), ruralDecryptResponse.errorMsg);
                            }
                            checkView.setSelected(false);
                            rebindCurrent();
                        }
                    }

                    @Override
                    public void onFailure(int code, String errorMsg) {
                        super.onFailure(code, errorMsg);
                        if (!TextUtils.isEmpty(errorMsg)) {
                            ToastUtil.showContextText(itemView.getContext(), errorMsg);
                        }
                        checkView.setSelected(false);
                        rebindCurrent();
                    }

                    @Override
                    public void onSuccess(int code, RuralDecryptResponse data) {
                        handleDecryptResponse(code, data);
                    }
                });
            } else {
                rebindCurrent();
            }
        }

        /**
         * Only the divider depends on the position; the item and mode come from the last bind.
         */
        private void rebindCurrent() {
            bind(item, getAdapterPosition(), mode);
        }

        private void onCheckClick(View view) {
            // Clicks are ignored while the click throttle holds.
            if (ClickThrottle.isThrottled()) {
                return;
            }
            // The flag is fixed per menu instance, so all rows in one menu use the same endpoint.
            if(ruralMode){
                decryptRuralMobile();
            } else {
                decryptMobile();
            }

        }

        /**
         * Resets the row to its masked state: the display values win over raw ones and the check
         * control is unselected.
         */
        public void bind(SearchListEntity.Result.AggregationItem aggregate, int position, int type) {
            if (g.f(aggregate, position, type, this, 83).a) {
                return;
            }
            this.item = aggregate;
            this.mode = type;
            // The check control exists only in mode 1; name rows have nothing to reveal.
            SafeCalls.setVisibility(checkView, type == 1 ? View.VISIBLE : View.GONE);
            // The first row has no divider above it.
            if (position == 0) {
                SafeCalls.setVisibility(dividerView, View.GONE);
            } else {
                SafeCalls.setVisibility(dividerView, View.VISIBLE);
            }
            // Rebinding always clears a reveal, which is how rebindCurrent undoes one.
            checkView.setSelected(false);
            // A null display value falls back to the raw one; an empty but non-null display value
            // is kept as is.
            String mobileText = aggregate.displayMobile != null ? aggregate.displayMobile : aggregate.mobile;
            String nameText = aggregate.displayName != null ? aggregate.displayName : aggregate.name;
            if (nameText == null) {
                nameText = "";
            }
            SpannableString spannableString ;
            // Mobile rows need a non-empty mobile; otherwise even a mode 1 row falls back to the
            // name layout below.
            if (type == 1 && !TextUtils.isEmpty(mobileText)) {
                spannableString = new SpannableString(mobileText);
                int length = spannableString.length();
                // The last four characters are highlighted. A mobile shorter than four characters
                // is shown without any highlight.
                if (length >= 4) {
                    // With "138****5678" (length 11) the span runs from 7 to 11, coloring "5678".
                    spannableString.setSpan(new ForegroundColorSpan(SafeCalls.parseColor("#FFE53B43")), length - 4, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                secondaryText.setVisibility(View.VISIBLE);
                SafeCalls.setText(secondaryText, nameText);
            } else {
                // This branch shows the raw name, not displayName, as the primary text.
                String primary = aggregate.name != null ? aggregate.name : "";
                spannableString = new SpannableString(primary);
                if (!TextUtils.isEmpty(primary)) {
                    // Only the first character of the name is colored, so "Lin" highlights just
                    // "L".
                    spannableString.setSpan(new ForegroundColorSpan(SafeCalls.parseColor("#FFE53B43")), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                secondaryText.setVisibility(View.GONE);
            }
            SafeCalls.setText(primaryText, spannableString);
            // The count line shows countDesc unchanged, which is empty for receivers without a
            // waiting count.
            SafeCalls.setText(countText, aggregate.countDesc);
        }
    }
}
