/*
 * Lets the user view and edit an ordered list of sign-for methods. The list arrives in the
 * launching intent. Adding, deleting or moving an entry up copies the adapter's items, changes the
 * copy and posts the whole list with the current data version. The screen changes only when the
 * server answers: its list then replaces the adapter's items, and its data version is kept for the
 * next request. Rows report taps back to the activity through view tags that carry their position.
 */
package com.valdanor.station.scan_component.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.scan_component.entity.SignerItem;
import com.valdanor.station.scan_component.entity.SignerListResponse;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

public class SignerListActivity extends BaseStationActivity implements View.OnClickListener {

    /**
     * Label of the add button; it shows the entry count out of 15 and opens the input panel when
     * tapped.
     */
    private TextView addWayText;
    private View inputPanel;
    private EditText inputEditText;
    private View clearButton;
    private TextView inputCounterText;
    private View confirmButton;
    private RecyclerView recyclerView;
    private MultiTypeAdapter signWayAdapter;

    /**
     * Server data version, taken first from the intent's data_version extra and then from each
     * successful update response. Every upload parses it as a long, so it must hold a decimal
     * number before any edit is sent.
     */
    private String dataVersion;

    /**
     * Writes the count into the label, e.g. 3 gives "新增签收方式(3/15)".
     */
    private void updateAddWayCount(int num) {
        // When the patch proxy reports the call intercepted, the body is skipped; the same guard
        // opens the other overridden and private methods here.
        if (EfixPatchProxy.dispatchOneArg(num, this, 2184).intercepted) {
            return;
        }
        NullSafeOps.safeSetText(addWayText, SafeCalls.formatSafely("新增签收方式(%s/15)", num));
    }

