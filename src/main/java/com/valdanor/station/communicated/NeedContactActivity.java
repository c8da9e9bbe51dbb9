package com.valdanor.station.communicated;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.communicated.api.CommunicateApi;
import com.valdanor.station.communicated.contract.ContractCardAdapter;
import com.valdanor.station.communicated.contract.ContractCardCallback;
import com.valdanor.station.communicated.entities.CommunicateModel;
import com.valdanor.station.communicated.entities.ContractCardEntity;
import com.valdanor.station.communicated.entities.ContractListResponse;
import com.valdanor.station.communicated.view.ChooseMultiActionDialog;
import com.valdanor.station.communicated.view.CommunicateModelDialog;
import com.valdanor.station.communicated.view.SpacingItemDecoration;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 待电联: the addressees whose parcels wait for them to be told before they go in, one card each
 * with its parcels and actions (route station_communicated). The list can be narrowed to a mobile,
 * the station's call script shown, and several cards handled at once on the multi action page.
 */
public class NeedContactActivity extends BaseStationActivity implements ContractCardCallback, LoadMoreAdapter.OnLoadMoreListener {

    private static final String TAG = "NeedContactActivity";
    private static final int PAGE_SIZE = 20;

    private final List<ContractCardEntity> cards = new ArrayList<>();
    private CommunicateDataSource dataSource;
    private LoadMoreAdapter adapter;
    private RecyclerView recyclerView;
    private EditText searchInput;
    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The card adapter is made in beforeContentLoad, during super.onCreate.
        dataSource = new CommunicateDataSource(this, true);
        super.onCreate(savedInstanceState);
        loadData(true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_need_contact;
    }

    @Override
    public void initViews() {
        recyclerView = findViewById(R.id.rv_need_contact);
        searchInput = findViewById(R.id.et_search);
        emptyView = findViewById(R.id.tv_empty);
        findViewById(R.id.ll_back).setOnClickListener(v -> {
            if (!ClickThrottle.isThrottled()) {
                onBackPressed();
            }
        });
        findViewById(R.id.tv_search).setOnClickListener(v -> {
            if (!ClickThrottle.isThrottled()) {
                loadData(true);
            }
        });
        findViewById(R.id.tv_help).setOnClickListener(this::onHelpClick);
        findViewById(R.id.tv_multi_action).setOnClickListener(this::onMultiActionClick);
    }

    @Override
    public void beforeContentLoad() {
        adapter = new LoadMoreAdapter();
        adapter.setOnLoadMoreListener(this);
        adapter.attachToRecyclerView(recyclerView);
        adapter.register(ContractCardEntity.class, new ContractCardAdapter(dataSource));
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpacingItemDecoration());
    }

    /** Back from the multi action page, whose batch may have handled cards listed here. */
    @Override
    protected void onRestart() {
        super.onRestart();
        loadData(true);
    }

    /**
     * A page of cards for the mobile typed in (all when empty), after the last card shown; a
     * refresh starts again from the first ("0").
     */
    private void loadData(final boolean isRefresh) {
        String lastId = "0";
        if (!isRefresh && !cards.isEmpty()) {
            lastId = cards.get(cards.size() - 1).id;
        }
        String mobile = NullSafeOps.safeStringTrim(searchInput.getText().toString());
        CommunicateApi.queryCommunicatedInfo(mobile, 0, PAGE_SIZE, lastId, new JsonCallback<ContractListResponse>() {
            @Override
            public void onSuccess(int status, ContractListResponse response) {
                super.onSuccess(status, response);
                if (isDestroyed()) {
                    return;
                }
                if (response == null || !response.success) {
                    Logger.e(TAG, "queryCommunicatedInfo unSuc: " + (response == null ? null : response.errorMsg));
                    adapter.setLoadComplete(false);
                    return;
                }
                List<ContractCardEntity> page = response.getList();
                if (isRefresh) {
                    cards.clear();
                }
                cards.addAll(page);
                showCards();
                adapter.setLoadMoreEnabled(page.size() >= PAGE_SIZE);
            }

            @Override
            public void onFailure(int status, String message) {
                super.onFailure(status, message);
                if (!isDestroyed()) {
                    ToastUtil.showInActivity(NeedContactActivity.this, message);
                    adapter.setLoadComplete(false);
                }
            }
        });
    }

    private void showCards() {
        adapter.setLoadComplete(true);
        adapter.setItems(cards);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(cards.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** The station's script for calling addressees. */
    private void onHelpClick(View view) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        CommunicateApi.queryCommunicateTemplate(new JsonCallback<CommunicateModel>() {
            @Override
            public void onSuccess(int status, CommunicateModel model) {
                super.onSuccess(status, model);
                if (model == null || isFinishing()) {
                    return;
                }
                GlobalToastUtils.show(model, NeedContactActivity.this);
                if (!model.success || model.result == null) {
                    return;
                }
                Bundle args = new Bundle();
                args.putString("title", model.result.title);
                args.putString("content", model.result.content);
                CommunicateModelDialog dialog = new CommunicateModelDialog();
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "CommunicateModelDialog");
            }
        });
    }

    private void onMultiActionClick(View view) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        ChooseMultiActionDialog dialog = new ChooseMultiActionDialog();
        dialog.setCallback(this, true);
        dialog.setTrackMap(getPageParams());
        dialog.show(getSupportFragmentManager(), "ChooseMultiActionDialog");
    }

    /** A card whose parcels went in leaves the list. */
    @Override
    public void onCardAction(ContractCardEntity card) {
        if (cards.remove(card)) {
            showCards();
        }
    }

    @Override
    public void onCardRefresh() {
        loadData(true);
    }

    @Override
    public void onLoadMore() {
        loadData(false);
    }
}
