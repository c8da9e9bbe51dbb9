/*
 * Shows a paged list of contract cards and lets the user pick some and submit their ids in one
 * request. multiType comes from the "multi_type" intent extra, defaulting to 1, and selects the
 * mode. It picks which query API loads pages in loadData, which submit call the confirm button
 * makes, and the labels and help text. cards holds every loaded card, and selectedCards holds the
 * chosen subset; each card's select flag and the select-all icon's selected state must be kept in
 * step with them by every handler. pageSize is both the page size sent to the server and the cap
 * on how many cards can be selected at once.
 */
package com.valdanor.station.communicated;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.communicated.api.CommunicateApi;
import com.valdanor.station.communicated.contract.ContractCardAdapter;
import com.valdanor.station.communicated.contract.ContractCardCallback;
import com.valdanor.station.communicated.entities.CallInfoResponse;
import com.valdanor.station.communicated.entities.CommunicateModel;
import com.valdanor.station.communicated.entities.ContractCardEntity;
import com.valdanor.station.communicated.entities.ContractListResponse;
import com.valdanor.station.communicated.entities.ContractOperateResponse;
import com.valdanor.station.communicated.view.SpacingItemDecoration;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.util.StringResourceUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 批量入库/电联页面
 */
public class MultiActionActivity extends BaseStationActivity implements ContractCardCallback, ContractCardClickListener, LoadMoreAdapter.OnLoadMoreListener {

    private LoadMoreAdapter adapter;

    /**
     * Read once per process from configuration, with 50 as the default and as the parse fallback.
     * With 50, each request asks for 50 rows and at most 50 cards can be selected.
     */
    private static final int pageSize = NumberUtils2.parseInt(Configuration.getInstance().getConfiguration("station_base.multi_action_page_size", "50"), 50);

    private CommunicateDataSource dataSource;

    private TextView confirmButton;
    private ImageView selectAllIcon;
    private LinearLayout backLayout;
    LinearLayout selectAllLayout;

    /**
     * Last page number successfully loaded; it is only advanced after a successful response, so a
     * failed load-more retries the same page.
     */
    private int pageIndex = 1;

    private RecyclerView recyclerView;
    private TextView titleView;

    private StandardNormalDialog tipDialog;

    /**
     * Sent to queryCallInstruction; set to 1 for mode 1 and 2 for mode 3, and left at 0 in mode 2,
     * where the help button is hidden.
     */
    private int queryType;
    /**
     * Every loaded card in display order; this same list object is handed to the adapter, so
     * changes here must be followed by notifyDataSetChanged.
     */
    private List<ContractCardEntity> cards = new ArrayList<>();
    /**
     * Cards the user has chosen, in the order chosen; ids are submitted in this order.
     */
    private List<ContractCardEntity> selectedCards = new ArrayList<>();
    private int multiType;
    private TextView helpButton;

    /**
     * Merges a server page into cards. When clear is true (a refresh), both lists and the
     * select-all icon are reset first. The card list always ends up shown, and the confirm label
     * is recomputed.
     */
    private void appendCards(List<ContractCardEntity> list, boolean clear) {
        //serverSuccess表示本次接口，是否有数据
        boolean serverSuccess = NullSafeOps.safeListSize(list) > 0;
        if (clear) {
            selectedCards.clear();
            cards.clear();
            selectAllIcon.setSelected(false);
        }
        // Only reached on load-more, since a refresh has just cleared the icon. Example with
        // pageSize 50 and 48 selected: a new page with 5 optional cards gets 2 more selected, the
        // limit toast fires at 50, and the loop stops on the next card.
        if (selectAllIcon.isSelected()) {
            //全选状态，加入新数据要选中
            int selectedNum = NullSafeOps.safeListSize(selectedCards);
            Iterator iterator = NullSafeOps.safeListIterator(list);
            while (iterator.hasNext()) {
                ContractCardEntity entity = (ContractCardEntity) iterator.next();
                // Checked before each card, so cards past the cap are appended unselected by this
                // code and non-optional cards are never auto-selected.
                if (selectedNum >= pageSize) {
                    break;
                }
                if (entity.optional) {
                    entity.setSelect(true);
                    selectedCards.add(entity);
                    selectedNum++;
                    if (selectedNum == pageSize) {
                        showLimitToast();
                    }
                }
            }
        }
        if (list != null) {
            cards.addAll(list);
        }
        // hasMore stays true after any non-empty page, so load-more stops only once a page comes
        // back empty or null.
        adapter.setLoadFinished(true);
        adapter.setItems(cards);
        adapter.setHasMore(serverSuccess);//是否可能还有更多数据
        adapter.notifyDataSetChanged();
        updateConfirmText();
    }

