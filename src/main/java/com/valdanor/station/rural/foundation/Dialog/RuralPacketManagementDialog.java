/*
 * Shows a single-choice list of filter entries in a dialog and hands the chosen code to a confirm
 * callback together with the dialog itself. setData fills the shared items list and picks a mode
 * from the title. "signer_list" turns on a searchable signer list that is fetched again on each
 * resume, puts the last chosen signer first and saves it on destroy, while "fail_reason_list"
 * shows an extra title. Selection lives in outer fields that the view holders read and write, and
 * the first row bound while defaultSelected is false becomes the default choice.
 */
package com.valdanor.station.rural.foundation.Dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvetor.android.common.prefs.StationPrefs;
import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.KeyboardUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.MaskControl;
import com.valdanor.station.rural.foundation.Filter.RuralFilterStringEntity;
import com.valdanor.station.rural.foundation.entity.SignerListEntity;
import com.valdanor.station.rural.foundation.search.RuralStationSearchView;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.station.uikit.widgets.progress2.ProgressDialogController;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * @Description:
 * 类似筛选器功能的列表弹窗
 */
public class RuralPacketManagementDialog extends StationBaseDialog implements MaskControl {
    private RecyclerView recyclerView;

    /**
     * Selection is matched by desc through this field, while selectedCode is what the confirm
     * callback receives.
     */
    private String selectedName;
    private String selectedCode;
    /**
     * Trimmed search text from the last search run; rows highlight it while it is non-empty.
     */
    private String searchKeyword;
    private View emptyView;

    private EditText searchInput;
    private boolean signerMode;

    /**
     * Only controls whether the extra fail reason title is shown in onViewCreated.
     */
    private boolean failReasonMode;

    private SignerAdapter adapter;
    /**
     * The dialog's full entry list; the adapter keeps its own, possibly filtered, copy.
     */
    private List<RuralFilterStringEntity> items;
    private TextView addSignerButton;

    private String subtitle;
    private String buttonText;
    private OnConfirmListener callback;

    private TextView subtitleView;

    /**
     * False until a row at position 0 is bound, which then becomes the default selection;
     * resetSearch clears it again.
     */
    private boolean defaultSelected;

    private View maskTarget;

    private ProgressDialogController maskOverlay;

    /**
     * Filters or restores the list from the search box. It reads searchInput, which is only set in
     * signer mode after the view is created.
     */
    private Runnable searchRunnable;

