/*
 * Shows one package of the batch scan list as a bottom row with its waybill code, courier name,
 * phone, pickup code, an optional highlighted line and tags. The MultiType binder inflates a
 * BottomViewHolder and, on each bind, casts the item to BatchPackageListEntity and passes it to
 * the holder with the one shared BatchActionListener. The holder's delete button reports the
 * entity only after the user confirms a dialog, while the detail button reports it at once; both
 * ignore throttled clicks. Tags go into a narrow or a wide container depending on display width.
 */
package com.valdanor.station.push_repo.batch;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.util.TagViewUtils;

import me.drakeet.multitype.ItemViewBinder;

/**
 * 批量扫描弹窗 底部
 */
public class BatchBottomAdapter extends ItemViewBinder<Object, RecyclerView.ViewHolder> {


    /**
     * Callbacks from the host; a row only reports which entity was acted on, and the host does the
     * work.
     */
    public interface BatchActionListener {

        void onDelete(BatchPackageListEntity entity);

        void onDetail(BatchPackageListEntity entity);

    }

    /**
     * Given to every holder on each bind; the row click handlers call it directly.
     */
    private BatchActionListener listener;

    public BatchBottomAdapter(BatchActionListener listener) {
        this.listener = listener;
    }


    /**
     * Inflates without attaching to the parent, because RecyclerView attaches the row itself.
     */
    protected BottomViewHolder createBottomViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new BottomViewHolder(
                inflater.inflate(R.layout.batch_bottom_view_holder, parent, false));
    }

    protected void bindBottomViewHolder(BottomViewHolder viewHolder, BatchPackageListEntity o) {
        viewHolder.bind(o, listener);
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Object item) {
        // Both casts are unchecked, so this binder must be registered only for
        // BatchPackageListEntity items and only gets holders made by createBottomViewHolder.
        bindBottomViewHolder((BottomViewHolder) viewHolder, (BatchPackageListEntity) item);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createBottomViewHolder(inflater, parent);
    }


    public static class BottomViewHolder extends RecyclerView.ViewHolder {
        private TextView deleteButton;
        private TextView mobileText, wpNameText;
        private TextView waybillCodeText;
        private TextView pickupCodeText;
        private ViewGroup tagLayout;
        private ViewGroup wideTagLayout;
        private View dividerView;
        private TextView detailButton;
        private TextView lightContentText;

        /**
         * Both tag containers start hidden. wideTagLayout may be missing from the layout, so it is
         * null-checked here and in bind, while tagLayout must be present.
         */
        public BottomViewHolder(View itemView) {
            super(itemView);
            deleteButton = itemView.findViewById(R.id.delete_text);
            mobileText = itemView.findViewById(R.id.mobile_text);
            waybillCodeText = itemView.findViewById(R.id.waybill_code_text);
            wideTagLayout = itemView.findViewById(R.id.wide_tag_container);
            if (wideTagLayout != null) {
                wideTagLayout.setVisibility(View.GONE);
            }
            tagLayout = itemView.findViewById(R.id.tag_container);
            tagLayout.setVisibility(View.GONE);
            wpNameText = itemView.findViewById(R.id.wp_name_text);
            pickupCodeText = itemView.findViewById(R.id.pickup_code_text);
            dividerView = itemView.findViewById(R.id.divider_bottom_view);
            detailButton = itemView.findViewById(R.id.detail_text);
            lightContentText = itemView.findViewById(R.id.light_content_text);
        }

        /**
         * A null entity returns before anything is reset, so the holder keeps the content and
         * listeners from its previous bind.
         */
        void bind(BatchPackageListEntity entity, BatchActionListener listener) {
            if (entity == null) {
                return;
            }

            NullSafeOps.safeSetText(waybillCodeText, entity.waybillCode);

            NullSafeOps.safeSetText(wpNameText, entity.wpName);

            // The listeners are replaced on every bind so that a recycled holder acts on its
            // current entity, not an earlier one.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickThrottle.isThrottled()) {
                        return;
                    }
                    // Deletion is reported only from the dialog's confirm listener. The dialog is
                    // shown from the button's context, which must be a FragmentActivity or the
                    // cast throws.
                    StandardNormalDialog standardNormalDialog = new StandardNormalDialog();
                    standardNormalDialog.setContent("确认删除包裹吗？", null, "确认", "取消");
                    standardNormalDialog.setListener(() -> {
                        listener.onDelete(entity);
                        return true;
                    });
                    standardNormalDialog.show(((FragmentActivity) deleteButton.getContext()).getSupportFragmentManager(), "BatchScanInDeleteDialog");

                }
            });

            detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickThrottle.isThrottled()) {
                        return;
                    }
                    listener.onDetail(entity);
                }
            });

            // The divider is hidden on the last row. The else branch makes it visible again on
            // recycled holders that last showed a final row.
            if (entity.isLast) {
                NullSafeOps.safeSetVisibility(dividerView, View.GONE);
            } else {
                NullSafeOps.safeSetVisibility(dividerView, View.VISIBLE);
            }

            // Null or empty lightContent hides the view instead of leaving a blank line.
            if (!TextUtils.isEmpty(entity.lightContent)) {
                NullSafeOps.safeSetText(lightContentText, entity.lightContent);
                lightContentText.setVisibility(View.VISIBLE);
            } else {
                lightContentText.setVisibility(View.GONE);
            }

            NullSafeOps.safeSetText(mobileText, entity.mobile);

            NullSafeOps.safeSetText(pickupCodeText, entity.pickupCode);

            // With no tags, both containers are hidden and emptied so that a recycled row drops
            // tags left from an earlier entity.
            if (entity.tagList == null || NullSafeOps.safeListSize(entity.tagList) <= 0) {
                tagLayout.setVisibility(View.GONE);
                tagLayout.removeAllViews();
                if (wideTagLayout != null) {
                    wideTagLayout.setVisibility(View.GONE);
                    wideTagLayout.removeAllViews();
                }
            } else {

                // A display width of 480 or less uses the narrow container, and for example 720
                // uses wideTagLayout. In this branch the container not in use is not hidden or
                // emptied.
                if (ScreenUtil.getDisplayWidth(deleteButton.getContext()) <= 480) {
                    tagLayout.setVisibility(View.VISIBLE);
                    TagViewUtils.addTagViews(tagLayout, entity.tagList);
                } else {
                    if (wideTagLayout != null) {
                        wideTagLayout.setVisibility(View.VISIBLE);
                    }
                    TagViewUtils.addTagViews(wideTagLayout, entity.tagList);
                }
            }

        }
    }
}