    /**
     * Submits the selected ids through callCommunicated. force is false on the first try; a retry
     * with force true happens only through the toast callback below.
     */
    private void submitContact(boolean force, ArrayList<String> ids) {
        CommunicateApi.callCommunicated(force, ids, new JsonCallback<StationBaseHttpEntity>() {
            private void retrySubmit(final ArrayList<String> ids, final Object obj) {
                // The toast callback's object is compared by its string form; only "4" triggers a
                // forced resubmit, and any other value does nothing.
                if (TextUtils.equals(String.valueOf(obj), "4")) {
                    //强制重新提交
                    submitContact(true, ids);
                }
            }

            @Override
            public void onSuccess(int status, StationBaseHttpEntity json) {
                handleResult(status, json);
            }

            public void handleResult(int statusCode, StationBaseHttpEntity result) {
                super.onSuccess(statusCode, result);
                if (result == null) {
                    ToastUtil.showInActivity(MultiActionActivity.this, "请求失败");
                    return;
                }
                // The toast is shown even for a failed result, which lets the retry callback run.
                // The list is refreshed only when the result is a success.
                GlobalToastUtils.showWithCallback(result, MultiActionActivity.this, obj -> retrySubmit(ids, obj));
                if (!result.success) {
                    return;
                }
                //成功之后，需要刷新页面
                loadData(true);
            }
        });
    }

    /**
     * Sends the ids with confirm false first; handleOperateResponse then offers a resubmit with
     * confirm true. The remaining arguments are fixed values plus device info.
     */
    private void submitOperate(ArrayList<String> ids, boolean confirm) {
        CommunicateApi.submitCommunicatedIn(confirm, 1, "-1", ids, "QR-386A", DeviceUtil2.getDeviceInfo(), new JsonCallback<ContractOperateResponse>() {
            @Override
            public void onSuccess(int status, ContractOperateResponse json) {
                handleResult(status, json);
            }

            public void handleResult(int status, ContractOperateResponse result) {
                super.onSuccess(status, result);
                handleOperateResponse(result, ids);
            }
        });
    }

    /**
     * A null result returns silently, without the toast shown in submitContact. On success the
     * list is reloaded from page 1 and two sounds play.
     */
    private void handleOperateResponse(ContractOperateResponse result, final ArrayList<String> ids) {
        if (result == null) {
            return;
        }
        //点击确定之后，调用ids再提交一次
        GlobalToastUtils.showWithCallback(result, this, obj -> onConfirmDialog(ids, obj));
        if (!result.success) {
            return;
        }
        //成功之后，需要刷新页面
        loadData(true);
        // AbUtils.isAudioPlayOpt chooses which player plays the two success sounds. Both branches
        // play an OCR-success sound and then a push-success sound.
        if (AbUtils.isAudioPlayOpt()) {
            AudioManager2.getInstance().playByName(this, "ocr_success");
            AudioManager2.getInstance().playByName(this, "push_success");
        } else {
            StationAudioPlayer.getInstance().playOcrSuccess(this);
            StationAudioPlayer.getInstance().playPushSuccess(this);
        }
    }