    public RuralPacketManagementDialog() {
        if (EfixPatchProxy.check(this, 1437).intercepted) {
            return;
        }
        items = new ArrayList<>();
        defaultSelected = false;
        this.maskOverlay = new ProgressDialogController();
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                // Stored before filtering so that row binding highlights the same keyword.
                searchKeyword = NullSafeOps.safeStringTrim(searchInput.getText().toString());
                List<RuralFilterStringEntity> list = new ArrayList<>();
                if (items == null) {
                    return;
                }
                // An empty keyword restores the full, reordered list instead of filtering it.
                if (NullSafeOps.safeStringLength(searchKeyword) == 0) {
                    refreshItems();
                    NullSafeOps.safeSetVisibility(emptyView, View.GONE);
                } else {
                    Iterator iterator = NullSafeOps.safeListIterator(items);
                    while (iterator.hasNext()) {
                        RuralFilterStringEntity itemEntity = (RuralFilterStringEntity) iterator.next();
                        // A plain case-sensitive substring match on desc. With entries "Li Wei"
                        // and "Wang Li", keyword "Li" keeps both, while "li" keeps none and shows
                        // the empty view.
                        if (!TextUtils.isEmpty(itemEntity.getDesc()) && itemEntity.getDesc().contains(searchKeyword)) {
                            list.add(itemEntity);
                        }
                    }
                    // Only the adapter's copy changes; items keeps every entry for the next
                    // search.
                    adapter.setItems(list);
                    if (NullSafeOps.safeListSize(list) == 0) {
                        NullSafeOps.safeSetVisibility(emptyView, View.VISIBLE);
                    } else {
                        NullSafeOps.safeSetVisibility(emptyView, View.GONE);
                    }
                }
            }
        };
    }

    private void resetSearch() {
        // Clearing the text fires the text watcher, so a delayed search then restores the full
        // list.
        searchInput.getText().clear();
        // Lets the new first row become the default selection again when it is next bound.
        defaultSelected = false;
        // Opens the signer settings web page; onResume requests the signer list again whenever the
        // dialog resumes.
        RouteNavigator.getInstance().navigateByUrl(getContext(), ServiceEnv.getWebBaseUrl() + "/vm/setting/business/signer?is_hide_bar=true");
    }

    /**
     * In signer mode, moves the entry whose desc equals selectedSigner to the front of items, so
     * it lands at position 0 and is picked as the default. For example, [A, B, C] with
     * selectedSigner C becomes [C, A, B]. Only the first match moves, and the reordering changes
     * items itself.
     */
    private void refreshItems() {
        if (items == null) {
            return;
        }
        if (signerMode) {
            RuralFilterStringEntity selectedItem = null;
            Iterator iterator = NullSafeOps.safeListIterator(items);
            while (iterator.hasNext()) {
                RuralFilterStringEntity itemEntity = (RuralFilterStringEntity) iterator.next();
                if (NullSafeOps.safeStringEquals(selectedSigner, itemEntity.getDesc())) {
                    selectedItem = itemEntity;
                    break;
                }
            }
            if (selectedItem != null) {
                items.remove(selectedItem);
                NullSafeOps.safeListAdd(items, 0, selectedItem);
            }
            adapter.setItems(items);
        } else {
            adapter.setItems(items);
        }
    }

    private void onAddSignerClick(View view) {
        resetSearch();
    }

    private void onCloseClick(View view) {
        dismiss();
    }



    @Override
    public void showMask() {
        // Needs the view to exist; before onViewCreated maskTarget is null and nothing is shown.
        if (maskTarget != null) {
            maskOverlay.showStyled(maskTarget, null, ProgressStyle.BLACK, true);
        }
    }
    @Override
    public void hideMask() {
        // Dismisses the overlay whether or not showMask displayed it.
        maskOverlay.dismiss();
    }

    /**
     * Used in signer mode only: loaded from preferences in onViewCreated, updated on row taps and
     * saved in onDestroyView.
     */
    private String selectedSigner;

    public void setData(String title, List<RuralFilterStringEntity> initData, OnConfirmListener callback, String subtitle, String buttonText) {
        // A null list is logged and ignored, leaving the modes, entries and callback as they were.
        if (initData == null) {
            Logger.i("RuralPacketManagementDialog","setData null");
            return;
        }
        // The title is only compared against these two keys to choose a mode; any other value
        // leaves both modes off.
        signerMode = NullSafeOps.safeStringEquals("signer_list", title);
        failReasonMode = NullSafeOps.safeStringEquals("fail_reason_list", title);
        items.clear();
        // Entries are copied into items, so later changes to the caller's list are not seen.
        items.addAll(initData);
        this.callback = callback;
        this.subtitle = subtitle;
        this.buttonText = buttonText;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.rural_choose_dialog, container, false);
    }

    @Override
    public void onDestroyView() {
        // When the proxy check reports the call intercepted, the base teardown and the saving of
        // the signer are skipped.
        if (EfixPatchProxy.check(this, 1472).intercepted) {
            return;
        }
        super.onDestroyView();
        if (signerMode) {
            // Saves the last chosen signer so the next signer dialog lists it first and selects
            // it.
            StationPrefs.setLastSinger(selectedSigner);
        }
    }

    @Override
    public void onResume() {
        if (EfixPatchProxy.check(this, 1466).intercepted) {
            return;
        }
        super.onResume();
        if (signerMode) {
            // Requests the signer list on every resume in signer mode, so the dialog picks up any
            // change to the signer list made while it was not in the foreground.
            RequestUtil.postForm("/logistics/codelivery/setting/signer/list", null, new HashMap<>(), new JsonCallback<SignerListEntity>() {
                @Override
                public void onFailure(int httpStatus, String errorMessage) {
                    super.onFailure(httpStatus, errorMessage);
                }

                @Override
                public void onSuccess(int statusCode, SignerListEntity entity) {
                    handleSignerList(statusCode, (SignerListEntity) entity);
                }

                public void handleSignerList(int statusCode, SignerListEntity entity) {
                    // Lets the base callback handle the response first. A null entity or a missing
                    // list leaves items unchanged.
                    super.onSuccess(statusCode, entity);
                    if (entity == null) {
                        return;
                    }
                    if (entity.result != null && entity.result.signerInfoList != null) {
                        items.clear();
                        Iterator iterator = NullSafeOps.safeListIterator(entity.result.signerInfoList);
                        while (iterator.hasNext()) {
                            SignerListEntity.SignerInfo info = (SignerListEntity.SignerInfo) iterator.next();
                            RuralFilterStringEntity itemEntity = new RuralFilterStringEntity();
                            // Desc and code both take the signer name, so the confirm callback
                            // receives the name.
                            itemEntity.setDesc(info.signer);
                            itemEntity.setCode(info.signer);
                            itemEntity.setRemind(info.remind);
                            items.add(itemEntity);
                        }
                        // Running the search again applies the current keyword to the fresh
                        // entries, or restores the reordered full list when the keyword is empty.
                        searchRunnable.run();
                    }
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (EfixPatchProxy.checkWithTwoArgs(view, savedInstanceState, this, 1449).intercepted) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        maskTarget = view.findViewById(R.id.rtv_rc_mask_target);
        recyclerView = view.findViewById(R.id.v_rc_signer_list);
        NullSafeOps.safeSetVisibility(view.findViewById(R.id.v_scroll), View.VISIBLE);
        View confirmButton = view.findViewById(R.id.tv_rc_confirm_button);
        subtitleView = view.findViewById(R.id.v_sub_tip);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i("RuralPacketManagementDialog", "on click");
                // Taps that arrive while ClickThrottle reports throttling are ignored.
                if (ClickThrottle.isThrottled()) {
                    return;
                }
                if (callback != null) {
                    Logger.i("RuralPacketManagementDialog", "confirm click:" + selectedCode);
                    // The dialog is not dismissed here; it is passed on so the callback can close
                    // it or use the mask.
                    callback.onConfirm(selectedCode, RuralPacketManagementDialog.this);
                }
            }
        });
        NullSafeOps.safeSetText((TextView) confirmButton, buttonText);
        NullSafeOps.safeSetText(subtitleView, subtitle);
        View closeView = view.findViewById(R.id.iv_rc_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Tapping the mask target area also closes the dialog.
        maskTarget.setOnClickListener(v -> onCloseClick(v));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new SignerAdapter();
        recyclerView.setAdapter(adapter);

        if (signerMode) {
            // Loaded before refreshItems so the saved signer is moved to the top and becomes the
            // default row.
            selectedSigner = StationPrefs.getLastSinger();
        }
        refreshItems();
        if (signerMode) {
            addSignerButton = view.findViewById(R.id.btn_add_signer);
            addSignerButton.setVisibility(View.VISIBLE);
            addSignerButton.setOnClickListener(v -> onAddSignerClick(v));
            // Pans the window instead of resizing it when the keyboard opens for the search box.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            emptyView = view.findViewById(R.id.llEmpty);
            NullSafeOps.safeSetVisibility(view.findViewById(R.id.signer_list_container), View.VISIBLE);
            NullSafeOps.safeSetVisibility(view.findViewById(R.id.ll_rc_header), View.GONE);
            NullSafeOps.safeSetVisibility(view.findViewById(R.id.ll_rc_tip), View.GONE);
            NullSafeOps.safeSetVisibility(view.findViewById(R.id.action_container), View.GONE);
            searchInput = view.findViewById(R.id.et_search);
            searchInput = view.findViewById(R.id.et_search);
            searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
            RuralStationSearchView searchView = view.findViewById(R.id.rssv_warehouse_search);
            searchView.setHint("搜索签收人");
            TextView signInputHint = view.findViewById(R.id.tv_sign_input_hint);
            NullSafeOps.safeSetText(signInputHint, "搜索签收人");
            View searchTrigger = view.findViewById(R.id.search_trigger_container);
            View searchBar = view.findViewById(R.id.search_bar_container);
            // The trigger hides itself, shows the search bar and focuses the input with the
            // keyboard open.
            searchTrigger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NullSafeOps.safeSetVisibility(searchTrigger, View.GONE);
                    NullSafeOps.safeSetVisibility(searchBar, View.VISIBLE);
                    searchInput.requestFocus();
                    KeyboardUtil.showKeyboard(searchInput.getContext(), searchInput);
                }
            });
            View closeSearch = view.findViewById(R.id.iv_close);
            closeSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text fires the watcher, which restores the full list after the
                    // delay.
                    searchInput.setText("");
                    NullSafeOps.safeSetVisibility(searchTrigger, View.VISIBLE);
                    NullSafeOps.safeSetVisibility(searchBar, View.GONE);
                    KeyboardUtil.hideKeyboard(searchInput.getContext(), searchInput);
                }
            });
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Removing the pending run before posting a new one with a delay of 200 means
                    // a burst of keystrokes starts only one search, for the final text.
                    ThreadPool.getInstance().removeUiTask(searchRunnable);
                    ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "RuralPacketManagementDialog#TextWatcher", searchRunnable, 200);
                }
            });
        }
        if (failReasonMode) {
            View failTitle = view.findViewById(R.id.fail_reason_title);
            NullSafeOps.safeSetVisibility(failTitle, View.VISIBLE);
            TextView failTitleTv = failTitle.findViewById(R.id.tv_tv_show_all_fail_reason);
            // Lets the title shrink uniformly from 16sp down to 10sp in steps of 2 so it fits its
            // bounds.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(failTitleTv, 10, 16, 2, TypedValue.COMPLEX_UNIT_SP);
        }
    }

    class SignerAdapter extends RecyclerView.Adapter<SignerViewHolder> {

        /**
         * A private copy, so filtering never removes entries from the dialog's items.
         */
        private List<RuralFilterStringEntity> items = new ArrayList<>();
        OnItemSelectedListener clickListener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected() {
                // Rebinds all rows so the previously checked row loses its mark.
                notifyDataSetChanged();
            }
        };

        @Override
        public SignerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SignerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rural_choose_in_holder, parent, false));
        }

        @Override
        public void onBindViewHolder(SignerViewHolder holder, int position) {
            holder.bind(NullSafeOps.safeListGet(items, position), clickListener, position);
        }

        @Override
        public int getItemCount() {
            PatchResult patchResult = EfixPatchProxy.check(this, 1415);
            // Returns the proxy's result when intercepted.
            if (patchResult.intercepted) {
                return (Integer) patchResult.result;
            }
            return NullSafeOps.safeListSize(items);
        }

        @Override
        public int getItemViewType(int i) {
            return 1;
        }

        void setItems(List<RuralFilterStringEntity> items) {
            this.items.clear();
            // Copies the given list. refreshItems passes the dialog's own items, which stays a
            // separate list.
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    class SignerViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private ImageView checkIcon;
        private TextView remindView;

        private SignerViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_choose_title);
            checkIcon = itemView.findViewById(R.id.iv_choose_select);
            remindView = itemView.findViewById(R.id.tv_signer_remind);
        }

        void bind(RuralFilterStringEntity itemEntity, OnItemSelectedListener clickListener, int position) {
            if (itemEntity == null) {
                return;
            }
            // Reset on every bind because holders are reused.
            nameView.setTextColor(Color.BLACK);
            if (!TextUtils.isEmpty(searchKeyword)) {
                SpannableString spannableString = new SpannableString(itemEntity.getDesc());
                int length = NullSafeOps.safeStringLength(searchKeyword);
                int start = 0;
                // Marks every non-overlapping match. For example, desc "aaa" with keyword "aa"
                // gets one span from 0 to 2; the search then resumes at index 2 and finds no more
                // matches.
                while (true) {
                    int index = itemEntity.getDesc().indexOf(searchKeyword, start);
                    if (index == -1) {
                        break;
                    }
                    spannableString.setSpan(new ForegroundColorSpan(0xFFE53B43), index, index + length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    start = index + length;
                }
                NullSafeOps.safeSetText(nameView, spannableString);
            } else {
                NullSafeOps.safeSetText(nameView, itemEntity.getDesc());
            }
            if (!TextUtils.isEmpty(itemEntity.getRemind())) {
                remindView.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(remindView, itemEntity.getRemind());
            } else {
                remindView.setVisibility(View.GONE);
            }
            // The first row bound while defaultSelected is false becomes the selection; later
            // binds of position 0, such as after filtering, do not change it.
            if (position == 0 && !defaultSelected) {
                selectedName = itemEntity.getDesc();
                selectedCode = itemEntity.getCode();
                defaultSelected = true;
            }
            // Checked by desc, so all entries sharing a desc are marked together.
            if (TextUtils.equals(selectedName, itemEntity.getDesc())) {
                checkIcon.setSelected(true);
            } else {
                checkIcon.setSelected(false);
            }
            itemView.setOnClickListener(v -> onItemClick(itemEntity, clickListener, v));
        }

        private void onItemClick(RuralFilterStringEntity itemEntity, OnItemSelectedListener clickListener, View v) {
            selectedName = itemEntity.getDesc();
            selectedCode = itemEntity.getCode();
            // Only signer mode tracks the choice for saving.
            if (signerMode) {
                selectedSigner = selectedName;
            }
            checkIcon.setSelected(true);
            // The icon is set at once, then all rows rebind to clear the old mark.
            clickListener.onItemSelected();
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected();
    }

    /**
     * The first argument is selectedCode, which is null if no row has been selected yet.
     */
    public interface OnConfirmListener {
        void onConfirm(String name, RuralPacketManagementDialog dialog);
    }
}
