/*
 * Shows the feedback submit screen with its title. The back and close buttons both finish it, and
 * the history entry opens the feedback_record route.
 */
package com.valdanor.station.personal.feedback;

import android.view.View;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;

public class FeedbackSubmitActivity extends BaseStationActivity {
    @Override
    public int getLayoutId() {
        return R.layout.feedback_submit;
    }

    /**
     * iv_back, iv_close and fl_history_record are used without null checks, so the feedback_submit
     * layout must contain all three.
     */
    @Override
    public void initViews() {
        if (EfixPatchProxy.proxy(this, 908).isPatched) {
            return;
        }
        TextView titleText = findViewById(R.id.tv_title);
        View backButton = findViewById(R.id.iv_back);
        View closeButton = findViewById(R.id.iv_close);
        View recordButton = findViewById(R.id.fl_history_record);
        NullSafeOps.safeSetText(titleText, "问题反馈");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity itself is the context for the feedback_record route.
                Router.build("feedback_record").go(FeedbackSubmitActivity.this);
            }
        });
    }
}
