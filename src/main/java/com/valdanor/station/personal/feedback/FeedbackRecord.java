/*
 * Lists the user's past feedback one page at a time. initViews registers RecordAdapter for
 * ComplaintItem rows in a LoadMoreAdapter and calls loadRecords(true). When the adapter asks for
 * more, onLoadMore calls loadRecords(false) for the next page. records, page and pageSize are
 * shared across requests, and appendRecords hands the whole accumulated list to the adapter after
 * each successful response. Tapping a row opens feedback_detail with that row's id.
 */
package com.valdanor.station.personal.feedback;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.DateTimeUtil;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.personal.entity.ComplaintListResponse;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.widgets.BaseViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.drakeet.multitype.ItemViewBinder;

/**
 * Implements OnLoadMoreListener so the adapter can request the next page through onLoadMore.
 */
public class FeedbackRecord extends BaseStationActivity implements LoadMoreAdapter.OnLoadMoreListener {
    private RecyclerView recordList;
    /**
     * Every row received so far, in arrival order; only a first load clears it.
     */
    private List<ComplaintListResponse.ComplaintListResult.ComplaintItem> records;
    private LoadMoreAdapter adapter;
    /**
     * 1-based number of the page last requested; it is moved back by one when a later-page request
     * fails.
     */
    private int page;
    /**
     * Rows per request; a page of exactly this size is also what signals that more pages may
     * follow.
     */
    private int pageSize;

    private class RecordViewHolder extends BaseViewHolder {

        private final TextView typeText;
        private final TextView contentText;
        private final TextView timeText;
        private final TextView statusText;
        private final View rowDivider;

        public RecordViewHolder(View itemView) {
            super(itemView);
            typeText = itemView.findViewById(R.id.tv_label);
            statusText = itemView.findViewById(R.id.tv_complain_status);
            contentText = itemView.findViewById(R.id.tv_record_content);
            timeText = itemView.findViewById(R.id.tv_record_time);
            rowDivider = itemView.findViewById(R.id.view_divider);
        }