    /**
     * Loads page 1 when isRefresh is true, otherwise the next page. The request varies by
     * multiType. Any other multiType sends no request.
     */
    private void loadData(final boolean isRefresh) {
        String basePage = "0";
        // On load-more the id of the last loaded card is used as a cursor; on refresh, or when no
        // cards are loaded, "0" is sent.
        if (!isRefresh) {
            if (NullSafeOps.safeListSize(cards) > 0) {
                List<ContractCardEntity> list = cards;
                ContractCardEntity contractCardEntity = NullSafeOps.safeListGet(list, NullSafeOps.safeListSize(list) - 1);
                basePage = contractCardEntity.id;
            }
        }
        // Example: after pages 1 and 2 are loaded, pageIndex is 2, so load-more asks for page 3
        // and a refresh asks for page 1.
        final int page = isRefresh ? 1 : pageIndex + 1;
        if (multiType == 1) {
            CommunicateApi.queryCallCommunicatedInfo(basePage, page, pageSize, new JsonCallback<ContractListResponse>() {
                @Override
                public void onSuccess(int status, ContractListResponse json) {
                    handleResponse(status, json);
                }

                @Override
                public void onFailure(int status, String message) {
                    super.onFailure(status, message);
                    hideMask();
                }

                public void handleResponse(int status, ContractListResponse response) {
                    super.onSuccess(status, response);
                    hideMask();
                    handleListResponse(response, isRefresh, page);
                }
            });
        } else if (multiType == 2) {
            // Mode 2 sends the cursor but no page number; page is still recorded into pageIndex
            // after the response.
            CommunicateApi.queryCommunicatedInfo("", 2, pageSize, basePage, new JsonCallback<ContractListResponse>() {
                @Override
                public void onSuccess(int status, ContractListResponse json) {
                    handleResponse(status, json);
                }

                @Override
                public void onFailure(int status, String message) {
                    super.onFailure(status, message);
                    hideMask();
                }

                public void handleResponse(int status, ContractListResponse response) {
                    super.onSuccess(status, response);
                    hideMask();
                    handleListResponse(response, isRefresh, page);
                }
            });
        } else if (multiType == 3) {
            // Mode 3 also sends how many communicate entries are already loaded. For example, two
            // cards holding 2 and 3 entries give offset 5; a refresh sends 0.
            int offset = 0;
            if (!isRefresh) {
                offset = countCommunicates();
            }
            CommunicateApi.queryIntelligent(page, pageSize, offset, new JsonCallback<CallInfoResponse  >() {
                @Override
                public void onSuccess(int status, CallInfoResponse json) {
                    handleResult(status, json);
                }

                @Override
                public void onFailure(int status, String message) {
                    super.onFailure(status, message);
                    // Unlike modes 1 and 2, a mode 3 failure also shows the server message to the
                    // user.
                    ToastUtil.showInActivity(MultiActionActivity.this, message);
                    PLog.i("NeedContactActivity", "query fail");
                    hideMask();
                }

                public void handleResult(int status, CallInfoResponse response) {
                    super.onSuccess(status, response);
                    PLog.i("NeedContactActivity", "query success");
                    hideMask();
                    // Stops after the mask is hidden but before any view is touched, once the
                    // activity is gone.
                    if (isDestroyed()) {
                        return;
                    }

                    if (response == null) {
                        Logger.e("NeedContactActivity", "requestCommunicatedData response null.");
                        return;
                    }

                    if(!response.success){
                        Logger.e("NeedContactActivity", "requestCommunicatedData response body unSuc, errCode:" + response.errorCode + ", errMsg:" + response.errorMsg);
                        return;
                    }

                    CallInfoResponse.CallInfoListResult result = response.result;
                    if (result == null) {
                        PLog.i("NeedContactActivity", "result == null");
                        return;
                    }

                    List<ContractCardEntity> callInfoList = result.callInfoList;
                    appendCards(callInfoList, isRefresh);
                    pageIndex = page;
                }
            });
        }
    }

