/*
 * Shows one station message. The id and announcement flag are read from the launching intent, and
 * beforeContentLoad fetches the detail through MessageDetailApi. The callback then fills the
 * title, time, rich-text body and an optional action button. The first attachment's HTML becomes
 * the body: its links are rewritten to open through RouteNavigator, and its img sources are
 * treated as drawable resource ids. The loaded entity is kept in messageEntity so the action
 * button can later read its process type and parameters.
 */
package com.valdanor.station.msg.detail;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.entity.message.MsgRouterInfo;
import com.valdanor.station.functional.DateTimeUtil;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.functional.UrlParser;
import com.valdanor.station.msg.detail.MessageResponse.AttachmentVo;
import com.valdanor.station.msg.detail.MessageResponse.MessageEntity;

import java.util.List;

public class MessageDetailActivity extends BaseStationActivity {

    /**
     * Announcement flag and message id sent with the detail request; both stay 0 unless
     * handleIntent finds the matching extras before loadDetail runs.
     */
    private int announcement;
    private long messageId;

    private TextView titleView;
    private TextView timeView;
    private TextView contentView;
    private TextView processView;

    private MessageDetailApi detailApi;

    /**
     * Last entity shown by showDetail; it is null until the first successful load, and
     * onProcessClick does nothing while it is null.
     */
    MessageEntity messageEntity;

    private void loadDetail() {
        if (EfixPatchProxy.dispatch(this, 706).intercepted) {
            return;
        }
        if (detailApi == null) {
            detailApi = new MessageDetailApi();
        }
        detailApi.requestDetail(announcement, String.valueOf(messageId), entity -> showDetail(entity));
    }

