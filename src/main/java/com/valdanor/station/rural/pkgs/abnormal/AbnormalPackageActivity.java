/*
 * Shows a two-page screen of abnormal packages: a ViewPager backed by AbnormalPagerAdapter, with
 * two tab labels that switch pages when tapped and two indicators that mark the current tab. Every
 * page change, whether from a swipe or a tab tap, goes through one listener, which toggles the
 * indicators and passes the position on to the adapter. Count updates arrive through accept and
 * are written into the two tab labels, with values above 99 shown as 99+. The label fields are
 * only assigned in initViews, so they must be set before updateCounts is called.
 */
package com.valdanor.station.rural.pkgs.abnormal;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.functional.ResultCallback;

public class AbnormalPackageActivity extends BaseStationActivity implements ResultCallback<int[]> {

    /**
     * Assigned in initViews, then read by the page listener and by updateCounts.
     */
    private TextView returnFailedText;
    private TextView waitingReturnText;
    private View failedIndicator;
    private View waitingIndicator;

    @Override
    public int getLayoutId() {
        return R.layout.activity_abnormal_package;
    }

    /**
     * Page 1 is the waiting tab, which matches the mapping in onPageSelected and in updateCounts.
     */
    private static void showWaitingPage(ViewPager viewPager, View view) {
        // If the proxy call reports the call as handled, the page is not changed.
        if (EfixPatchProxy.invoke2WithNull(viewPager, view, 1664).handled) {
            return;
        }
        viewPager.setCurrentItem(1);
    }

    private static void showFailedPage(ViewPager viewPager, View view) {
        if (EfixPatchProxy.invoke2WithNull(viewPager, view, 1666).handled) {
            return;
        }
        viewPager.setCurrentItem(0);
    }

    @Override
    public void initViews() {
        if (EfixPatchProxy.invoke1(this, 1660).handled) {
            return;
        }
        View returnButton = findViewById(R.id.btn_back);
        returnButton.setOnClickListener((view) -> {
            onBackClicked(view);
        });
        TextView title = findViewById(R.id.title_name);
        NullSafeOps.safeSetText(title, "回传异常");
        returnFailedText = findViewById(R.id.return_failed);
        waitingReturnText = findViewById(R.id.waiting_return);
        failedIndicator = findViewById(R.id.failed_indicator);
        waitingIndicator = findViewById(R.id.waiting_indicator);
        // This starting state matches page 0, the page a ViewPager shows first.
        NullSafeOps.safeSetVisibility(failedIndicator, View.VISIBLE);
        NullSafeOps.safeSetVisibility(waitingIndicator, View.INVISIBLE);
        final ViewPager pageContainer = findViewById(R.id.page_container);
        final AbnormalPagerAdapter adapter = new AbnormalPagerAdapter(this);
        pageContainer.setAdapter(adapter);
        // Tapping a tab only changes the current item; the indicators follow through the page
        // listener.
        returnFailedText.setOnClickListener((view) -> {
            showFailedPage(pageContainer, view);
        });
        waitingReturnText.setOnClickListener((view) -> {
            showWaitingPage(pageContainer, view);
        });
        // setCurrentItem and swipes both fire onPageSelected when the page changes, so the
        // indicators are updated in this one place.
        pageContainer.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The adapter has two pages, so only positions 0 and 1 occur. Any other value
                // would leave the indicators unchanged but would still be forwarded.
                if (position == 0) {
                    NullSafeOps.safeSetVisibility(failedIndicator, View.VISIBLE);
                    NullSafeOps.safeSetVisibility(waitingIndicator, View.INVISIBLE);
                } else if (position == 1) {
                    NullSafeOps.safeSetVisibility(failedIndicator, View.INVISIBLE);
                    NullSafeOps.safeSetVisibility(waitingIndicator, View.VISIBLE);
                }
                // The adapter finds the component stored for this position and passes the position
                // to it.
                adapter.onPageSelected(position);
            }
        });

    }

    @Override
    public void accept(int[] o) {
        updateCounts(o);
    }

    // counts[0] picks the tab (0 = failed, otherwise waiting), counts[1] is the number shown
    public void updateCounts(int[] counts) {
        if (EfixPatchProxy.invoke2(counts, this, 1662).handled) {
            return;
        }
        if (counts != null) {
            // For example, {0, 5} sets the failed label to "回传失败(5)", while {1, 150} sets the
            // waiting label to "等待回传(99+)". The test is strictly greater than 99, so a value of
            // exactly 99 is still shown as the number.
            if (NullSafeOps.safeIntArrayGet(counts, 0) == 0) {
                if (NullSafeOps.safeIntArrayGet(counts, 1) > 99) {
                    NullSafeOps.safeSetText(returnFailedText, "回传失败(99+)");
                } else {
                    NullSafeOps.safeSetText(returnFailedText, "回传失败(" + NullSafeOps.safeIntArrayGet(counts, 1) + ')');
                }
            } else {
                if (NullSafeOps.safeIntArrayGet(counts, 1) > 99) {
                    NullSafeOps.safeSetText(waitingReturnText, "等待回传(99+)");
                } else {
                    NullSafeOps.safeSetText(waitingReturnText, "等待回传(" + NullSafeOps.safeIntArrayGet(counts, 1) + ')');
                }
            }
        }
    }

    /**
     * The back button closes the activity.
     */
    private void onBackClicked(View view) {
        if (EfixPatchProxy.invoke2(view, this, 1667).handled) {
            return;
        }
        finish();
    }
}