    /**
     * Sums the sizes of every loaded card's communicates list, skipping cards whose list is null.
     */
    private int countCommunicates() {
        int size = 0;
        Iterator iterator = NullSafeOps.safeListIterator(cards);
        while (iterator.hasNext()) {
            ContractCardEntity contractCardEntity = (ContractCardEntity) iterator.next();
            List<ContractCardEntity.Communicate> communicates = contractCardEntity.getCommunicates();
            if (communicates == null) {
                continue;
            }
            Iterator communicateIterator = NullSafeOps.safeListIterator(communicates);
            while (communicateIterator.hasNext()) {
                ContractCardEntity.Communicate communicate = (ContractCardEntity.Communicate) communicateIterator.next();
                size++;
            }
        }
        return size;
    }

    /**
     * Shared response handling for modes 1 and 2. Nothing is appended when the activity is
     * destroyed, the response is null, or it is not a success.
     */
    private void handleListResponse(ContractListResponse response, boolean isRefresh, int page) {
        if (isDestroyed()) {
            return;
        }

        if (response == null) {
            Logger.e("NeedContactActivity", "requestCommunicatedData response null.");
            return;
        }

        if(!response.success){
            Logger.e("NeedContactActivity", "requestCommunicatedData response body unSuc, errCode:" + response.errorCode + ", errMsg:" + response.errorMsg);
            return;
        }

        List<ContractCardEntity> list = response.getList();
        // Set before appending; appendCards does not read pageIndex, so the order is not
        // significant.
        pageIndex = page;
        appendCards(list, isRefresh);
    }

    /**
     * Modes 1 and 3 word the limit as a per-submit cap on calls; other modes word it as a cap on
     * selected parcels. Both messages include pageSize.
     */
    private void showLimitToast() {
        if (multiType == 1 || multiType == 3) {
            ToastUtil.showInActivity(this, "批量智能电联上限为" + pageSize + "个，超出部分请再次提交");
        } else {
            ToastUtil.showInActivity(this, "最多勾选" + pageSize + "个手机号的包裹");
        }
    }

    /**
     * In modes 1 and 2 the selected count is appended in brackets once non-zero, so 3 selected
     * shows the label followed by "(3)". Mode 3 always shows the plain label.
     */
    private void updateConfirmText() {
        if (multiType == 1) {
            if (NullSafeOps.safeListSize(selectedCards) == 0) {
                NullSafeOps.safeSetText(confirmButton, "确认电联");
            }else {
                NullSafeOps.safeSetText(confirmButton, "确认电联"+"("+NullSafeOps.safeListSize(selectedCards)+")");
            }
        } else if (multiType == 2) {
            if (NullSafeOps.safeListSize(selectedCards) == 0) {
                NullSafeOps.safeSetText(confirmButton, "批量入库");
            }else {
                NullSafeOps.safeSetText(confirmButton, "批量入库"+"("+NullSafeOps.safeListSize(selectedCards)+")");
            }
        } else if (multiType == 3) {
            NullSafeOps.safeSetText(confirmButton, "确认电联");
        }
    }

