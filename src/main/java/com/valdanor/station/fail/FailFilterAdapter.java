/*
 * Shows fail-type filter chips in a RecyclerView and tracks which one is selected. Each chip is a
 * TextView built in code and labelled "name(count)". Tapping a chip stores its position in
 * selectedIndex, redraws every chip so only that one shows as selected, and passes the entry's
 * code to selectListener. The constructor and each overridden method first ask EfixPatchProxy with
 * a fixed id, and they skip or replace their own body when it reports a patch.
 */
package com.valdanor.station.fail;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.functional.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public class FailFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<FailListEntity.FailTypeEntity> items;
    private int selectedIndex;
    private ResultCallback<String> selectListener;

    public FailFilterAdapter() {
        // 热修复补丁拦截
        if (EfixPatchProxy.check(this, 421).isPatched) {
            // A patched constructor skips the defaults below, so items stays null and
            // selectedIndex stays 0.
            return;
        }
        items = new ArrayList<>();
        selectedIndex = 0;
    }

    public void setItems(List<FailListEntity.FailTypeEntity> newItems) {
        // Only the reference is stored and nothing here redraws, so the view changes only after
        // the adapter is notified.
        this.items = newItems;
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.check(this, 434);
        if (patchResult.isPatched) {
            // A patched count is taken from the patch result, cast to Integer.
            return (Integer) patchResult.result;
        }
        return NullSafeOps.safeListSize(items);
    }

    public void setSelectListener(ResultCallback<String> listener) {
        this.selectListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (EfixPatchProxy.checkWithTwoArgs(holder, position, this, 432).isPatched) {
            return;
        }
        final TextView textView = (TextView) holder.itemView;
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        // Only the first chip gets a 16dp left margin. The others rely on the 12dp right margin
        // set at creation.
        params.leftMargin = ScreenUtil.dip2px(position == 0 ? 16 : 0);
        textView.setLayoutParams(params);

        // Selection is decided by position alone, so replacing the list keeps the same index
        // highlighted.
        textView.setSelected(position == selectedIndex);
        
        // Holders are reused, so the old text and click handler are cleared before the early
        // returns below. A row past the list end therefore never keeps a stale label or handler.
        NullSafeOps.safeSetText(textView, "");
        textView.setOnClickListener(null);
        if (position >= NullSafeOps.safeListSize(items)) return;
        final FailListEntity.FailTypeEntity item = NullSafeOps.safeListGet(items, position);
        // Items with no name are left blank with no click listener.
        if (item == null || TextUtils.isEmpty(item.name)) return;

        NullSafeOps.safeSetText(textView, item.name + "(" + item.count + ")");
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the value captured at bind time. notifyDataSetChanged rebinds every
                // row, so the chip that was selected before loses its selected state.
                selectedIndex = position;
                notifyDataSetChanged();
                if (selectListener != null) {
                    selectListener.accept(item.code);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PatchResult patchResult = EfixPatchProxy.checkWithTwoArgs(parent, viewType, this, 425);
        if (patchResult.isPatched) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        TextView view = new TextView(parent.getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        view.setTextColor(parent.getResources().getColorStateList(R.drawable.selector_bg_filter_content_item_text));
        view.setBackgroundResource(R.drawable.selector_bg_filter_content_item);
        view.setGravity(Gravity.CENTER);

        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtil.dip2px(36));
        // Four chips share a row, each (display width − 65dp) / 4 wide. For example, a 1080px
        // display where dip2px(65) is 195 gives (1080 − 195) / 4 = 221.25, cast to 221px.
        marginLayoutParams.width = (int) ((ScreenUtil.getDisplayWidth() - ScreenUtil.dip2px(65)) / 4.0f);
        marginLayoutParams.topMargin = ScreenUtil.dip2px(12);
        marginLayoutParams.rightMargin = ScreenUtil.dip2px(12);
        view.setLayoutParams(marginLayoutParams);


        return new RecyclerView.ViewHolder(view) {
        };
    }
}
