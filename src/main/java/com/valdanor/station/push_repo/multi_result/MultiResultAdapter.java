/*
 * Backs a RecyclerView list of OCR-parsed phone candidates: it holds the entries, tracks which one
 * is selected and handles delete requests coming from the rows. Every row is a
 * MultiResultItemHolder, and all rows share one OnItemActionListener. Selecting a row clears every
 * entry's flag, marks the chosen one and redraws the list. Deleting shows a confirm dialog, then
 * posts to an endpoint chosen by user type; on success the entry is removed, and the layer is
 * closed once the list is empty. Callers fill the list with replaceItems and read the choice back
 * with getSelectedItem.
 */
package com.valdanor.station.push_repo.multi_result;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.R;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.push_repo.entity.OcrParseEntity;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MultiResultAdapter extends RecyclerView.Adapter {
    /**
     * Copy-on-write, so the for-each loops here iterate a snapshot, and the remove in the network
     * callback cannot break a loop that is still running.
     */
    private final CopyOnWriteArrayList<OcrParseEntity> items = new CopyOnWriteArrayList<>();
    private MultiResultLayer mLayer;
    private Context context;

    /**
     * One instance is shared by every holder; both callbacks change items directly and then
     * refresh the whole list.
     */
    private final OnItemActionListener itemListener = new OnItemActionListener() {
        @Override
        public void onItemSelected(OcrParseEntity item) {
            // Clearing every flag before setting one keeps at most one entry selected; selecting
            // the third of three entries leaves only that entry true.
            for (OcrParseEntity i : items) {
                i.isSelected = false;
            }
            item.isSelected = true;
            // A full refresh is used because both the previously selected row and the newly
            // selected row must redraw.
            notifyDataSetChanged();
        }

        @Override
        public void onItemDelete(final OcrParseEntity item) {
            StandardNormalDialog dialog = new StandardNormalDialog();
            dialog.setContent("确认删除该号码吗？",
                    "删除后，入库扫描时遇到相似手机号，不再匹配该号码",
                    "确认删除", "取消");
            // The cast requires the adapter to have been built with a FragmentActivity context, or
            // this throws ClassCastException.
            dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "MultiDeleteDialog");
            // No request is sent until the dialog's confirm listener fires.
            dialog.setListener(() -> confirmDelete(item));
        }

        private boolean confirmDelete(final OcrParseEntity target) {
            sendDelete(target);
            return true;
        }

        private void sendDelete(final OcrParseEntity target) {
            String action;
            HashMap<String, String> params = new HashMap<>();
            // User type 2 uses one endpoint and sends mobile, type, action and an optional site
            // code; every other user type uses a second endpoint and sends only the mobile.
            if (AppSession.getInstance().getUserInfo().getUserType() == 2) {
                action = "/logistics/codelivery/action/ocr/delete/mobile";
                NullSafeOps.safeHashMapPut(params, "customer_mobile", target.mobile);
                NullSafeOps.safeHashMapPut(params, "mobile_type", target.mobileType);
                NullSafeOps.safeHashMapPut(params, "action", target.action);
                // The site code is added only when it is non-empty, so an empty value is never
                // posted.
                if (!TextUtils.isEmpty(target.customerSiteCode)) {
                    NullSafeOps.safeHashMapPut(params, "customer_site_code", target.customerSiteCode);
                }
            } else {
                action = "/api/orion/op/customer/mark/suspect";
                NullSafeOps.safeHashMapPut(params, "mobile", target.mobile);
            }
            RequestUtil.postForm(action, null, params, new JsonCallback<StationBaseHttpEntity>() {
                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    super.onFailure(errorCode, errorMsg);
                    // This cast to Activity assumes the constructor received an Activity context.
                    ToastUtil.showInActivity((Activity) context, errorMsg);
                }

                @Override
                public void onSuccess(int code, StationBaseHttpEntity object) {
                    handleEntity(code, (StationBaseHttpEntity) object);
                }

                public void handleEntity(int code, StationBaseHttpEntity object) {
                    // The base success handling runs first; a null body then stops here without
                    // changing the list or showing a toast.
                    super.onSuccess(code, object);
                    if (object == null) {
                        return;
                    }
                    if (object.success) {
                        // On success, the first entry equal to target is removed; if that empties
                        // the list, the layer is dismissed and a toast is shown, otherwise the
                        // remaining rows are redrawn.
                        items.remove(target);
                        if (NullSafeOps.safeCopyOnWriteListSize(items) == 0) {
                            ConsumerUtil.acceptIfNonNull(mLayer, MultiResultLayer::dismissLayer);
                            ToastUtil.showInActivity((Activity) context, "请输入正确的手机号");
                        } else {
                            notifyDataSetChanged();
                        }
                    } else {
                        // When the server reports failure, its errorMsg is shown and the list is
                        // left unchanged.
                        ToastUtil.showInActivity((Activity) context, object.errorMsg);
                    }
                }
            });
        }
    };

    public MultiResultAdapter(Context context, MultiResultLayer layer) {
        this.mLayer = layer;
        this.context = context;
    }

    /**
     * No change notification is sent here, so the caller must refresh the adapter after replacing
     * the list.
     */
    void replaceItems(List<OcrParseEntity> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getItemCount() {
        // A patch proxy can override the count; otherwise the live list size is returned.
        PatchResult patchResult = EfixPatchProxy.proxyNoArg(this, 1375);
        if (patchResult.intercepted) {
            return (Integer) patchResult.result;
        }
        return NullSafeOps.safeCopyOnWriteListSize(items);
    }

    boolean isSingleItem() {
        return NullSafeOps.safeCopyOnWriteListSize(items) == 1;
    }

    /**
     * A sole entry is returned whatever its flag is; otherwise the first flagged entry is
     * returned, or null when nothing is flagged or the list is empty.
     */
    OcrParseEntity getSelectedItem() {
        if (isSingleItem()) {
            return (OcrParseEntity) NullSafeOps.safeCopyOnWriteListGet(items, 0);
        }
        for (OcrParseEntity i : items) {
            if (i.isSelected) {
                return i;
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (EfixPatchProxy.proxyTwoArgs(holder, position, this, 1374).intercepted) {
            return;
        }
        if (!(holder instanceof MultiResultItemHolder)) {
            return;
        }

        // The bounds check skips binding when position no longer fits the list, for example after
        // a delete shrank it.
        if (position >= 0 && NullSafeOps.safeCopyOnWriteListSize(items) > position) {
            ((MultiResultItemHolder) holder).bind((OcrParseEntity) NullSafeOps.safeCopyOnWriteListGet(items, position), isSingleItem());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PatchResult patchResult = EfixPatchProxy.proxyTwoArgs(parent, viewType, this, 1373);
        if (patchResult.intercepted) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        // User type 2 gets one row layout and every other type gets the city layout; both are
        // bound by the same holder.
        int layoutRes = AppSession.getInstance().getUserInfo().getUserType() != 2 ? R.layout.station_scan_in_multi_resulte_holder_city : R.layout.station_scan_in_multi_resulte_holder;
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new MultiResultItemHolder(itemView, itemListener);
    }

    /**
     * Implemented once by the adapter and passed to each holder, which calls it from the row's
     * select and delete clicks.
     */
    public interface OnItemActionListener {
        void onItemSelected(OcrParseEntity item);

        void onItemDelete(OcrParseEntity item);
    }
}