    @Override
    public void initViews() {
        confirmButton = findViewById(R.id.tv_confirm);
        selectAllIcon = findViewById(R.id.icon_select_all);
        selectAllLayout = findViewById(R.id.ll_select_all);
        recyclerView = findViewById(R.id.multi_action_recycler);
        backLayout = findViewById(R.id.ll_back);
        titleView = findViewById(R.id.tv_title);
        helpButton = findViewById(R.id.tv_help);
        selectAllLayout.setOnClickListener(this::onSelectAllClick);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> map = new HashMap<>();
                NullSafeOps.safeMapPut(map, "ispda", String.valueOf(AppInfo.isPda()));
                // Click tracking runs before the empty-selection check, so clicks with nothing
                // selected are tracked too; mode 2 is not tracked.
                if (multiType == 3) {
                    EventTracker.trackClick("6871890", getPageParams(), map, true);
                } else if (multiType == 1) {
                    EventTracker.trackClick("7471868", getPageParams(), map, true);
                }
                ArrayList<String> ids = new ArrayList<>();
                if (NullSafeOps.safeListSize(selectedCards) < 1) {
                    ToastUtil.showInActivity(MultiActionActivity.this, "请选择");
                    return;
                }

                // Ids are collected in selection order from selectedCards.
                Iterator iterator = NullSafeOps.safeListIterator(selectedCards);
                while (iterator.hasNext()) {
                    ids.add(((ContractCardEntity) iterator.next()).id);
                }

                if (multiType == 1) {
                    submitContact(false, ids);
                } else if (multiType == 2) {
                    submitOperate(ids, false);
                } else if (multiType == 3) {
                    // Mode 3 posts the ids directly as mobile_id_list, with operate_scene set to
                    // "2", instead of going through CommunicateApi.
                    HashMap<String, Object> params = new HashMap<>();
                    NullSafeOps.safeMapPut(params, "mobile_id_list", ids);
                    NullSafeOps.safeMapPut(params, "operate_scene", "2");
                    RequestUtil.postJsonMap("/api/orion/op/delivery/intelligent/call", null, params, new JsonCallback<StationBaseHttpEntity>() {
                        @Override
                        public void onSuccess(int status, StationBaseHttpEntity json) {
                            handleResult(status, json);
                        }

                        public void handleResult(int status, StationBaseHttpEntity body) {
                            super.onSuccess(status, body);
                            GlobalToastUtils.show(body, MultiActionActivity.this);
                            if (body == null || !body.success) {
                                return;
                            }

                            // Result code 800 is set on success for the caller, and the list is
                            // refreshed from page 1 while the screen stays open.
                            Intent intent = new Intent();
                            setResult(800, intent);
                            loadData(true);
                        }

                        @Override
                        public void onFailure(int error, String errMsg) {
                            super.onFailure(error, errMsg);
                            ToastUtil.showTextCentered(errMsg);
                        }
                    });
                }
            }
        });
        // Starts disabled; onItemClick, onCardAction and onSelectAllClick enable it whenever
        // selectedCards is non-empty.
        confirmButton.setEnabled(false);
    }

    /**
     * Reads the extra again rather than using multiType. Types 3 and 1 get their own page ids; any
     * other type falls back to the base class value.
     */
    @Override
    public String getPageSn() {
        Intent intent = getIntent();
        if (intent != null) {
            int contractType = intent.getIntExtra("multi_type", 1);
            if (contractType == 3) {
                return "115634";
            } else if(contractType == 1) {
                return "110565";
            }
        }
        return super.getPageSn();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_multi_action;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child screen returning result code 500 triggers a reload from page 1.
        if (500 == resultCode) {
            loadData(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // dataSource is assigned before super.onCreate, so it is already set if base setup reaches
        // beforeContentLoad, which passes it to each ContractCardAdapter.
        dataSource = new CommunicateDataSource(this,  true);
        super.onCreate(savedInstanceState);
        // The mask shown here is hidden by the load callbacks in loadData.
        showMessageWithStyle("", ProgressStyle.BLACK);
        loadData(true);
    }

    @Override
    public void beforeContentLoad() {
        backLayout.setVisibility(View.VISIBLE);
        backLayout.setOnClickListener(this::onBackClick);
        titleView.setVisibility(View.VISIBLE);
        // Sets the title, confirm label, help button and queryType for each mode. Mode 2 hides the
        // help button.
        if (multiType == 1) {
            //批量电联
            helpButton.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(helpButton, "功能说明");
            NullSafeOps.safeSetText(titleView, "批量智能电联");
            NullSafeOps.safeSetText(confirmButton, "批量电联");
            queryType = 1;
        }  else if (multiType == 2) {
            //批量入库
            NullSafeOps.safeSetText(confirmButton, "批量入库");
            helpButton.setVisibility(View.GONE);
            NullSafeOps.safeSetText(titleView, "批量入库");
        } else if (multiType == 3) {
            queryType = 2;
            NullSafeOps.safeSetText(confirmButton, "确认电联");
            helpButton.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(titleView, "智能电联");
            NullSafeOps.safeSetText(helpButton, "功能说明");
        }

        helpButton.setOnClickListener(this::onHelpClick);
        adapter = new LoadMoreAdapter();
        adapter.setOnLoadMoreListener(this);
        adapter.attachToRecyclerView(recyclerView);

        // One card adapter type is registered per mode. Modes 1 and 3 pass true as the last
        // argument and mode 2 passes false.
        if (multiType == 1) {
            //批量电联
            adapter.register(ContractCardEntity.class, new ContractCardAdapter(dataSource, true, this, true));
        } else if (multiType == 2) {
            //批量入库
            adapter.register(ContractCardEntity.class, new ContractCardAdapter(dataSource, true,
                    this, false));
        } else if (multiType == 3) {
            adapter.register(ContractCardEntity.class, new ContractCardAdapter(dataSource, true,
                    this, true));
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL,
                false));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpacingItemDecoration());
    }

    private void onHelpClick(View view) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        // The instruction dialog is built only after the first successful fetch and then reused.
        // If the fetch fails or returns no result, tipDialog stays null, so the next click fetches
        // again.
        if (tipDialog == null) {
            showMessageWithFlag("queryCommunicateModel", true);
            CommunicateApi.queryCallInstruction(queryType, new JsonCallback<CommunicateModel>() {

                @Override
                public void onFailure(int error, String errMsg) {
                    super.onFailure(error, errMsg);
                    hideMask();
                }

                @Override
                public void onSuccess(int status, CommunicateModel json) {
                    handleModel(status, json);
                }

                public void handleModel(int status, CommunicateModel tip) {
                    super.onSuccess(status, tip);
                    hideMask();
                    if (tip == null) {
                        Logger.e("NeedContactActivity", "queryCommunicateModel body null.");
                        return;
                    }

                    GlobalToastUtils.show(tip, MultiActionActivity.this);
                    if(!tip.success){
                        Logger.e("NeedContactActivity", "queryCommunicateModel unSuc, errCode:" + tip.errorCode + ", errMsg:" + tip.errorMsg);
                        return;
                    }

                    CommunicateModel.CommunicateResult result = tip.result;
                    if (result == null) {
                        Logger.e("NeedContactActivity", "queryCommunicateModel result null.");
                        return;
                    }

                    tipDialog = new StandardNormalDialog();
                    tipDialog.setContent(result.title, result.content, "我知道了", null);
                    tipDialog.setListener(() -> true);
                    tipDialog.show(getSupportFragmentManager(), null);
                }
            });
        } else {
            tipDialog.show(getSupportFragmentManager(), null);
        }
    }

    private void onBackClick(View view) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        onBackPressed();
    }

    /**
     * obj is ignored; any callback from the operate toast resubmits the same ids with confirm
     * true.
     */
    private void onConfirmDialog(ArrayList<String> ids, Object obj) {
        //再次调用
        submitOperate(ids, true);
    }

    @Override
    public void onItemClick(final ContractCardEntity item) {
        // Compares list membership with the card's current flag to tell which way the tap changed
        // it. A card whose flag matches its membership changes nothing but the label and button
        // state.
        boolean selectBefore = selectedCards.contains(item);
        boolean select = item.isSelect();
        if (selectBefore&&!select) {
            //点了非选中
            selectedCards.remove(item);
            if (selectAllIcon.isSelected()) {
                selectAllIcon.setSelected(false);
            }
        }

        if (!selectBefore&& select) {
            //点了选中
            selectedCards.add(item);
            //判断是否要全选
            int selectedCount = 0;
            // Scans cards in order and stops at the first unselected one. The icon turns on only
            // if every card is selected, or if the leading run of selected cards reaches pageSize.
            boolean allSelected = true;
            Iterator iterator = NullSafeOps.safeListIterator(cards);
            while (iterator.hasNext()) {
                ContractCardEntity entity = (ContractCardEntity) iterator.next();
                if (entity.isSelect()) {
                    selectedCount++;
                } else {
                    allSelected = false;
                    break;
                }
            }
            // Example with pageSize 50: if cards 1 to 50 are selected and card 51 is not, the
            // count is 50 and the icon turns on; a gap at card 10 would keep it off.
            if (selectedCount == pageSize) {
                allSelected = true;
            }
            selectAllIcon.setSelected(allSelected);
        }

        updateConfirmText();
        confirmButton.setEnabled(!selectedCards.isEmpty());
    }

    @Override
    public boolean canSelectMore() {
        // The adapter asks this before selecting a card; at the cap it refuses and shows the limit
        // toast.
        if (NullSafeOps.safeListSize(selectedCards) >= pageSize) {
            showLimitToast();
            return false;
        }
        return true;
    }

    @Override
    public void onCardAction(ContractCardEntity callInfo) {
        // Cards missing from the list are ignored.
        int pos = cards.indexOf(callInfo);
        Logger.i("NeedContactActivity", "removeCardItem pos:" + pos);
        if (pos < 0 || pos >= NullSafeOps.safeListSize(cards)) {
            return;
        }

        cards.remove(callInfo);
        selectedCards.remove(callInfo);
        adapter.setItems(cards);
        adapter.notifyDataSetChanged();
        updateConfirmText();
        confirmButton.setEnabled(!selectedCards.isEmpty());
    }

    @Override
    public void onLoadMore() {
        // Always a load-more, so the cursor is the last card's id and page is pageIndex plus 1.
        loadData(false);
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // Falls back to mode 1 when the extra is absent.
        multiType = intent.getIntExtra("multi_type", 1);
    }

    private void onSelectAllClick(View v) {
        if (multiType == 3) {
            EventTracker.trackClick("6875335", getPageParams(), null, true);
        }
        // The selection is rebuilt from scratch on every toggle, so the list never keeps earlier
        // picks.
        selectedCards.clear();
        //进来了就是要反选，注意clear
        boolean oldStatus = selectAllIcon.isSelected();
        boolean selectedAll = !oldStatus;
        if (selectedAll) {
            //全选
            int selectedCount = 0;
            Iterator iterator = NullSafeOps.safeListIterator(cards);
            while (iterator.hasNext()) {
                ContractCardEntity card = (ContractCardEntity) iterator.next();
                // Non-optional cards are skipped and keep their current flag when selecting all.
                // Only optional cards count toward pageSize, and optional ones past the cap are
                // deselected.
                if (!card.optional) {
                    continue;
                }
                if (selectedCount < pageSize) {
                    card.setSelect(true);
                    selectedCards.add(card);
                    selectedCount++;
                } else {
                    //超过上限的要全部取消
                    card.setSelect(false);
                }
            }

            // Example with pageSize 50 and 60 optional cards: the first 50 are selected, the last
            // 10 are cleared, and the toast explains the cap.
            if (NullSafeOps.safeListSize(cards) > pageSize && selectedCount >= pageSize) {
                //当前数据大于上限，且数据全选
                showLimitToast();
            }
        } else {
            //全不选
            Iterator iterator = NullSafeOps.safeListIterator(cards);
            // Deselecting all clears the flag on every card, including non-optional ones.
            while (iterator.hasNext()) {
                ((ContractCardEntity) iterator.next()).setSelect(false);
            }
        }
        selectAllIcon.setSelected(selectedAll);

        adapter.setItems(cards);
        adapter.notifyDataSetChanged();
        updateConfirmText();
        confirmButton.setEnabled(!selectedCards.isEmpty());
    }
}
