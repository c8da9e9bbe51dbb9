/*
 * Bottom-sheet style dialog that shows signer choices in a three-column grid, tracks one selected
 * signer by its description, and returns that name to a listener on confirm. Data comes in through
 * applySigners (before the view exists) or onSignersUpdated (after), which also rebinds the
 * adapter. The selection is kept as a name rather than an index, so it survives a list refresh as
 * long as an item with the same description is still present. The "signer list" button opens a
 * separate page with the current list, first refetching through SignerManager when the data
 * version is empty.
 */
package com.valdanor.station.scan_component.signer;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.connectivity.network.NetworkUtils;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.scan_component.ItemSpacingDecoration;
import com.valdanor.station.scan_component.MultiSignerAdapter;
import com.valdanor.station.scan_component.entity.SignerItem;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.toast.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 签收人选择弹窗
 */
public class SignerSelectDialog extends StationBaseDialog {
    private TextView ensureButton;
    private TextView signerListButton;
    private RecyclerView recyclerView;
    private MultiSignerAdapter signerAdapter;

    /**
     * Set by SignerManager.showSignerDialog; if it is still null when a refetch is needed,
     * checkAndFetchSigners creates one.
     */
    private SignerManager signerManager;

    private List<SignerItem> signerList;
    private SignerSelectListener listener;
    /**
     * The description of the chosen signer, not a position; applySigners uses it to re-mark the
     * selection whenever the list changes.
     */
    private String selectedSignerName;
    /**
     * Empty means the list came from defaults or a failed fetch, and triggers a refetch before the
     * list page opens.
     */
    private String dataVersion;

    public SignerSelectDialog() {
        // When the dispatch reports intercepted, the constructor returns before the defaults below
        // are set, leaving these fields at their Java default of null.
        if (EfixPatchProxy.dispatchInstance(this, 2406).intercepted) {
            return;
        }
        signerList = new ArrayList();
        listener = null;
        selectedSignerName = "";
        dataVersion = "";
    }

    public interface SignerSelectListener {
        void onSignerSelected(String signer);
    }

    private void checkAndFetchSigners() {
        // Without network the user only gets a toast; no fetch is tried and the list page is not
        // opened.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            ToastUtil.showToast(getContext(), "当前网络信号差，请检查网络再试");
            return;
        }
        // An empty version means the shown list is the built-in default, so the server list is
        // fetched before opening the page.
        if (TextUtils.isEmpty(dataVersion)) {
            PLog.e("SignerSelectDialog", "dataVersion is null, re fetch");
            if (signerManager == null) {
                PLog.w("SignerSelectDialog", "signManager is null");
                signerManager = new SignerManager(getActivity());
            }
            // Error tips are on here, so server or network errors are toasted; the page opens only
            // after a success that also carries a list and a non-empty version.
            signerManager.requestSigners(new SignerManager.SignerListCallback() {
                @Override
                public void onResult(boolean isSuccess, List<SignerItem> signers, String version) {
                    if (isSuccess && signers != null && !TextUtils.isEmpty(version)) {
                        onSignersUpdated(signers, version);
                        openSignerListPage();
                    }
                }
            }, true);
            return;
        }