    /**
     * Binds the views, routes the clickable controls to onClick, and registers the row binder for
     * SignerItem. beforeContentLoad relies on the adapter and edit text created here.
     */
    @Override
    public void initViews() {
        if (EfixPatchProxy.dispatchNoArgs(this, 2179).intercepted) {
            return;
        }
        getWindow().setSoftInputMode(34);
        NullSafeOps.safeSetText((TextView) findViewById(R.id.tv_title), "所有签收方式");
        findViewById(R.id.iv_back).setOnClickListener(this);
        addWayText = (TextView) findViewById(R.id.tv_add_sign_way);
        addWayText.setOnClickListener(this);
        inputPanel = findViewById(R.id.ll_input_panel);
        inputEditText = (EditText) findViewById(R.id.et_input);
        clearButton = findViewById(R.id.iv_clear_input);
        clearButton.setOnClickListener(this);
        inputCounterText = (TextView) findViewById(R.id.tv_input_length);
        confirmButton = findViewById(R.id.tv_confirm);
        confirmButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.v_sign_ways);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContextSelf()));
        signWayAdapter = new MultiTypeAdapter();
        signWayAdapter.register(SignerItem.class, new SignWayAdapter(this));
        recyclerView.setAdapter(signWayAdapter);
    }

    @Override
    public void beforeContentLoad() {
        if (EfixPatchProxy.dispatchNoArgs(this, 2182).intercepted) {
            return;
        }
        // Installed before the extras check so the length counter works even when no list was
        // passed; typing "abc" shows 3/10.
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                NullSafeOps.safeSetText(inputCounterText, SafeCalls.formatSafely("%s/10", s.length()));
            }
        });

        // Without extras, or with a missing or empty list, the adapter stays empty and the count
        // label keeps its layout text.
        Bundle b = getIntent().getExtras();
        if (b == null) {
            return;
        }
        dataVersion = b.getString("data_version");
        List<SignerItem> signerList = (List<SignerItem>) b.getSerializable("signer_list");
        if (signerList == null || NullSafeOps.safeListSize(signerList) <= 0) {
            return;
        }
        signWayAdapter.setItems(signerList);
        signWayAdapter.notifyDataSetChanged();
        updateAddWayCount(NullSafeOps.safeListSize(signerList));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_signer_list;
    }

    /**
     * Unless intercepted, returns RESULT_OK with an empty intent, so the caller learns only that
     * the screen closed, not what changed.
     */
    @Override
    public void onBackPressed() {
        if (EfixPatchProxy.dispatchNoArgs(this, 2185).intercepted) {
            return;
        }
        setResult(Activity.RESULT_OK, new Intent());
        super.onBackPressed();
    }

    private Context getContextSelf() {
        return this;
    }

    @Override
    public void onClick(View v) {
        if (EfixPatchProxy.dispatchOneArg(v, this, 2187).intercepted) {
            return;
        }
        // Rapid repeat taps are dropped here, which keeps one tap from sending the same edit
        // twice.
        if (ClickThrottle.isThrottled()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.iv_clear_input) {
            // Clearing hides the panel and empties the text, dropping the draft entry.
            NullSafeOps.safeSetVisibility(inputPanel, View.GONE);
            inputEditText.setText("");
            hideKeyboard(getContextSelf(), inputEditText);
        } else if (id == R.id.tv_confirm) {
            hideKeyboard(getContextSelf(), inputEditText);
            // The trimmed text is refused when empty or when it exactly matches an existing
            // description; "  Door " becomes "Door" and is rejected if "Door" is already listed.
            String s = NullSafeOps.safeStringTrim(inputEditText.getText().toString());
            if (TextUtils.isEmpty(s)) {
                ToastUtil.showShort("请输入签收方式");
                return;
            }
            // Edits work on a copy, so the adapter keeps showing the old list until the server
            // confirms.
            List<SignerItem> newSignerList = new ArrayList(signWayAdapter.getItems());
            Iterator iterator = NullSafeOps.safeListIterator(newSignerList);
            while (iterator.hasNext()) {
                SignerItem item = (SignerItem) iterator.next();
                if (item != null && TextUtils.equals(item.description, s)) {
                    ToastUtil.showShort("已有此签收方式");
                    return;
                }
            }
            newSignerList.add(new SignerItem(s, true));
            uploadSignWays(newSignerList, 1);
        } else if (id == R.id.tv_add_sign_way) {
            // Fifteen entries is the limit; the panel is not opened once the adapter holds that
            // many.
            if (signWayAdapter.getItemCount() == 15) {
                ToastUtil.showShort("请删除不用的签收方式后再试");
                return;
            }
            NullSafeOps.safeSetVisibility(inputPanel, View.VISIBLE);
        } else if (id == R.id.iv_delete) {
            // The tag is the row position set in SignWayHolder.bind, so it indexes the same
            // adapter list that is copied on the next line.
            int pos = UnboxGuard.unboxInteger((Integer) v.getTag());
            List<SignerItem> newSignerList1 = new ArrayList(signWayAdapter.getItems());
            newSignerList1.remove(pos);
            uploadSignWays(newSignerList1, 2);
        } else if (id == R.id.iv_move_up) {
            // Moving up removes the entry and reinserts it one slot earlier: with [A, B, C] and
            // tag 2, C is removed to give [A, B], then inserted at 1 to give [A, C, B]. The first
            // row hides its up button, so this tag is at least 1.
            int upPos = UnboxGuard.unboxInteger((Integer) v.getTag());
            List<SignerItem> newSignerList2 = new ArrayList(signWayAdapter.getItems());
            SignerItem item = (SignerItem) NullSafeOps.safeListGet(newSignerList2, upPos);
            newSignerList2.remove(upPos);
            NullSafeOps.safeListAdd(newSignerList2, upPos - 1, item);
            uploadSignWays(newSignerList2, 3);
        }
    }

    // op_type : 1 新增 2 删除 3 上移
    private void uploadSignWays(List<SignerItem> newSignerList, final int opType) {
        if (EfixPatchProxy.dispatchTwoArgs(newSignerList, opType, this, 2190).intercepted) {
            return;
        }
        // The body carries op_type, the current data_version and every entry in list order as a
        // map of can_delete and desc, so the server receives the whole list rather than only the
        // change.
        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "op_type", opType);
        NullSafeOps.safeMapPut(params, "data_version", Long.valueOf(dataVersion));
        List needUploadList = new ArrayList<>();
        Iterator iterator = NullSafeOps.safeListIterator(newSignerList);
        while (iterator.hasNext()) {
            SignerItem item = (SignerItem) iterator.next();
            HashMap<String, Object> m = new HashMap<>();
            NullSafeOps.safeMapPut(m, "can_delete", item.canDelete);
            NullSafeOps.safeMapPut(m, "desc", item.description);
            needUploadList.add(m);
        }
        NullSafeOps.safeMapPut(params, "signer_list", needUploadList);
        // The loading state shown here is cleared by hideMask in both callbacks, including when
        // the response is empty.
        showMessageWithFlag("", true);
        RequestUtil.postJsonMap("/api/orion/basic/signer_list/update", null, params, new JsonCallback<SignerListResponse>() {
            @Override
            public void onSuccess(int statusCode, SignerListResponse o) {
                handleSignerList(statusCode, (SignerListResponse) o);
            }

            @Override
            public void onFailure(int statusCode, String msg) {
                hideMask();
                ToastUtil.showShort(msg);
            }

            // Runs on success: the server's list replaces the adapter's contents in place, and the
            // returned data version is stored so the next edit sends it.
            public void handleSignerList(int statusCode, SignerListResponse o) {
                hideMask();
                // Nothing else is touched when the response is empty or the activity is finishing.
                if (o == null || isFinishing()) {
                    return;
                }
                GlobalToastUtils.show(o, (FragmentActivity) getContextSelf());
                if (o.result == null) {
                    return;
                }
                dataVersion = o.result.dataVersion;
                if (o.result.signerList == null) {
                    return;
                }
                List<SignerItem> dataList = (List<SignerItem>) signWayAdapter.getItems();
                dataList.clear();
                dataList.addAll(o.result.signerList);
                signWayAdapter.notifyDataSetChanged();
                // The count shown is the size of the list that was sent, not of the list the
                // server returned.
                updateAddWayCount(NullSafeOps.safeListSize(newSignerList));
                // After a successful add, the input panel is closed and its text cleared, so the
                // next add starts empty.
                if (opType == 1 && inputPanel.getVisibility() == View.VISIBLE) {
                    NullSafeOps.safeSetVisibility(inputPanel, View.GONE);
                    inputEditText.setText("");
                }
            }
        });
    }

    /**
     * Row binder for SignerItem; it passes the activity as click listener to each row, along with
     * the row's adapter position.
     */
    private static class SignWayAdapter extends ItemViewBinder<SignerItem, SignWayHolder> {
        private View.OnClickListener clickListener;

        private SignWayAdapter(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        protected SignWayHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
            return new SignWayHolder(inflater.inflate(R.layout.holder_sign_way_item, parent, false));
        }

        protected void bindHolder(SignWayHolder holder, SignerItem item) {
            holder.bind(item, getPosition(holder), clickListener);
        }

        @Override
        protected void onBindViewHolder(SignWayHolder holder, SignerItem item) {
            bindHolder(holder, item);
        }

        @Override
        protected SignWayHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
            return createHolder(inflater, parent);
        }
    }

    private static class SignWayHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final ImageView deleteButon;
        private final ImageView upButton;

        public SignWayHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_sign_way);
            deleteButon = (ImageView) itemView.findViewById(R.id.iv_delete);
            upButton = (ImageView) itemView.findViewById(R.id.iv_move_up);
        }

        /**
         * Delete is shown only when canDelete is true, and the up button is hidden on the first
         * row. Both buttons carry the position as their tag for the activity's onClick, and
         * rebinding after notifyDataSetChanged refreshes these tags.
         */
        public void bind(SignerItem item, int position, View.OnClickListener clickListener) {
            NullSafeOps.safeSetText(titleView, item.description);
            NullSafeOps.safeSetImageVisibility(deleteButon, item.canDelete ? View.VISIBLE : View.GONE);
            NullSafeOps.safeSetImageVisibility(upButton, position == 0 ? View.GONE : View.VISIBLE);
            deleteButon.setTag(position);
            deleteButon.setOnClickListener(clickListener);
            upButton.setTag(position);
            upButton.setOnClickListener(clickListener);
        }

    }
}