    private void showDetail(MessageEntity entity) {
        if (EfixPatchProxy.dispatchWithArg(entity, this, 711).intercepted) {
            return;
        }
        if (entity == null) {
            return;
        }
        messageEntity = entity;
        NullSafeOps.safeSetText(titleView, entity.getTitle());
        // gmt_create is divided by 1000 before formatting, so a value of 5000 is passed on as 5.
        NullSafeOps.safeSetText(timeView, DateTimeUtil.formatTime(entity.getGmtCreate() / 1000));
        List<AttachmentVo> attachmentVos = entity.getAttachmentVos();
        // Only the first attachment is rendered; with no attachments the content view keeps
        // whatever it already held.
        if (attachmentVos != null && NullSafeOps.safeListSize(attachmentVos) > 0) {
            Spanned spanned = Html.fromHtml(NullSafeOps.safeListGet(attachmentVos, 0). getContent(), s -> resolveDrawable(s), null);
            SpannableStringBuilder sb;
            // Links can only be rewritten when Html returns an editable builder; otherwise the
            // attachment string is used as it is, with no links or images.
            if (spanned instanceof SpannableStringBuilder) {
                sb = (SpannableStringBuilder) spanned;
                URLSpan urlSpans[] = sb.getSpans(0, sb.length(), URLSpan.class);
                if (urlSpans != null && urlSpans.length != 0) {
                    for (Object span : urlSpans) {
                        // Start and end are read before removeSpan, because a span that has been
                        // removed no longer has a position in the builder.
                        int spanStart = sb.getSpanStart(span);
                        int spanEnd = sb.getSpanEnd(span);
                        if (span instanceof URLSpan) {
                            final String url = ((URLSpan) span).getURL();
                            sb.removeSpan(span);
                            // The new span covers the same range but sends the tap to
                            // RouteNavigator with the original URL, instead of the default URLSpan
                            // handling.
                            sb.setSpan(new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    RouteNavigator.getInstance().navigateByUrl(widget.getContext(), url);
                                }
                            }, spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            } else {
                sb = new SpannableStringBuilder(NullSafeOps.safeListGet(attachmentVos, 0).getContent());
            }
            NullSafeOps.safeSetText(contentView, sb);
            // LinkMovementMethod is what lets ClickableSpan receive taps; without it the links
            // render but do nothing.
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
            contentView.setLinksClickable(true);
        }
        // The button is hidden only for TYPE_PROCESS_DONE (0) and any other type shows it; an
        // empty process title leaves the layout's own button text.
        if (entity.getProcessType() != MessageEntity.TYPE_PROCESS_DONE) {
            processView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(entity.getProcessTitle())) {
                NullSafeOps.safeSetText(processView, entity.getProcessTitle());
            }
        } else {
            processView.setVisibility(View.GONE);
        }
    }

    /**
     * Image getter for Html.fromHtml: each img source string is parsed as an integer drawable
     * resource id of this app.
     */
    private Drawable resolveDrawable(String source) {
        PatchResult patchResult = EfixPatchProxy.dispatchWithArg(source, this, 723);
        if (patchResult.intercepted) {
            return (Drawable) patchResult.result;
        }
        // A source that does not parse leads to whatever resource id parseIntSafely falls back to.
        // If that id does not exist, no drawable is returned and Html uses its placeholder.
        int resId = SafeCalls.parseIntSafely(source);
        Drawable drawable;
        try {
            drawable = getResources().getDrawable(resId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
        // Html draws the image within the drawable's bounds, so they are set to its intrinsic
        // size; unset bounds would give it no size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }


    /**
     * Binds the four message views, sets the fixed page title and hooks up the back and process
     * buttons.
     */
    @Override
    public void initViews() {
        if (EfixPatchProxy.dispatch(this, 672).intercepted) {
            return;
        }
        titleView = findViewById(R.id.station_message_detail_tv_title);
        timeView = findViewById(R.id.station_message_detail_tv_time);
        contentView = findViewById(R.id.station_message_detail_tv_content);
        processView = findViewById(R.id.station_message_detail_bt_go_process);
        NullSafeOps.safeSetText(((TextView) findViewById(R.id.mUitlTvTitle)),"消息详情");
        processView.setOnClickListener(this::onProcessClick);
        findViewById(R.id.mUitlIbBack).setOnClickListener(this::onBackClick);
    }

    @Override
    public int getLayoutId() {
        return R.layout.station_activity_message_detail;
    }

    /**
     * Starts the detail request when content loading begins; the result arrives later through
     * showDetail.
     */
    @Override
    public void beforeContentLoad() {
        if (EfixPatchProxy.dispatch(this, 696).intercepted) {
            return;
        }
        super.beforeContentLoad();
        loadDetail();
    }

    @Override
    public void handleIntent(Intent intent) {
        if (EfixPatchProxy.dispatchWithArg(intent, this, 660).intercepted) {
            return;
        }
        if (intent == null) {
            return;
        }
        // The announcement extra is read as a string that holds an integer, not as an int extra.
        if (intent.hasExtra("announcement")) {
            this.announcement = UnboxGuard.unboxInteger(Integer.valueOf(intent.getStringExtra("announcement")));
        }
        if (intent.hasExtra("id")) {
            String str = intent.getStringExtra("id");
            this.messageId = SafeCalls.parseLongSafely(str);
        }
        // An OK result with an empty intent is set up front, so the caller gets RESULT_OK however
        // the page is closed, unless a later setResult replaces it.
        setResult(RESULT_OK, new Intent());
    }

    private void onBackClick(View v) {
        if (EfixPatchProxy.dispatchWithArg(v, this, 728).intercepted) {
            return;
        }
        finish();
    }

    private void onProcessClick(View v) {
        if (EfixPatchProxy.dispatchWithArg(v, this, 730).intercepted) {
            return;
        }
        if (ClickThrottle.isThrottled()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("msg_go_package_tab", true);
        // Only a loaded entity with a positive process type leads anywhere. process_params holds
        // JSON whose scheme decides the target: a URL path of package opens the main station
        // screen with the raw params in the bundle, and anything else is routed by URL.
        if (messageEntity != null && messageEntity.getProcessType() > 0) {
            MsgRouterInfo info = JsonUtil.fromJson(messageEntity.getProcessParams(), MsgRouterInfo.class);
            UrlParser.ParsedUrl parsedUrl = UrlParser.parseUrl(info.scheme);
            if (parsedUrl.path != null && NullSafeOps.safeStringEquals(parsedUrl.path, "package")) {
                bundle.putString("msg_go_package_tab_data", messageEntity.getProcessParams());
                Router.build("station_main_activity").with(bundle).go(this);
            } else {
                RouteNavigator.getInstance().navigateByUrl(this, info.scheme);
            }
        }
    }
}
