/*
 * Loads the list of signer choices from the server, keeps the last successful list and its data
 * version, and opens the signer selection dialog with them. requestSigners posts the query and
 * reports through SignerListCallback: on success it first stores the list and version in this
 * object's fields, then calls back with them; every failure path calls back with (false, null,
 * ""). refreshSigners chains a quiet fetch into the dialog it last created, and showSignerDialog
 * hands the cached list (null before the first success) to a new dialog. getDefaultSigners is
 * static and needs no instance; the dialog uses it when it gets no list.
 */
package com.valdanor.station.scan_component.signer;

import android.support.v4.app.FragmentActivity;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.scan_component.entity.SignerItem;
import com.valdanor.station.scan_component.entity.SignerListResponse;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SignerManager {
    /**
     * Used only to show error toasts in requestSigners; showSignerDialog takes its own activity
     * parameter, which shadows this field.
     */
    private FragmentActivity activity;
    /**
     * The dialog most recently built by showSignerDialog; refreshSigners pushes fresh data into
     * it, and it stays null until the first showSignerDialog call that passes the fast-click
     * check.
     */
    private SignerSelectDialog signerSelectDialog;

    /**
     * Empty until a request succeeds; the dialog treats an empty version as a sign that it must
     * refetch before opening the list page.
     */
    private String dataVersion;
    /**
     * Null until a request succeeds, and it can stay null if a successful result carries no list.
     */
    private List<SignerItem> signerList;

    public SignerManager(FragmentActivity context) {
        dataVersion = "";
        signerList = null;
        activity = context;
    }

    /**
     * Both success and failure arrive through onResult; on failure the list is null and the
     * version is empty, so callers must check isSuccess before using either.
     */
    public interface SignerListCallback {
        void onResult(boolean isSuccess, List<SignerItem> signerList, String dataVersion);
    }

    public static List<SignerItem> getDefaultSigners() {
        // The remote configuration value wins; the inline JSON is the fallback and holds a
        // signer_list of fixed entries, each with can_delete false.
        String defaultSignerList = Configuration.getInstance().getConfiguration(
                "station_base.default_batch_signer", "{\"signer_list\":[{\"can_delete\":false,\"desc\":\"本人/家人\"},{\"can_delete\":false,\"desc\":\"家门口\"},{\"can_delete\":false,\"desc\":\"前台\"},{\"can_delete\":false,\"desc\":\"自提柜\"},{\"can_delete\":false,\"desc\":\"物业暂存点\"},{\"can_delete\":false,\"desc\":\"门卫\"},{\"can_delete\":false,\"desc\":\"到站自提\"},{\"can_delete\":false,\"desc\":\"仓库\"}]}"
        );
        PLog.i("SignerManager", "use default signer: %s", defaultSignerList);
        SignerListResponse.SignerListResult defaultResult = JSONFormatUtils.fromJson(defaultSignerList, SignerListResponse.SignerListResult.class);
        // A parse that yields null, or a result without signer_list, gives an empty list instead
        // of null, so callers can iterate safely.
        if (defaultResult != null && defaultResult.signerList != null) {
            return defaultResult.signerList;
        }
        return new ArrayList<SignerItem>();
    }

    public void fetchSigners(SignerListCallback callback) {
        // Quiet fetch: no toasts are shown on failure, only the callback result.
        requestSigners(callback, false);
    }

    public void requestSigners(final SignerListCallback resultCallback, final boolean showErrorTip) {
        // Sends an empty parameter map; the query carries no filters.
        RequestUtil.postWithParams("/api/orion/basic/signer_list/query", null, new HashMap<>(),
                new JsonCallback<SignerListResponse>() {
                    @Override
                    public void onSuccess(int code, SignerListResponse signerListResponse) {
                        // Null response is treated as failure without any toast, even when
                        // showErrorTip is set.
                        super.onSuccess(code, signerListResponse);
                        if (signerListResponse == null) {
                            ConsumerUtil.acceptIfNonNull(resultCallback, new ResultCallback() {
                                @Override
                                public void accept(Object callback) {
                                    notifyFailureSilent((SignerListCallback) callback);
                                }
                            });
                            return;
                        }
                        // The server message is toasted here, but the failure is still reported
                        // through the callback below.
                        if(showErrorTip && !signerListResponse.success) {
                            ToastUtil.showToast(activity, signerListResponse.errorMsg);
                        }

                        SignerListResponse.SignerListResult result = signerListResponse.result;
                        // A successful flag with no result object also counts as failure, so the
                        // callback never receives success with a null result.
                        if (!signerListResponse.success || result == null) {
                            ConsumerUtil.acceptIfNonNull(resultCallback, new ResultCallback() {
                                @Override
                                public void accept(Object callback) {
                                    notifyFailureQuiet((SignerListCallback) callback);
                                }
                            });
                        } else {
                            // The cache is updated before the callback runs, so a callback that
                            // reads getSignerList or getDataVersion, as refreshSigners does,
                            // already sees the new data.
                            signerList = result.signerList;
                            dataVersion = result.dataVersion;
                            ConsumerUtil.acceptIfNonNull(resultCallback, new ResultCallback() {
                                @Override
                                public void accept(Object callback) {
                                    notifyResult(result, (SignerListCallback) callback);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(int code, String errorMsg) {
                        super.onFailure(code, errorMsg);
                        // Network or HTTP failures toast the given error message only when the
                        // caller asked for error tips.
                        if(showErrorTip) {
                            ToastUtil.showToast(activity, errorMsg);
                        }
                        ConsumerUtil.acceptIfNonNull(resultCallback, new ResultCallback() {
                            @Override
                            public void accept(Object callback) {
                                notifyFailure((SignerListCallback) callback);
                            }
                        });
                    }

                    private void notifyResult(SignerListResponse.SignerListResult result, SignerListCallback callback) {
                        callback.onResult(true, result.signerList, result.dataVersion);
                    }

                    private void notifyFailure(SignerListCallback callback) {
                        callback.onResult(false, null, "");
                    }

                    private void notifyFailureQuiet(SignerListCallback callback) {
                        callback.onResult(false, null, "");
                    }

                    private void notifyFailureSilent(SignerListCallback callback) {
                        callback.onResult(false, null, "");
                    }
                });
    }

    public String getDataVersion() {
        return dataVersion;
    }
    
    public List<SignerItem> getSignerList() {
        return signerList;
    }

    /**
     * Only a successful fetch reaches the dialog, and only when one has been created; failures
     * leave the dialog's current list as it is.
     */
    public void refreshSigners() {
        fetchSigners(new SignerListCallback() {
            @Override
            public void onResult(boolean isSuccess, List<SignerItem> signerList, String dataVersion) {
                if (signerSelectDialog != null) {
                    if (isSuccess) {
                        // Reads the cached fields rather than the callback arguments; both hold
                        // the same values because the cache is set just before this callback.
                        signerSelectDialog.onSignersUpdated(getSignerList(), getDataVersion());
                    }
                }
            }
        });
    }

    public void showSignerDialog(FragmentActivity activity, SignerSelectDialog.SignerSelectListener listener) {
        // Repeated taps within the fast-click window return early without building a dialog.
        if(FastClickChecker.isFastClick()){
            return;
        }

        // A new dialog replaces the stored one on each call, so refreshSigners only ever updates
        // the latest dialog.
        signerSelectDialog = new SignerSelectDialog();
        signerSelectDialog.setSignerManager(this);
        // Before any successful fetch this passes a null list, which makes the dialog fall back to
        // getDefaultSigners with an empty version.
        signerSelectDialog.applySigners(getSignerList(), getDataVersion());
        signerSelectDialog.setListener(listener);
        // The dialog is built and stored even when the activity is finishing or destroyed; it is
        // just not shown, which avoids showing a fragment on a dead activity.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            signerSelectDialog.show(activity.getSupportFragmentManager(), "SignerSelectDialog");
        }
    }

}
