package com.valdanor.station.biztools.commodity.ui.widget;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valdanor.station.biztools.commodity.ui.dialog.ExciteDialog;
import com.valdanor.station.biztools.commodity.util.GoodsUtil;
import com.valdanor.station.functional.EventTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The personal page's reminder strip over the goods list: a tap reports the strip's click and
 * opens the excite dialog (at most once a day, see GoodsUtil.showExciteDialog), whose show, action
 * and dismiss go to the page's listener.
 */
public class ExciteRemindView extends FrameLayout {

    private Map<String, String> pageContext = new HashMap<>();
    private String remindElSn = "";
    private String dialogElSn = "";
    private ExciteDialog.ExciteListener exciteDialogListener;

    public ExciteRemindView(Context context) {
        this(context, null);
    }

    public ExciteRemindView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(v -> onRemindClick());
    }

    public void setPageContext(Map<String, String> pageContext) {
        this.pageContext = pageContext == null ? new HashMap<>() : pageContext;
    }

    /**
     * @param remindElSn reported when the strip is tapped
     * @param dialogElSn the excite dialog's event (its impression and its action tap)
     */
    public void setTrackInfo(String remindElSn, String dialogElSn) {
        this.remindElSn = remindElSn;
        this.dialogElSn = dialogElSn;
    }

    public void setExciteDialogListener(ExciteDialog.ExciteListener listener) {
        this.exciteDialogListener = listener;
    }

    private void onRemindClick() {
        if (!TextUtils.isEmpty(remindElSn)) {
            EventTracker.track(remindElSn, pageContext, null, true);
        }
        if (getContext() instanceof FragmentActivity) {
            GoodsUtil.showExciteDialog(((FragmentActivity) getContext()).getSupportFragmentManager(),
                    exciteDialogListener, pageContext, dialogElSn);
        }
    }
}