        /**
         * Each bind sets a click listener that sends the id as a string to the detail screen, so
         * id 42 becomes "42". Only type 1 or 2 and status 0 or 1 set text; other values leave the
         * type and status views as they were.
         */
        public void bindRecord(ComplaintListResponse.ComplaintListResult.ComplaintItem item) {
            super.bindData(item);
            // After the base bind, a null item sets no listener and no text.
            if (item == null) return;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", item.id + "");
                    Router.build("feedback_detail").with(bundle).go(FeedbackRecord.this);
                }
            });
            if (item.type == 1) {
                NullSafeOps.safeSetText(typeText, "功能异常");
            } else if (item.type == 2) {
                NullSafeOps.safeSetText(typeText, "产品建议");
            }
            if (item.status == 0) {
                NullSafeOps.safeSetText(statusText, "已提交");
                statusText.setTextColor(0xFFFF7300);
            } else if (item.status == 1) {
                NullSafeOps.safeSetText(statusText, "已回复");
                statusText.setTextColor(0xFF44BB00);
            }
            NullSafeOps.safeSetText(contentText, item.content);
            NullSafeOps.safeSetText(timeText, DateTimeUtil.formatTime(item.gmtCreate, "yyyy/MM/dd HH:mm:ss"));
        }

        @Override
        public void bindData(Object o) {
            // The cast holds because the adapter registers this binder only for ComplaintItem.
            bindRecord((ComplaintListResponse.ComplaintListResult.ComplaintItem) o);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.feedback_record;
    }

    /**
     * Binder registered for ComplaintItem that inflates feedback_single_record rows and fills them
     * through RecordViewHolder.
     */
    private class RecordAdapter extends ItemViewBinder {
        protected RecordViewHolder createRecordHolder(LayoutInflater inflater, ViewGroup viewGroup) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.feedback_single_record, viewGroup, false);
            return new RecordViewHolder(view);
        }

        protected void bindRecordHolder(RecordViewHolder holder, ComplaintListResponse.ComplaintListResult.ComplaintItem item) {
            holder.bindRecord(item);
        }

        @Override
        protected void onBindViewHolder(RecyclerView.ViewHolder holder, Object o) {
            // The holder cast is sound because onCreateViewHolder only returns RecordViewHolder.
            bindRecordHolder((RecordViewHolder) holder, (ComplaintListResponse.ComplaintListResult.ComplaintItem) o);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            return createRecordHolder(layoutInflater, viewGroup);
        }
    }

    /**
     * Sets the starting state before any lifecycle call: an empty records list, page 1 and 10 rows
     * per page.
     */
    public FeedbackRecord() {
        if (EfixPatchProxy.proxy(this, 896).isPatched) {
            return;
        }
        records = new ArrayList<>();
        page = 1;
        pageSize = 10;
    }

    @Override
    public void initViews() {
        if (EfixPatchProxy.proxy(this, 898).isPatched) {
            return;
        }
        TextView titleText = findViewById(R.id.tv_title);
        View backButton = findViewById(R.id.iv_back);
        NullSafeOps.safeSetText(titleText, "反馈记录");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        recordList = findViewById(R.id.rv_record_list);
        recordList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new LoadMoreAdapter();
        RecordAdapter recordAdapter = new RecordAdapter();
        // The binder, the RecyclerView link and the load-more listener are all set on the adapter
        // before it is installed and the first page is requested.
        adapter.register(ComplaintListResponse.ComplaintListResult.ComplaintItem.class, recordAdapter);
        adapter.attachRecyclerView(recordList);
        adapter.setOnLoadMoreListener(this);
        recordList.setAdapter(adapter);
        // First load, which clears records and starts again at page 1.
        loadRecords(true);
    }

    private void loadRecords(boolean firstLoad) {
        if (EfixPatchProxy.proxyWithArg(firstLoad ? (byte) 1 : (byte) 0, this, 902).isPatched) {
            return;
        }
        // A first load restarts at page 1 and drops old rows; a later load advances the page
        // before the request, and the counter is rolled back and loading re-armed if that
        // request fails, so the page is requested again on the next load.
        if (firstLoad) {
            records.clear();
            page = 1;
            pageSize = 10;
        } else {
            page++;
        }
        HashMap<String, String> params = new HashMap<>();
        // Both values go as strings, for example page "2" and page_size "10" for the second
        // request.
        NullSafeOps.safeMapPut(params, "page", page + "");
        NullSafeOps.safeMapPut(params, "page_size", pageSize + "");
        // On success, a null entity, result or list ends the call with no change; an empty list
        // still reaches appendRecords, which then turns off further loading.
        RequestUtil.postForm("/api/orion/basic/feedback/list", null, params, new JsonCallback<ComplaintListResponse>() {
            @Override
            public void onSuccess(int statusCode, ComplaintListResponse entity) {
                super.onSuccess(statusCode, entity);
                if (entity == null) return;
                ComplaintListResponse.ComplaintListResult result = entity.result;
                if (result == null) return;
                List<ComplaintListResponse.ComplaintListResult.ComplaintItem> list = result.list;
                if (list == null) return;
                appendRecords(list);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                if (!firstLoad) {
                    page--;
                    adapter.setLoadComplete(false);
                }
            }
        });
    }

    /**
     * Appends the new page, hands the full records list to the adapter and redraws it. hasMore is
     * true only for a page of exactly pageSize rows: 10 rows keeps loading on, while 7 or 0 rows
     * stops it.
     */
    private void appendRecords(List<ComplaintListResponse.ComplaintListResult.ComplaintItem> list) {
        if (EfixPatchProxy.proxyWithArg(list, this, 906).isPatched) {
            return;
        }
        records.addAll(list);
        adapter.setItems(records);
        // Load-more is switched on only after a successful response, so the footer does not appear
        // before the first page arrives.
        adapter.setLoadMoreEnabled(true);
        adapter.setHasMore(NullSafeOps.safeListSize(list) == pageSize);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMore() {
        if (EfixPatchProxy.proxy(this, 912).isPatched) {
            return;
        }
        loadRecords(false);
    }
}
