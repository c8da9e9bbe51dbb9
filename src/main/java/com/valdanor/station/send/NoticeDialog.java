/*
 * Builds the shipping notice dialog's view from an optional notice. Status 2 and status 3 each get
 * their own title and confirm-button text, and the hint shows the notice's hint text when the
 * notice has a detail. setNotice and setConfirmClickListener must be called before the view is
 * created, because createView reads both fields only once.
 */
package com.valdanor.station.send;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.send.entity.NoticeEntity;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

/**
 * <p>
 * 寄件公告弹窗
 *
 */
public class NoticeDialog extends StationBaseDialog {

    private View.OnClickListener confirmClickListener;

    NoticeEntity notice;
    public void setNotice(NoticeEntity notice) {
        this.notice = notice;
    }
    public void setConfirmClickListener(View.OnClickListener confirmClickListener) {
        this.confirmClickListener = confirmClickListener;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View ret = inflater.inflate(R.layout.notice_dialog, container, false);
        View close = ret.findViewById(R.id.close);
        TextView title = ret.findViewById(R.id.title);
        TextView hint = ret.findViewById(R.id.hint);
        TextView confirm = ret.findViewById(R.id.confirm);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                c();
            }
        });

        if (notice != null) {
            // Any other status keeps the title and button text from the layout.
            if (notice.getStatus() == 2) {
                SafeCalls.setText(title, "请先提交电子面单申请");
                SafeCalls.setText(confirm, "前往提交电子面单申请");
            } else if (notice.getStatus() == 3) {
                SafeCalls.setText(title, "电子面单还未审核通过");
                SafeCalls.setText(confirm, "前往查看");
            }
            if (notice.getDetail() != null) {
                SafeCalls.setText(hint, notice.getHintText());
            }
        }

        // With no listener set, this class puts no click handler on the confirm button.
        if (confirmClickListener != null) {
            confirm.setOnClickListener(confirmClickListener);
        }

        return ret;
    }

}
