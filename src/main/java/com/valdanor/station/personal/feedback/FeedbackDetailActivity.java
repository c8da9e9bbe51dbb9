/*
 * Shows one feedback submission and its reply, fetched by id. handleIntent stores the "id" extra.
 * initViews binds every view and a horizontal photo strip, then calls loadDetail, which posts the
 * id to the detail endpoint. When the response holds a non-empty entry list, showDetail fills the
 * status banner, the submitter block and the reply block. Entries with category 2 fill the reply
 * fields; any other entry fills the submitter fields and the photo strip. Several methods first
 * ask EfixPatchProxy and return early when it reports a patched result.
 */
package com.valdanor.station.personal.feedback;

import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.DateTimeUtil;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.personal.entity.FeedbackHistoryResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * loadDetail, started from initViews, reads feedbackId, so handleIntent must already have stored
 * it for a request to go out.
 */
public class FeedbackDetailActivity extends BaseStationActivity {
    /**
     * Id from the "id" intent extra, sent as the "id" form field; while null or empty, no detail
     * request is made.
     */
    private String feedbackId;
    private TextView titleText;
    private View backButton;
    private TextView statusText;
    private TextView replyNameText;
    private TextView replyTimeText;
    private TextView replyContentText;
    private ImageView statusIcon;
    private TextView submitterText;
    private TextView submitTimeText;
    private TextView feedbackTypeText;
    private TextView functionText;
    private TextView problemText;
    private RecyclerView photoList;
    private PhotoAdapter photoAdapter;
    private View functionDivider;
    private View statusBackground;

