/*
 * Binds one row of the site or center list: the organization's name with the search keyword
 * highlighted, plus a check icon that marks the selected entry.
 */
package com.valdanor.station.rural.foundation.select;

import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.R;
import com.valdanor.station.rural.foundation.entity.OrgInfo;

/**
 * 站点列表项，包含站点名称和是否选中标志
 */
public class OrgItemViewHolder extends RecyclerView.ViewHolder {

    private final TextView orgNameView;
    private final View checkIcon;

    public OrgItemViewHolder(View itemView) {
        super(itemView);
        orgNameView = itemView.findViewById(R.id.tv_org_name);
        checkIcon = itemView.findViewById(R.id.iv_checked);
    }

    /**
     * 初始化，根据是否被选中设置相应的显示
     */
    public void bind(OrgInfo org, String keyword, boolean checked, View.OnClickListener onClickListener) {
        // An empty keyword sets the plain name; otherwise a null name is treated as an empty
        // string before it is searched.
        if (TextUtils.isEmpty(keyword)) {//搜索关键字为空
            NullSafeOps.safeSetText(orgNameView, org.orgName);
        } else {
            String orgName = org.orgName;
            if (TextUtils.isEmpty(orgName)) {
                orgName = "";
            }
            // Only the first match is colored. For example, the name "North Hub" with the keyword
            // "Hub" gives a startIndex of 6 and a span from 6 to 9.
            int startIndex = orgName.indexOf(keyword);
            SpannableString spannableString = new SpannableString(orgName);
            ForegroundColorSpan span = new ForegroundColorSpan(SafeCalls.parseColorSafely("#E53B43"));
            //关键字高亮
            spannableString.setSpan(span, startIndex, startIndex + NullSafeOps.safeStringLength(keyword), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            NullSafeOps.safeSetText(orgNameView, spannableString);
        }
        // Rows are recycled, so both branches set the icon and the listener. The checked row loses
        // its listener, so clicking the current selection does nothing.
        if (checked) {
            NullSafeOps.safeSetVisibility(checkIcon, View.VISIBLE);
            itemView.setOnClickListener(null);
        } else {
            NullSafeOps.safeSetVisibility(checkIcon, View.GONE);
            itemView.setOnClickListener(onClickListener);
        }
    }
}