        openSignerListPage();
    }

    private void openSignerListPage() {
        Bundle bundle = new Bundle();
        bundle.putString("data_version", dataVersion);
        // The cast requires the current list to be Serializable; the list page receives it
        // together with the version under these keys.
        bundle.putSerializable("signer_list", (Serializable) signerList);
        Router.build("signer_list_page")
                .with(bundle)
                .requestCode(1500)
                .go(getContext());
    }

    public void setListener(SignerSelectListener signerSelectListener) {
        listener = signerSelectListener;
    }

    public void onSignersUpdated(List<SignerItem> signers, String version) {
        applySigners(signers, version);
        // Before initView has run the adapter is null and only the fields change; initView later
        // binds whatever list is current.
        if (signerAdapter != null) {
            // The adapter gets a new list reference, so the selection listener is rebound along
            // with it.
            signerAdapter.setData(signerList, new MultiSignerAdapter.OnSignerSelectListener() {
                @Override
                public void onSignerSelected(SignerItem signer) {
                    if(signer!=null) {
                        selectedSignerName = signer.description;
                    }
                }
            });
            signerAdapter.notifyDataSetChanged();
        }
    }

    public void setSignerManager(SignerManager signerManager) {
        this.signerManager = signerManager;
    }

    public void applySigners(List<SignerItem> signers, String version) {
        // A null list falls back to the configured defaults with an empty version, which later
        // forces a refetch; an empty but non-null list is kept as is.
        if (signers != null) {
            signerList = signers;
            dataVersion = version;
        } else {
            signerList = SignerManager.getDefaultSigners();
            dataVersion = "";
        }

        boolean hasSelected = false;
        // Marks exactly the items whose description equals the remembered name and clears selected
        // on all others, so stale flags from a previous display are reset.
        for (int i = 0; i < com.valdanor.pinduoduo.aop_defensor.NullSafeOps.size(signerList); i++) {
            if (com.valdanor.pinduoduo.aop_defensor.NullSafeOps.get(signerList, i) != null) {
                if (TextUtils.equals(com.valdanor.pinduoduo.aop_defensor.NullSafeOps.get(signerList, i).description, selectedSignerName)) {
                    hasSelected = true;
                    com.valdanor.pinduoduo.aop_defensor.NullSafeOps.get(signerList, i).selected = true;
                } else {
                    com.valdanor.pinduoduo.aop_defensor.NullSafeOps.get(signerList, i).selected = false;
                }
            }
        }

        // If nothing matched, the first item is selected and its name becomes the selection.
        // Example: on first show selectedSignerName is empty, no default item matches, so item 0
        // is selected and its description is stored. If item 0 is null, nothing is selected.
        if (!hasSelected && com.valdanor.pinduoduo.aop_defensor.NullSafeOps.size(signerList) > 0) {
            if (com.valdanor.pinduoduo.aop_defensor.NullSafeOps.get(signerList, 0) != null) {
                com.valdanor.pinduoduo.aop_defensor.NullSafeOps.get(signerList, 0).selected = true;
                selectedSignerName = com.valdanor.pinduoduo.aop_defensor.NullSafeOps.get(signerList, 0).description;
            }
        }
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.layout_dialog_signer_select, viewGroup, false);
        View closeButton = view.findViewById(R.id.tv_close);
        // The text close button is optional in the layout and is null-checked, unlike the icon
        // below.
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissAllowingStateLoss();
                }
            });
        }
        View close_icon = view.findViewById(R.id.tv_close_icon);
        close_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });
        signerListButton = view.findViewById(R.id.tv_signer_list);
        signerListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAndFetchSigners();
            }
        });
        recyclerView = view.findViewById(R.id.order_list);
        int height = ScreenUtil.getDisplayHeight();
        // Only when the flag is on and the screen height is known. Menu plus minimum list needs
        // 116 + 258 dp; if that exceeds the screen, the list gets 90% of the screen minus 116 dp.
        // Example: 900 px screen at density 2.5: 374 dp is 935 px, above 900, so the height is 810
        // - 290 = 520 px; a non-positive result falls back to 258 dp.
        if (AbTest.isTrue("fix_signer_dialog_height_50700", true) && height > 0) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
            if(ScreenUtil.dip2px(116f + 258f )>height){ //菜单和签收人列表最小高度超过设备高
                int maxSignerHeight = (int)(height*0.9)-ScreenUtil.dip2px(116f); //签收人列表最大高度
                layoutParams.height = maxSignerHeight>0?maxSignerHeight:ScreenUtil.dip2px(258f);
                recyclerView.setLayoutParams(layoutParams);
            }
        }

        signerAdapter = new MultiSignerAdapter();
        // Each tap in the grid updates only the remembered name; nothing reaches the listener
        // until the confirm button is pressed.
        signerAdapter.setData(signerList, new MultiSignerAdapter.OnSignerSelectListener() {
            @Override
            public void onSignerSelected(SignerItem signer) {
                if(signer!=null) {
                    selectedSignerName = signer.description;
                }
            }
        });
        recyclerView.addItemDecoration(new ItemSpacingDecoration());
        // Three columns per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(signerAdapter);
        ensureButton = view.findViewById(R.id.btn_ensure);
        ensureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm delivers the current name, which may be the auto-selected first item if
                // the user tapped nothing, then closes the dialog.
                PLog.i("SignerSelectDialog", "onEnsure: %s", selectedSignerName);
                // The listener is passed through acceptIfNonNull, and the accept body forwards the
                // remembered name to it.
                ConsumerUtil.acceptIfNonNull(listener, new ResultCallback() {
                    @Override
                    public void accept(Object selectListener) {
                        notifySelected((SignerSelectListener) selectListener);
                    }

                    public void notifySelected(SignerSelectListener listener) {
                        listener.onSignerSelected(selectedSignerName);
                    }
                });
                dismissAllowingStateLoss();
            }
        });
        return view;
    }
}