    /**
     * Holds one square thumbnail in the strip; a tap opens the photo_browser route with that
     * thumbnail's URL.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {

        private final ImageView photoView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.iv_photo_item);
            // Five thumbnails plus 112dp of spacing span the display width: if dip2px(112) returns
            // 336 on a 1080px-wide screen, (1080 - 336) / 5 = 148px per side, with integer
            // division dropping any remainder.
            int size = (ScreenUtil.getDisplayWidth() - ScreenUtil.dip2px(112.0f)) / 5;
            // The cast requires iv_photo_item in photo_holder to sit inside a ConstraintLayout;
            // any other parent type throws ClassCastException here.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) photoView.getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;
            photoView.setLayoutParams(layoutParams);
        }

        /**
         * Glide loads url into the thumbnail, and a new click listener is set on every bind, so a
         * recycled holder opens the URL it now shows.
         */
        public void bindPhoto(String url) {
            GlideUtils.with(itemView.getContext()).load(url).into(photoView);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Router.build("photo_browser").with("image_url", url)
                            .go(itemView.getContext());
                }
            });
        }
    }

    /**
     * Keeps its own copy of the URLs; setPhotos does not notify, so callers must call
     * notifyDataSetChanged afterwards.
     */
    public class PhotoAdapter extends RecyclerView.Adapter {
        List<String> photoUrls = new ArrayList<>();

        @Override
        public int getItemCount() {
            // When the proxy reports a patch, its result is returned in place of the list size.
            PatchResult patchResult = EfixPatchProxy.proxy(this, 881);
            if (patchResult.isPatched) {
                return (Integer) patchResult.result;
            }
            return NullSafeOps.safeListSize(photoUrls);
        }

        /**
         * A null or empty list returns early and keeps the photos already held; otherwise the old
         * URLs are replaced by a copy of urls.
         */
        public void setPhotos(List<String> urls) {
            if (urls == null || urls.isEmpty()) return;
            photoUrls.clear();
            photoUrls.addAll(urls);
        }

        public PhotoViewHolder createPhotoHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_holder, parent, false);
            return new PhotoViewHolder(view);
        }

        public void bindPhotoHolder(PhotoViewHolder holder, int position) {
            holder.bindPhoto(NullSafeOps.safeListGet(photoUrls, position));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            // The cast holds because onCreateViewHolder only ever returns PhotoViewHolder.
            bindPhotoHolder((PhotoViewHolder) holder, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createPhotoHolder(viewGroup, i);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.feedback_detail_layout;
    }

    @Override
    public void handleIntent(Intent intent) {
        if (EfixPatchProxy.proxyWithArg(intent, this, 900).isPatched) {
            return;
        }
        super.handleIntent(intent);
        // A null intent leaves feedbackId null, so loadDetail later skips its request.
        if (intent == null) {
            return;
        }
        feedbackId = intent.getStringExtra("id");
    }

    @Override
    public void initViews() {
        if (EfixPatchProxy.proxy(this, 909).isPatched) {
            return;
        }
        titleText = findViewById(R.id.tv_title);
        backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        NullSafeOps.safeSetText(titleText, "反馈详情");
        statusText = findViewById(R.id.tv_label);
        replyNameText = findViewById(R.id.tv_reply_name);
        replyTimeText = findViewById(R.id.tv_reply_time);
        replyContentText = findViewById(R.id.tv_content);
        statusIcon = findViewById(R.id.iv_status_icon);
        submitterText = findViewById(R.id.tv_submitter);
        submitTimeText = findViewById(R.id.tv_submit_time);
        feedbackTypeText = findViewById(R.id.tv_feedback_type);
        functionText = findViewById(R.id.tv_function);
        problemText = findViewById(R.id.tv_problem);
        functionDivider = findViewById(R.id.function_divider);
        statusBackground = findViewById(R.id.fl_status);
        photoList = findViewById(R.id.rv_photos);
        photoAdapter = new PhotoAdapter();
        // Horizontal, non-reversed layout so thumbnails scroll sideways in one row.
        photoList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        photoList.setAdapter(photoAdapter);
        // The request starts only after every field is bound, because showDetail writes straight
        // to these views.
        loadDetail();
    }

    private void loadDetail() {
        if (EfixPatchProxy.proxy(this, 903).isPatched) {
            return;
        }
        if (TextUtils.isEmpty(feedbackId)) return;
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "id", feedbackId);
        // On success, showDetail runs only when entity, result and a non-empty list are all
        // present, so an empty answer leaves the screen as laid out. A failure is only passed to
        // the base callback.
        RequestUtil.postForm("/api/orion/basic/feedback/detail", null, params, new JsonCallback<FeedbackHistoryResponse>() {
            @Override
            public void onSuccess(int statusCode, FeedbackHistoryResponse entity) {
                super.onSuccess(statusCode, entity);
                if (entity == null) return;
                FeedbackHistoryResponse.FeedbackHistoryResult result = entity.result;
                if (result == null) {
                    return;
                }
                List<FeedbackHistoryResponse.FeedbackHistoryResult.FeedbackEntry> list = result.list;
                if (list == null || NullSafeOps.safeListSize(list) == 0) return;
                showDetail(entity);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
            }
        });
    }

    /**
     * Called with a response already checked by loadDetail, but it repeats the null checks on
     * response and result because it is public.
     */
    public void showDetail(FeedbackHistoryResponse response) {
        if (EfixPatchProxy.proxyWithArg(response, this, 925).isPatched) {
            return;
        }
        if (response == null || response.result == null) {
            return;
        }
        FeedbackHistoryResponse.FeedbackHistoryResult result = response.result;
        List<FeedbackHistoryResponse.FeedbackHistoryResult.FeedbackEntry> list = result.list;
        // Status 0 gives the submitted label and the has_submit background; any other value, such
        // as 1, gives the replied label and has_reply.
        if (result.status == 0) {
            NullSafeOps.safeSetText(statusText, "已提交");
            statusBackground.setBackgroundResource(R.drawable.has_submit);
        } else {
            NullSafeOps.safeSetText(statusText, "已回复");
            statusBackground.setBackgroundResource(R.drawable.has_reply);
        }
        // Exactly one entry marks the point as current and hides the divider. Two or more entries,
        // such as a submission plus a reply, mark it passed and show the divider. Zero would also
        // take the second branch, though loadDetail never passes an empty list.
        if (NullSafeOps.safeListSize(list) == 1) {
            statusIcon.setBackgroundResource(R.drawable.point_now);
            NullSafeOps.safeSetVisibility(functionDivider, View.GONE);
        } else {
            statusIcon.setBackgroundResource(R.drawable.point_pass);
            NullSafeOps.safeSetVisibility(functionDivider, View.VISIBLE);
        }
        Iterator<FeedbackHistoryResponse.FeedbackHistoryResult.FeedbackEntry> iter = NullSafeOps.safeListIterator(list);
        // Entries are handled in list order, so if two entries go to the same block, the later
        // one's text stays.
        while (iter.hasNext()) {
            FeedbackHistoryResponse.FeedbackHistoryResult.FeedbackEntry record = iter.next();
            if (record == null) continue;
            // Category 2 fills the reply block; every other category, 0 and 1 included, fills the
            // submitter block.
            if (record.category == 2) {
                NullSafeOps.safeSetText(replyNameText, record.title);
                NullSafeOps.safeSetText(replyTimeText, DateTimeUtil.formatTime(record.time, "yyyy/MM/dd HH:mm:ss"));
                NullSafeOps.safeSetText(replyContentText, record.content);
            } else {
                NullSafeOps.safeSetText(submitterText, record.title);
                NullSafeOps.safeSetText(submitTimeText, DateTimeUtil.formatTime(record.time, "yyyy/MM/dd HH:mm:ss"));
                // Type 1 maps to the function-error label, and any other type falls back to the
                // product-suggestion label.
                if (record.type == 1) {
                    NullSafeOps.safeSetText(feedbackTypeText, "反馈类型：" + "功能异常");
                } else {
                    NullSafeOps.safeSetText(feedbackTypeText, "反馈类型：" + "产品建议");
                }
                NullSafeOps.safeSetText(problemText, "问题描述：" + record.content);
                // An empty questionType hides the function line; a non-empty one is shown after
                // its label prefix.
                if (TextUtils.isEmpty(record.questionType)) {
                    functionText.setVisibility(View.GONE);
                } else {
                    NullSafeOps.safeSetText(functionText, "所属功能：" + record.questionType);
                }
                // Photos are set and the adapter is notified so the list shows them even when it
                // has already been laid out.
                photoAdapter.setPhotos(record.imageUrls);
                photoAdapter.notifyDataSetChanged();
            }
        }
    }
}
