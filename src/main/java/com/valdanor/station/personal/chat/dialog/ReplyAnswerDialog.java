package com.valdanor.station.personal.chat.dialog;

import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.personal.chat.Message.bean.FaqResponse;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.List;

/**
 * All the questions and answers of a feedback answer card (the card shows them cut to its height);
 * a tap on the page closes it.
 */
public class ReplyAnswerDialog extends StationBaseDialog {
    private String title;
    private List<FaqResponse.QaItem> answers;

    public void setData(String title, List<FaqResponse.QaItem> answers) {
        this.title = title;
        this.answers = answers;
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(0xFFFFFFFF);
        int padding = ScreenUtil.dip2px(16.0f);
        list.setPadding(padding, padding, padding, padding);
        addText(list, title, 18.0f, 0xFF000000);
        if (answers != null) {
            for (FaqResponse.QaItem item : answers) {
                if (item != null) {
                    addText(list, item.question, 16.0f, 0xCC000000);
                    addText(list, item.answer, 14.0f, 0x66000000);
                }
            }
        }
        ScrollView page = new ScrollView(inflater.getContext());
        // the page fills the dialog's full-screen window, so a tap anywhere on it closes it
        page.setFillViewport(true);
        page.addView(list);
        list.setOnClickListener(v -> dismissAllowingStateLoss());
        return page;
    }

    private static void addText(LinearLayout list, String text, float sizeDp, int color) {
        TextView view = new TextView(list.getContext());
        NullSafeOps.safeSetText(view, text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        view.setTextColor(color);
        view.setPadding(0, ScreenUtil.dip2px(9.0f), 0, 0);
        list.addView(view);
    }
}
