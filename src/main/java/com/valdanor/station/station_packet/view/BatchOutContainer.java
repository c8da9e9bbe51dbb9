/*
 * Bar for selecting packages in a list and taking them out in one request. It inflates an elder or
 * regular layout and offers setters for the select-all state, button enablement, label text and
 * click handlers. It reads the current selection through a BatchOutCallback, which must be set,
 * along with the activity, before the batch-out button is tapped. submitBatchOut posts either the
 * selected package ids or a supplied parameter map, then shows the server's toast. A toast button
 * can trigger a resubmission with extra parameters or a navigation. onOutCompleted notifies the
 * host when the outcome calls for it.
 */
package com.valdanor.station.station_packet.view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.station.R;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.biztools.elder.ElderUtil;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.SearchItemEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.report.BatchPopReporter;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.station_package_common.entity.PacketResultEntity;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.util.JsonUtil;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchOutContainer extends ConstraintLayout {
    private BatchOutCallback callback;
    private FragmentActivity activity;
    private Context context;
    public View cancelView;
    private View selectAllContainer;
    private View batchOutButton;
    private ImageView selectAllIcon;
    private View selectAllClickView;
    private TextView batchOutText;

    public BatchOutContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public BatchOutContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        // Elder mode is read once at inflation; a later change in the mode does not swap the
        // layout.
        boolean elderMode = ElderUtil.isElderMode();
        int layoutId = elderMode ? R.layout.batch_out_container_elder : R.layout.batch_out_container;
        View view = LayoutInflater.from(context).inflate(layoutId, this, true);

        cancelView = view.findViewById(R.id.btn_cancel);
        selectAllContainer = view.findViewById(R.id.select_all_container);
        batchOutButton = view.findViewById(R.id.btn_batch_out);
        selectAllIcon = view.findViewById(R.id.select_all);
        selectAllClickView = view.findViewById(R.id.select_all_click);
        batchOutText = view.findViewById(R.id.batch_out_text);

        bindClicks();
    }

    /**
     * A null ext means a fresh tap, and the parameters are built from the selection. A non-null
     * ext is a resubmission carrying the previous request's parameters plus the toast's extra
     * fields.
     */
    private void submitBatchOut(Map<String, Object> ext) {
        // The empty-selection check only blocks a fresh submission; a resubmission goes ahead even
        // with nothing selected.
        if (this.callback.getSelectedItems().isEmpty() && ext == null) {
            ToastUtil.showForActivity(this.activity, "请选择包裹");
            return;
        }
        final Map<String, Object> params = new HashMap<>();
        if (ext == null) {
            // Package ids are copied in list order; for example, two selected items give a
            // package_ids array of their two ids.
            String[] packageIds = new String[NullSafeOps.safeListSize(this.callback.getSelectedItems())];
            for (int i = 0; i < NullSafeOps.safeListSize(this.callback.getSelectedItems()); i++) {
                SearchItemEntity item = (SearchItemEntity) NullSafeOps.safeListGet(this.callback.getSelectedItems(), i);
                packageIds[i] = item.getPackageId();
            }
            NullSafeOps.safeMapPut(params, "package_ids", packageIds);
            NullSafeOps.safeMapPut(params, "device", DeviceUtil2.getDevice());
            NullSafeOps.safeMapPut(params, "out_flag", "0");
        } else {
            // Copying ext into a new map keeps each request's parameters separate from the map
            // used by the previous call.
            params.putAll(ext);
        }

        RequestUtil.postJsonMap("/api/orion/op/cabinet/out/batch", null, params, new JsonCallback<PacketResultEntity>() {
            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                ToastUtil.showInActivity(BatchOutContainer.this.activity, msg);
            }

            @Override
            public void onSuccess(int statusCode, PacketResultEntity result) {
                handleResult(statusCode, (PacketResultEntity) result);
            }

            public void handleResult(int statusCode, final PacketResultEntity result) {
                // The base class's success handling runs before reporting, toasts or callbacks.
                super.onSuccess(statusCode, result);
                if (AbTest.isTrue("ab_monitor_add_5080", true)) {
                    // The reported count is the current selection size even for a resubmission;
                    // the fourth argument tells whether this request was a resubmission.
                    BatchPopReporter.reportOutbound(NullSafeOps.safeListSize(BatchOutContainer.this.callback.getSelectedItems()), null,
                            result != null && result.result, ext != null, result);
                }
                // A null result shows a fixed error message and does not notify completion.
                if (result == null) {
                    ToastUtil.showInActivity(BatchOutContainer.this.activity, "all pop error");
                    return;
                }
                GlobalToastUtils.showWithCallback(result, BatchOutContainer.this.activity, new ValueConsumer<SuccessToast.Button>() {
                    @Override
                    public void accept(SuccessToast.Button button) {
                        if (button == null) {
                            return;
                        }

                        // Button type 1001 with toast extras merges those fields into this
                        // request's parameters and resubmits, so the next request carries the
                        // original fields plus the extras. Type 1 navigates to the button's
                        // schema. Any other button on an unsuccessful result notifies completion.
                        if (button.event_type == 1001 && result.toast != null && result.toast.ext != null) {
                            Map<String, Object> map = JsonUtil.toStringObjectMap(result.toast.ext);
                            params.putAll(map);
                            submitBatchOut(params);
                        } else if (button.event_type == 1) {
                            RouteNavigator.getInstance().navigateByUrl(BatchOutContainer.this.activity, button.schema);
                        } else if (!result.success) {
                            BatchOutContainer.this.callback.onOutCompleted();
                        }
                    }
                });

                // On success, completion is notified right away, independent of which toast button
                // is tapped later.
                if (result.success) {
                    BatchOutContainer.this.callback.onOutCompleted();
                }
            }
        });
    }

    public void bindClicks() {
        this.batchOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitBatchOut(null);
            }
        });
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setButtonEnabled(boolean enabled) {
        this.batchOutButton.setEnabled(enabled);
    }

    public void setCallback(BatchOutCallback callback) {
        this.callback = callback;
    }

    public void setCancelClick(View.OnClickListener listener) {
        this.cancelView.setOnClickListener(listener);
    }

    public void setEnable(boolean enabled) {
        this.selectAllIcon.setEnabled(enabled);
    }

    public void setSelectAll(boolean selected) {
        this.selectAllIcon.setSelected(selected);
    }

    public void setSelectAllClick(View.OnClickListener listener) {
        this.selectAllClickView.setOnClickListener(listener);
    }

    public void setText(String text) {
        NullSafeOps.safeSetText(this.batchOutText, text);
    }

    public boolean isSelectAll() {
        return this.selectAllIcon.isSelected();
    }

    public void updateButtonState() {
        // Needs the callback to be set; an empty selection disables the batch-out button.
        boolean hasSelected = !this.callback.getSelectedItems().isEmpty();
        this.batchOutButton.setEnabled(hasSelected);
    }

    /**
     * getSelectedItems is dereferenced directly in several places, so it must return a non-null
     * list.
     */
    public interface BatchOutCallback {
        List<SearchItemEntity> getSelectedItems();

        void onOutCompleted();
    }
}
