/*
 * Runs one screen for replying to, commenting on, or appealing a ticket, and the pageType extra
 * read in handleIntent picks which. initViews must run after handleIntent, because it reads
 * pageType, ticketTypeCode and the appeal codes to choose labels, load reply templates or an
 * appeal form, and wire the photo grid and buttons. An attachment starts in pickImage, goes
 * through the camera or a picker result in onActivityResult, and joins photoList. Each item is
 * then uploaded on its own, the grid is refreshed through setPhotos, and a failed item is removed.
 * submitTicket checks the text, the attachments and, for appeal code "104", the new waybill and
 * ship, then sends everything through TicketSubmitModel, while the submitting flag blocks repeat
 * sends until a failed result clears it.
 */
package com.valdanor.station.personal;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.base.widget.style.LoadingStyle;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.device.StorageFileUtils;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.pinduoduo.util.ResourceStrings;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.entity.VideoTagResponse;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.DateTimeUtil;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.personal.callback.ResultCallback;
import com.valdanor.station.personal.entity.FillFormResponse;
import com.valdanor.station.personal.entity.ShipTrackResponse;
import com.valdanor.station.personal.feedback.PhotoPickerAdapter;
import com.valdanor.station.personal.feedback.bean.FeedbackAttachment;
import com.valdanor.station.personal.ship.ShipListResponse;
import com.valdanor.station.personal.ship.ShipPresenter;
import com.valdanor.station.personal.ship.ShipSelectDialog;
import com.valdanor.station.personal.workOrder.ResponseTemplateSelectDialog;
import com.valdanor.station.personal.workOrder.TicketSubmitModel;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.uikit.util.PhotoUtils;
import com.valdanor.station.uikit.util.UriUtil;
import com.valdanor.station.uikit.util.ViewBgUtil;
import com.valdanor.station.uikit.widgets.TimeRangeDialog;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as the TextWatcher for contentInput only, registered in initViews. newWaybillInput gets its
 * own anonymous watcher in showRefundSection.
 */
public class WorkOrderActivity extends BaseStationActivity implements TextWatcher {
    private static final String TAG = "WorkOrderActivity";
    /**
     * Attachments in the order they were added. Most changes here are followed by setPhotos so the
     * grid matches. addPhoto appends without it, and the grid is next refreshed by onVideoUploaded
     * or onVideoUploadFailed. submitTicket sends the text of every item.
     */
    private List<FeedbackAttachment> photoList;
    /**
     * Path resolved from a picker result. addPendingPhoto clears it after use, but the 10003
     * branch of onActivityResult leaves it set.
     */
    String photoPath;
    String ticketNo;
    String pageType;
    int ticketType;
    /**
     * ticketType in text form. initViews hides the evidence hints when this parses to 8, and a
     * null or non-numeric value falls into the catch, which shows them.
     */
    String ticketTypeCode;
    /**
     * The value "104" turns on the new waybill and ship fields in showRefundSection and their
     * checks and extra parameters in submitTicket.
     */
    String appealTypeCode;
    String appealTypeName;
    /**
     * Together with returnAppealTypeDesc, this decides whether the pageType 4 form loads in
     * showAppealSection. It is also passed through on submit.
     */
    String returnAppealTypeCode;
    String returnAppealTypeDesc;
    /**
     * Extra parameters sent with every EventTracker call on this page. handleIntent fills "scene"
     * from the ticketStatus extra.
     */
    Map<String, String> trackParams;
    private View backButton;
    private TextView evidenceHint;
    private TextView titleLabel;
    private EditText contentInput;
    private TextView hintLabel;
    private TextView contentLabel;
    private RecyclerView photoGrid;
    private PhotoPickerAdapter photoAdapter;
    private TextView submitButton;
    private WorkOrderPresenter uploader;
    /**
     * Set by the takePhoto callback in openCamera and read by onActivityResult for requests 10002
     * and 20002. Those branches clear it once the path has been used.
     */
    private String pendingCameraPath;
    private TextView appealTipView;
    private TicketSubmitModel ticketSubmitter;
    /**
     * Character limit for contentInput. It is 300 unless an appeal form returns a positive
     * wordsLimited.
     */
    private int maxContentLength;
    private TextView charCountText;
    /**
     * inputStart and inputCount hold the start and inserted length of the latest edit.
     * beforeTextChanged saves them so afterTextChanged can trim only the newly inserted text.
     */
    private int inputStart;
    private int inputCount;
    private View shipNoticeRow;
    private View appealRowOne;
    private View appealRowTwo;
    private View appealSection;
    private TextView appealTitle;
    private TextView shipTitle;
    private View shipSection;
    private EditText newWaybillInput;
    private View shipSelectRow;
    private TextView selectedShipText;
    private TextView tipRowText;
    /**
     * Holds the fetched ship list. The waybill watcher, queryForecastShip and the ship picker all
     * read it.
     */
    private ShipPresenter shipManager;

    /**
     * Sets defaults before any view exists: a 300 character limit, no template and no placeholder
     * (-1), nothing submitting, and no ship chosen (empty name, id 0).
     */
    public WorkOrderActivity() {
        // Each method here first offers the call to EfixPatchProxy and returns at once when the
        // result reports it as intercepted, so the body below does not run in that case.
        if (EfixPatchProxy.dispatchNoArgs(this, 862).intercepted) {
            return;
        }
        this.uploader = new WorkOrderPresenter();
        this.photoList = new ArrayList<>();
        this.ticketSubmitter = new TicketSubmitModel();
        this.maxContentLength = 300;
        this.shipManager = new ShipPresenter();
        this.usingTemplate = false;
        this.appealTemplate = null;
        this.placeholderIndex = -1;
        this.submitting = false;
        this.appealTypeName = "";
        this.trackParams = new HashMap<>();
        this.selectedShipName = "";
        this.selectedShipId = 0;
    }

    @Override
    public void initViews() {
        if (EfixPatchProxy.dispatchNoArgs(this, 910).intercepted) {
            return;
        }
        // Views are looked up once here, and later methods use these fields without checking for
        // null, so they assume initViews has already run.
        templateBody = (TextView) findViewById(2131363225);
        templateTitle = (TextView) findViewById(2131363814);
        timeRangeText = (TextView) findViewById(2131363229);
        timeRangeRow = findViewById(2131363226);
        timeDividerRow = findViewById(2131363227);
        templateSubtitle = (TextView) findViewById(2131363867);
        templateRow = findViewById(2131363224);
        contentInput = (EditText) findViewById(2131362222);
        backButton = findViewById(2131362718);
        evidenceHint = (TextView) findViewById(2131363923);
        appealTipView = (TextView) findViewById(2131363925);
        hintLabel = (TextView) findViewById(2131363924);
        titleLabel = (TextView) findViewById(2131363875);
        contentLabel = (TextView) findViewById(2131363652);
        charCountText = (TextView) findViewById(2131363649);
        // From here on, every edit to contentInput goes through afterTextChanged, which updates
        // the counter and trims text past maxContentLength.
        contentInput.addTextChangedListener(this);
        shipPickerRow = findViewById(2131363255);
        inlineIcon = (ImageView) findViewById(2131364092);
        appealHintText = (TextView) findViewById(2131362887);
        // The parsed pageType picks the copy: 1 is a ticket reply that may switch to templates, 3
        // is a comment, 4 is an appeal form with gray hint text, and any other value uses the
        // default appeal copy.
        switch (NumberUtils2.parseInt(this.pageType)) {
            case 1:
                NullSafeOps.safeSetText(evidenceHint, "请务必提供相关证据，便于平台处理");
                try {
                    // A ticketTypeCode of 8 hides both evidence hints. A null or non-numeric code
                    // throws, and the catch logs it and shows the hints instead.
                    if (Integer.parseInt(this.ticketTypeCode) == 8) {
                        evidenceHint.setVisibility(View.GONE);
                        hintLabel.setVisibility(View.GONE);
                    } else {
                        evidenceHint.setVisibility(View.VISIBLE);
                        hintLabel.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    PLog.e(TAG, "ticket type error: " + NullSafeOps.safeExceptionMessage(e));
                    evidenceHint.setVisibility(View.VISIBLE);
                    hintLabel.setVisibility(View.VISIBLE);
                }
                NullSafeOps.safeSetText(this.titleLabel, "工单回复");
                NullSafeOps.safeSetText(this.contentLabel, "回复内容");
                contentInput.setHint("请输入您的回复内容（最多300字），如有相关图片/视频可以上传（最多5张）");
                HashMap<String, String> params = new HashMap<>();
                NullSafeOps.safePutString(params, "ticket_no", this.ticketNo);
                // Asks the server for quick-reply templates for this ticket. If none come back,
                // the page stays on free text input.
                RequestUtil.postForm("/api/orion/ticket/quickReplyTemp", null, params, new JsonCallback<PersonalInfoEntity>() {
                    public void onQuickReplyResult(int code, PersonalInfoEntity personalInfoEntity) {
                        super.onSuccess(code, personalInfoEntity);
                        // A non-empty template list switches the page to template mode: the text
                        // box and counter are hidden, and submit turns pale and unclickable until
                        // applyTemplate or the time picker enables it. This code uses
                        // submitButton, which is only assigned after this switch.
                        if (personalInfoEntity != null && personalInfoEntity.getResult() != null && personalInfoEntity.getResult().getTemplateList() != null && !personalInfoEntity.getResult().getTemplateList().isEmpty()) {
                            usingTemplate = true;
                            NullSafeOps.safeSetText(contentLabel, "回复模板");
                            contentInput.setVisibility(View.GONE);
                            NullSafeOps.safeSetVisibility(templateRow, View.VISIBLE);
                            charCountText.setVisibility(View.GONE);
                            submitButton.setBackgroundResource(R.drawable.bg_round_button_light_red);
                            submitButton.setClickable(false);
                            // One dialog is built per response and reused on every tap. Choosing a
                            // template closes the dialog and passes the item to applyTemplate.
                            ResponseTemplateSelectDialog selectDialog = new ResponseTemplateSelectDialog();
                            selectDialog.setTemplates(personalInfoEntity.getResult().getTemplateList(), templateItem -> {
                                selectDialog.dismiss();
                                applyTemplate(templateItem);
                            });
                            templateRow.setOnClickListener(view -> {
                                // Before reopening, the title currently shown is handed to the
                                // dialog as the selected id, so the current choice is marked.
                                selectDialog.setSelectedId(templateTitle.getText().toString());
                                selectDialog.show(WorkOrderActivity.this.getSupportFragmentManager(), TAG);
                            });
                        }
                    }

                    @Override
                    public void onFailure(int code, String errorMsg) {
                        super.onFailure(code, errorMsg);
                    }

                    @Override
                    public void onSuccess(int code, PersonalInfoEntity response) {
                        onQuickReplyResult(code, response);
                    }
                });
                break;
            case 3:
                // With ticketType 1, the evidence hint adds wording about complaints that were
                // already resolved. Other types get the plain hint.
                NullSafeOps.safeSetText(this.evidenceHint, ticketType == 1 ? "若已解决用户投诉，请务必提供相关证据，便于平台处理" : "请务必提供相关证据，便于平台处理");
                NullSafeOps.safeSetText(this.contentLabel, "留言内容");
                contentInput.setHint("如您需补充资料，可留言提供，最多可上传5张照片/视频，便于平台处理判责和申诉（消费者无法查看）");
                NullSafeOps.safeSetText(this.titleLabel, "留言");
                break;
            case 4:
                NullSafeOps.safeSetText(this.titleLabel, "工单申诉");
                NullSafeOps.safeSetText(this.contentLabel, "申诉内容");
                NullSafeOps.safeSetText(this.evidenceHint, "请勿上传包含客户敏感信息的文件");
                this.evidenceHint.setTextColor(ColorParser.parse("#9C9C9C"));
                contentInput.setHint("请输入");
                NullSafeOps.safeSetText(this.hintLabel, "申诉图片");
                break;
            default:
                NullSafeOps.safeSetText(this.titleLabel, "工单申诉");
                NullSafeOps.safeSetText(this.contentLabel, "申诉内容");
                NullSafeOps.safeSetText(this.evidenceHint, "若已解决用户投诉，请务必提供相关证据，便于平台处理");
                contentInput.setHint("请输入您的申诉内容（最多300字），如有相关图片/视频可以上传（最多5张）");
                break;
        }
        this.submitButton = (TextView) findViewById(2131363860);
        ViewBgUtil.setRoundedBackground(this.contentInput, -1, 0, ScreenUtil.dip2px(8.0f));
        this.photoGrid = (RecyclerView) findViewById(2131363029);
        // The grid has three columns. Each cell is sized below to a third of the display width
        // minus 96dp. For example, 1080px at 3x density gives (1080 - 288) / 3 = 264px per cell.
        this.photoGrid.setLayoutManager(new GridLayoutManager(this, 3));
        // Two callbacks are passed: the first handles the add cell and the second handles removing
        // an item, which goes to removePhoto.
        this.photoAdapter = new PhotoPickerAdapter(new ResultCallback() {
            public void onAddClick(String str) {
                // Tracks the add click, then starts the permission and camera chain in pickImage.
                EventTracker.track("6896931", getPageParams(), trackParams, true);
                pickImage();
            }

            @Override
            public void onCallback(Object data) {
                onAddClick((String) data);
            }
        }, new ResultCallback() {
            public void onRemoveClick(FeedbackAttachment feedbackAttachment) {
                removePhoto(feedbackAttachment);
            }

            @Override
            public void onCallback(Object data) {
                onRemoveClick((FeedbackAttachment) data);
            }
        }, 5, this, true);
        this.photoAdapter.setItemSize((ScreenUtil.getDisplayWidth(this) - ScreenUtil.dip2px(96.0f)) / 3);
        this.photoGrid.setAdapter(this.photoAdapter);
        // Binds the back and submit buttons, which now exist because submitButton was looked up
        // above.
        bindClickListeners();
        EventTracker.track("6980097", getPageParams(), this.trackParams, false);
        this.shipNoticeRow = findViewById(2131362732);
        this.appealRowOne = findViewById(2131362733);
        this.appealRowTwo = findViewById(2131362764);
        this.appealSection = findViewById(2131363064);
        this.appealTitle = (TextView) findViewById(2131363479);
        this.shipTitle = (TextView) findViewById(2131363477);
        this.shipSection = findViewById(2131363063);
        this.newWaybillInput = (EditText) findViewById(2131362256);
        this.shipSelectRow = findViewById(2131363075);
        this.selectedShipText = (TextView) findViewById(2131363831);
        this.tipRowText = (TextView) findViewById(2131363653);
        // pageType 4 builds the return appeal form. Every other page uses the appealTypeCode
        // section instead.
        if (NumberUtils2.parseInt(this.pageType) == 4) {
            showAppealSection();
        } else {
            showRefundSection();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.station_fragment_work_order;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (EfixPatchProxy.dispatchOneArg(editable, this, 954).intercepted || editable == null) {
            return;
        }
        // The counter shows "length/max" through a string resource. Once the text reaches the
        // limit, it is pinned to "max/max".
        String text = editable.toString();
        if (text == null) {
            return;
        }
        Editable editableText = this.contentInput.getEditableText();
        if (editableText == null) {
            return;
        }
        if (NullSafeOps.safeStringLength(text) == 0) {
            NullSafeOps.safeSetText(this.charCountText, ResourceStrings.getFormattedString(R.string.station_message_content_tip_count, 0, Integer.valueOf(this.maxContentLength)));
        }
        if (NullSafeOps.safeStringLength(text) < this.maxContentLength) {
            NullSafeOps.safeSetText(this.charCountText, ResourceStrings.getFormattedString(R.string.station_message_content_tip_count, Integer.valueOf(NullSafeOps.safeStringLength(text)), Integer.valueOf(this.maxContentLength)));
        } else {
            NullSafeOps.safeSetText(this.charCountText, ResourceStrings.getFormattedString(R.string.station_message_content_tip_count, Integer.valueOf(this.maxContentLength), Integer.valueOf(this.maxContentLength)));
            if (NullSafeOps.safeStringLength(text) > this.maxContentLength) {
                // Cut the part of the latest input that goes beyond the limit
                int delta = getInputDelta() - editableText.length() + this.maxContentLength;
                // delta is where the allowed part of the new text ends. Example with max 300, 298
                // existing characters and 5 pasted at the end: start is 298 and after is 5, so the
                // end is 303, the length is 303, and delta = 303 - 303 + 300 = 300. Characters 300
                // to 303 are then deleted. The deletion calls this method again at exactly 300,
                // which only updates the counter.
                if (getInputDelta() > delta && getInputDelta() <= NullSafeOps.safeStringLength(text)) {
                    editableText.delete(delta, getInputDelta());
                }
            }
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        if (EfixPatchProxy.dispatchOneArg(intent, this, 1053).intercepted) {
            return;
        }
        super.handleIntent(intent);
        // initViews reads these fields, so handleIntent has to set them before it runs.
        this.ticketNo = intent.getStringExtra("ticketNo");
        this.pageType = intent.getStringExtra("pageType");
        // The "ticketType" extra may be stored as an int or as a String. Both fields are derived
        // from whichever was stored; a missing or non-numeric value gives the default 1.
        Object rawTicketType = intent.getExtras() != null ? intent.getExtras().get("ticketType") : null;
        this.ticketType = parseTicketType(rawTicketType);
        this.ticketTypeCode = rawTicketType != null ? String.valueOf(rawTicketType) : null;
        // "scene" in trackParams goes with every EventTracker call on this page.
        NullSafeOps.safePutString(this.trackParams, "scene", intent.getStringExtra("ticketStatus"));
        this.appealTypeCode = intent.getStringExtra("appealTypeCode");
        this.appealTypeName = intent.getStringExtra("appealTypeName");
        // These two extras only drive the pageType 4 form. returnAppealTypeCode is also sent back
        // in submitTicket.
        this.returnAppealTypeCode = intent.getStringExtra("returnTicketAppealTypeCode");
        this.returnAppealTypeDesc = intent.getStringExtra("returnTicketAppealTypeDesc");
    }

    /**
     * An Integer is returned as it is. Anything else is parsed from its string form: a Long 5
     * gives 5 and a String "2" gives 2, while null becomes "null" and falls back to 1.
     */
    private static int parseTicketType(Object raw) {
        if (raw instanceof Integer) {
            return (Integer) raw;
        }
        try {
            return Integer.parseInt(String.valueOf(raw));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // after is the length of the text about to replace count characters at start. So
        // inputStart + inputCount marks where the new text ends, which is what getInputDelta
        // returns.
        this.inputStart = start;
        this.inputCount = after;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (EfixPatchProxy.dispatchThreeArgs(requestCode, resultCode, intent, this, 1006).intercepted) {
            return;
        }
        // Cancelled or failed results are ignored, and any pending camera path stays as it was.
        if (resultCode != RESULT_OK) {
            return;
        }
        // For 10002, the path stored by openCamera's callback is wrapped, shown and uploaded with
        // processImage. onPhotoUploadComplete then keeps the item or removes it.
        if (requestCode == 10002) {
            if (TextUtils.isEmpty(this.pendingCameraPath) || this.photoAdapter == null) {
                return;
            }
            FeedbackAttachment cameraAttachment = new FeedbackAttachment(this.pendingCameraPath);
            this.photoList.add(cameraAttachment);
            this.photoAdapter.setPhotos(this.photoList);
            this.uploader.processImage(cameraAttachment, this::onPhotoUploadComplete, 12);
            this.pendingCameraPath = null;
        } else if (requestCode == 10003) {
            // From KITKAT on, the picked uri is resolved as a document uri, and before that as a
            // plain media uri. Either way photoPath is wrapped below as it stands, and its upload
            // result goes to onPhotoUploaded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                parseDocumentPathFromIntent(intent);
            } else {
                parseImagePathFromIntent(intent);
            }
            FeedbackAttachment kitkatAttachment = new FeedbackAttachment(this.photoPath);
            this.photoList.add(kitkatAttachment);
            this.photoAdapter.setPhotos(this.photoList);
            this.uploader.processImage(kitkatAttachment, this::onPhotoUploaded, 12);
            this.pendingCameraPath = null;
        } else if (requestCode == 20001) {
            // For 20001, UriUtil resolves the picked uri. addPendingPhoto then builds a frame
            // thumbnail and uploads the item through addPhoto.
            if (intent != null) {
                this.photoPath = UriUtil.getPathFromUri(this, intent.getData());
                addPendingPhoto();
            }
        } else if (requestCode == 20002) {
            // For 20002, the pending camera path takes the same thumbnail and upload route. The
            // true flag is only passed to the dispatch check.
            addPendingCameraPhoto(true);
        }
    }

    private void parseImagePathFromIntent(Intent intent) {
        if (EfixPatchProxy.dispatchOneArg(intent, this, 1032).intercepted) {
            return;
        }
        // Queries the picked uri directly, with no selection, for its file path.
        this.photoPath = queryFilePath(intent.getData(), null);
    }

    private void parseDocumentPathFromIntent(Intent intent) {
        if (EfixPatchProxy.dispatchOneArg(intent, this, 1042).intercepted) {
            return;
        }
        // If the uri matches none of the branches below, photoPath keeps whatever it held before.
        Uri data = intent.getData();
        // Media document ids have the form "type:id", and only the part after the colon is used as
        // the row id. A downloads document id that does not parse as a long is queried through
        // the document uri itself.
        if (DocumentsContract.isDocumentUri(this, data)) {
            String docId = DocumentsContract.getDocumentId(data);
            if (NullSafeOps.safeStringEquals("com.android.providers.media.documents", data.getAuthority())) {
                // Example: the document id "image:42" becomes the selection "_id=42" on the
                // external images table.
                this.photoPath = queryFilePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=" + NullSafeOps.safeStringSplit(docId, ":")[1]);
            } else if (NullSafeOps.safeStringEquals("com.android.providers.downloads.documents", data.getAuthority())) {
                try {
                    this.photoPath = queryFilePath(ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), UnboxGuard.unboxLong(Long.valueOf(docId))), null);
                } catch (NumberFormatException e) {
                    this.photoPath = queryFilePath(data, null);
                }
            }
        } else if (NullSafeOps.safeStringEquals("content", data.getScheme())) {
            this.photoPath = queryFilePath(data, null);
        }
    }

    private String queryFilePath(Uri uri, String selection) {
        PatchResult patchResult = EfixPatchProxy.dispatchTwoArgs(uri, selection, this, 1049);
        if (patchResult.intercepted) {
            return (String) patchResult.result;
        }
        String path = null;
        // Returns the "_data" column of the first row. The result is null when there is no cursor,
        // no row, or no such column. A returned cursor is closed after it is read.
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("_data");
                if (columnIndex >= 0) {
                    path = cursor.getString(columnIndex);
                }
            }
            cursor.close();
        }
        return path;
    }

    private void openCamera() {
        if (EfixPatchProxy.dispatchNoArgs(this, 1056).intercepted) {
            return;
        }
        // The callback only stores the path. The photo is added later, when onActivityResult
        // receives request 10002 or 20002.
        PhotoUtils.takePhoto(this, path -> setPendingCameraPath(path));
    }

    private void removePhoto(FeedbackAttachment photo) {
        if (EfixPatchProxy.dispatchOneArg(photo, this, 1058).intercepted) {
            return;
        }
        // Removes the first attachment equal to photo and refreshes the grid. An item that is not
        // in the list is ignored.
        if (this.photoList.contains(photo)) {
            this.photoList.remove(photo);
            this.photoAdapter.setPhotos(this.photoList);
        }
    }

    private void markPhotoUploaded(FeedbackAttachment photo) {
        if (EfixPatchProxy.dispatchOneArg(photo, this, 1065).intercepted) {
            return;
        }
        // Copies the uploaded text onto the first list item equal to photo, which is the text
        // submitTicket later sends. If no item is equal, the list and grid are left as they were.
        Iterator it = NullSafeOps.safeListIterator(this.photoList);
        while (it.hasNext()) {
            FeedbackAttachment item = (FeedbackAttachment) it.next();
            if (item.equals(photo)) {
                item.setText(photo.getText());
                this.photoAdapter.setPhotos(this.photoList);
                return;
            }
        }
    }

    private void setPendingCameraPath(String path) {
        this.pendingCameraPath = path;
    }

    private void addPendingPhoto() {
        if (EfixPatchProxy.dispatchNoArgs(this, 1008).intercepted) {
            return;
        }
        // With no adapter yet, the path is kept. Otherwise an empty path adds nothing, but
        // photoPath is still cleared.
        if (this.photoAdapter != null) {
            FeedbackAttachment photo = new FeedbackAttachment(this.photoPath);
            if (!TextUtils.isEmpty(this.photoPath)) {
                photo.setSelected(true);
                photo.setImage(createVideoThumbnail(this.photoPath));
                addPhoto(photo);
            }
            this.photoPath = null;
        }
    }

    private void addPendingCameraPhoto(boolean z) {
        if (EfixPatchProxy.dispatchOneArg(z ? (byte) 1 : (byte) 0, this, 1010).intercepted) {
            return;
        }
        // Same as addPendingPhoto, but it uses pendingCameraPath and clears it.
        if (this.photoAdapter != null) {
            FeedbackAttachment photo = new FeedbackAttachment(this.pendingCameraPath);
            if (!TextUtils.isEmpty(this.pendingCameraPath)) {
                photo.setSelected(true);
                photo.setImage(createVideoThumbnail(this.pendingCameraPath));
                addPhoto(photo);
            }
            this.pendingCameraPath = null;
        }
    }

    private Bitmap createVideoThumbnail(String path) {
        PatchResult patchResult = EfixPatchProxy.dispatchOneArg(path, this, 1014);
        if (patchResult.intercepted) {
            return (Bitmap) patchResult.result;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Takes the frame closest to time 0 (option 3 of MediaMetadataRetriever is
            // OPTION_CLOSEST). Any exception returns null instead of a thumbnail, and the
            // retriever is released in every case.
            return StorageFileUtils.setRetrieverSource(retriever, path).getFrameAtTime(0L, 3);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void addPhoto(FeedbackAttachment photo) {
        if (EfixPatchProxy.dispatchOneArg(photo, this, 1026).intercepted) {
            return;
        }
        // Upload in two steps. The item joins photoList at once and a loading message shows, then
        // a tag is requested. With a tag, uploader.uploadImage sends the file, and its result is
        // handled as a UI task. Every failure path shown removes the item and hides the loading
        // message.
        this.photoList.add(photo);
        showMessageWithFlag("", true, LoadingStyle.MESSAGE.label);
        RequestUtil.postForm("/api/orion/ticket/file/upload/info", null, new HashMap<>(), new JsonCallback<VideoTagResponse>() {
            private void postUploadResult(FeedbackAttachment attachment) {
                // Posts the result handling as a UI task, because the next step shows toasts and
                // refreshes the grid.
                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "WorkOrderActivity#dealVideoInfo", () -> handleUploadResult(attachment));
            }

            private void handleUploadResult(FeedbackAttachment attachment) {
                // A non-empty text on the returned attachment counts as a successful upload.
                if (!TextUtils.isEmpty(attachment.getText())) {
                    Logger.i(TAG, "视频上传成功");
                    onVideoUploaded(attachment);
                } else {
                    Logger.i(TAG, "视频上传失败");
                    ToastUtil.showInActivity(WorkOrderActivity.this, "上传失败");
                    onVideoUploadFailed(attachment);
                }
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                // Removes the item and hides the mask before the base failure handling runs.
                onVideoUploadFailed(photo);
                super.onFailure(code, errorMsg);
            }

            @Override
            public void onSuccess(int code, VideoTagResponse response) {
                onVideoTagResult(code, response);
            }

            public void onVideoTagResult(int code, VideoTagResponse response) {
                super.onSuccess(code, response);
                // A null response shows a generic network error toast. A failed response or a
                // missing videoTag shows and logs the server errorMsg. In all three cases the item
                // is removed.
                if (response == null) {
                    ToastUtil.showResForActivity(WorkOrderActivity.this, R.string.station_net_error_toast);
                    onVideoUploadFailed(photo);
                } else if (!response.success || response.result == null || TextUtils.isEmpty(response.result.videoTag)) {
                    ToastUtil.showInActivity(WorkOrderActivity.this, response.errorMsg);
                    onVideoUploadFailed(photo);
                    PLog.e(TAG, "errorCode: " + response.errorCode + ", errorMsg: " + response.errorMsg);
                } else {
                    PLog.i(TAG, "start upload, videoTag: " + response.result.videoTag);
                    uploader.uploadImage(response.result.videoTag, photo, attachment -> postUploadResult(attachment));
                }
            }
        });
    }

    private void onVideoUploaded(FeedbackAttachment feedbackAttachment) {
        if (EfixPatchProxy.dispatchOneArg(feedbackAttachment, this, 1028).intercepted) {
            return;
        }
        // hideMask runs even when no equal item is found, which closes the loading message that
        // addPhoto showed.
        Iterator it = NullSafeOps.safeListIterator(this.photoList);
        while (it.hasNext()) {
            FeedbackAttachment item = (FeedbackAttachment) it.next();
            if (item.equals(feedbackAttachment)) {
                item.setText(feedbackAttachment.getText());
                this.photoAdapter.setPhotos(this.photoList);
                break;
            }
        }
        hideMask();
    }

    private void onVideoUploadFailed(FeedbackAttachment feedbackAttachment) {
        if (EfixPatchProxy.dispatchOneArg(feedbackAttachment, this, 1030).intercepted) {
            return;
        }
        // Removes the item if it is still listed. The mask is hidden either way, so a failed
        // upload never leaves the loading message up.
        if (this.photoList.contains(feedbackAttachment)) {
            this.photoList.remove(feedbackAttachment);
            this.photoAdapter.setPhotos(this.photoList);
        }
        hideMask();
    }

    private void onPhotoUploaded(FeedbackAttachment photo) {
        if (EfixPatchProxy.dispatchOneArg(photo, this, 1068).intercepted) {
            return;
        }
        // Result of the 10003 upload. Non-empty text keeps the item with that text. Empty text
        // shows a failure toast and removes the item.
        if (!TextUtils.isEmpty(photo.getText())) {
            Logger.i(TAG, "上传成功");
            markPhotoUploaded(photo);
            return;
        }
        Logger.i(TAG, "上传失败");
        ToastUtil.showInActivity(this, "上传失败");
        removePhoto(photo);
    }

    private void onPhotoUploadComplete(FeedbackAttachment photo) {
        if (EfixPatchProxy.dispatchOneArg(photo, this, 1070).intercepted) {
            return;
        }
        // Handles the 10002 camera upload in the same way as onPhotoUploaded.
        if (!TextUtils.isEmpty(photo.getText())) {
            Logger.i(TAG, "上传成功");
            markPhotoUploaded(photo);
            return;
        }
        Logger.i(TAG, "上传失败");
        ToastUtil.showInActivity(this, "上传失败");
        removePhoto(photo);
    }

    private void onSubmitClick(View view) {
        // ClickThrottle drops rapid repeat taps before submitTicket, which has its own submitting
        // guard. The click is tracked even when validation stops the submit.
        if (EfixPatchProxy.dispatchOneArg(view, this, 1072).intercepted || ClickThrottle.isThrottled()) {
            return;
        }
        submitTicket();
        EventTracker.track("6896930", getPageParams(), this.trackParams, true);
    }

    private void onBackClick(View view) {
        if (EfixPatchProxy.dispatchOneArg(view, this, 1074).intercepted) {
            return;
        }
        // Closes the page straight away, with no confirmation.
        finish();
    }

    /**
     * Set once quick-reply templates load. submitTicket then reads templateBody instead of
     * contentInput and skips the empty-text check.
     */
    private boolean usingTemplate;
    /**
     * Template text with the current fill value put in place of the placeholder.
     */
    private String templateContent;
    /**
     * Start of the fill value inside templateContent, or -1 when the template has no '$'.
     */
    private int placeholderIndex;
    /**
     * The fill value currently at placeholderIndex. Its length tells the picker callback how many
     * characters to replace.
     */
    private String selectedTimeText;
    private View templateRow;
    private TextView templateTitle;
    private TextView templateBody;
    private View timeRangeRow;
    private View timeDividerRow;
    private TextView templateSubtitle;
    private TextView timeRangeText;
    private View shipPickerRow;
    private ImageView inlineIcon;
    private TextView appealHintText;
    /**
     * Appeal form rules from queryAppealTemplate. This is null until the form loads, and after
     * that needWords and needAttachments drive the checks in submitTicket.
     */
    private FillFormResponse.FillFormResult appealTemplate;

    private static void onTimeRangeClick(TimeRangeDialog timeRangeDialog, View view) {
        if (EfixPatchProxy.dispatchStaticTwoArgs(timeRangeDialog, view, 1076).intercepted) {
            return;
        }
        // Opens the time range picker with 0L as its argument.
        timeRangeDialog.show(0L);
    }

    private void applyTemplate(PersonalInfoEntity.TemplateItem item) {
        // A template whose content is null is ignored entirely, so the previous template, if any,
        // stays on screen.
        if (EfixPatchProxy.dispatchOneArg(item, this, 920).intercepted || (this.templateContent = item.getContent()) == null) {
            return;
        }
        // Without fill items, submit is enabled at once and any tips are shown. With fill items,
        // submit stays disabled until a time range is picked.
        boolean hasFillList = (item.getFillList() == null || item.getFillList().isEmpty()) ? false : true;
        if (!hasFillList) {
            this.submitButton.setBackgroundResource(R.drawable.red_bg_radius_4);
            this.submitButton.setClickable(true);
        } else {
            this.submitButton.setBackgroundResource(R.drawable.bg_round_button_light_red);
            this.submitButton.setClickable(false);
        }
        this.templateBody.setVisibility(View.VISIBLE);
        NullSafeOps.safeSetText(this.templateBody, this.templateContent);
        NullSafeOps.safeSetVisibility(this.timeDividerRow, View.GONE);
        this.templateSubtitle.setVisibility(View.GONE);
        NullSafeOps.safeSetText(this.templateTitle, item.getType());
        this.templateTitle.setTextColor(ColorParser.parse("#151516"));
        if (hasFillList) {
            NullSafeOps.safeSetText(this.timeRangeText, "请选择营业时间");
            this.timeRangeText.setTextColor(ColorParser.parse("#9C9C9C"));
            // Each template choice builds a new dialog and rebinds timeRangeRow to it, so the
            // picker always edits the latest template.
            final TimeRangeDialog dialog = new TimeRangeDialog(this, 0L, 0L, new com.bigkoo.pickerview.a_2() {
                @Override
                public void b(long startTime, long endTime) {
                    // The picker reports milliseconds on its day 0; only each end's hours and
                    // minutes are shown, in the zone the picker computed them in.
                    String ans = DateTimeUtil.formatTime(startTime, "HH:mm") + " - " + DateTimeUtil.formatTime(endTime, "HH:mm");
                    PLog.i(TAG, "startTime: " + startTime + ", endTime: " + endTime + ", ans: " + ans);
                    // A new pick replaces the old value in place. If templateContent is "Open
                    // 09:00 - 18:00 daily" with placeholderIndex 5, characters 5 to 18 are
                    // replaced by, say, "08:00 - 20:00", and the orange span is applied again over
                    // the new value's length.
                    StringBuilder newContent = new StringBuilder(templateContent);
                    if (placeholderIndex >= 0) {
                        int placeholderEnd = placeholderIndex + NullSafeOps.safeStringLength(selectedTimeText);
                        newContent.replace(placeholderIndex, placeholderEnd, ans);
                    }
                    templateContent = newContent.toString();
                    selectedTimeText = ans;
                    SpannableString templateText = new SpannableString(templateContent);
                    if (placeholderIndex >= 0) {
                        int spanEnd = placeholderIndex + NullSafeOps.safeStringLength(selectedTimeText);
                        ForegroundColorSpan colorSpan = new ForegroundColorSpan(SafeCalls.parseColorSafely("#FF7300"));
                        templateText.setSpan(
                            colorSpan,
                            placeholderIndex,
                            spanEnd,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        );
                    }
                    NullSafeOps.safeSetText(templateBody, templateText);
                    timeRangeText.setTextColor(ColorParser.parse("#151516"));
                    NullSafeOps.safeSetText(timeRangeText, ans);
                    submitButton.setBackgroundResource(R.drawable.red_bg_radius_4);
                    submitButton.setClickable(true);
                }

                @Override
                public void c(int i) {
                }
            }, new boolean[]{false, false, false, true, true, false});
            // Only the first fill item is used. Its default fill becomes the starting value, and
            // null is treated as an empty string.
            String value = NullSafeOps.safeListGet(item.getFillList(), 0).getDefaultFill();
            if (value == null) {
                value = "";
            }
            this.selectedTimeText = value;
            // '$' marks where the selected value goes in the template
            this.placeholderIndex = this.templateContent.indexOf(36);
            if (this.placeholderIndex >= 0) {
                int valueIndex = this.placeholderIndex;
                // Example: "Open $X daily" with the default "09:00 - 18:00" gives index 5 and
                // "Open 09:00 - 18:00 daily", because the text resumes two characters after the
                // '$'.
                this.templateContent = SafeOperations.safeSubstringRange(this.templateContent, 0, valueIndex) + value + SafeOperations.safeSubstring(this.templateContent, valueIndex + 2);
            }
            SpannableString templateText = new SpannableString(this.templateContent);
            if (this.placeholderIndex >= 0) {
                // The orange span covers exactly the inserted value, 5 to 18 in the example above.
                int spanEnd = this.placeholderIndex + NullSafeOps.safeStringLength(value);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(SafeCalls.parseColorSafely("#FF7300"));
                templateText.setSpan(
                    colorSpan,
                    this.placeholderIndex,
                    spanEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
            NullSafeOps.safeSetText(this.templateBody, templateText);
            // The row opens the picker. The submit button stays disabled until the picker callback
            // runs.
            this.timeRangeRow.setOnClickListener(view -> onTimeRangeClick(dialog, view));
            NullSafeOps.safeSetVisibility(this.timeDividerRow, View.VISIBLE);
        } else if (!TextUtils.isEmpty(item.getTips())) {
            this.templateSubtitle.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(this.templateSubtitle, item.getTips());
        }
    }

    private void queryForecastShip(String trackingNumber) {
        if (EfixPatchProxy.dispatchOneArg(trackingNumber, this, 929).intercepted) {
            return;
        }
        // Called by the waybill watcher on every change once the number has 8 or more characters,
        // so typing can send several requests.
        HashMap params = new HashMap<>();
        NullSafeOps.safePut(params, "tracking_number", trackingNumber);
        PLog.i(TAG, "forecastShip params: " + params);
        RequestUtil.postForm("/api/orion/express_common/forecast_ship/forecast_by_tracking_num", "get_ship", params, new JsonCallback<ShipTrackResponse>() {
            public void onForecastResult(int code, ShipTrackResponse response) {
                super.onSuccess(code, response);
                // On success, the ship id is mapped to a name from the loaded list.
                // setSelectedShip ignores an empty name, and failures are left to the base
                // callback.
                if (response != null && response.success && response.result != null) {
                    PLog.i(TAG, "forecast_by_tracking_num ans, shipId: " + response.result.shipId + ", trackNumber: " + response.result.trackNumber);
                    String s = shipManager.getShipName(response.result.shipId);
                    setSelectedShip(s, response.result.shipId, "forecast");
                }
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
            }

            @Override
            public void onSuccess(int code, ShipTrackResponse response) {
                onForecastResult(code, response);
            }
        });
    }

    private void setSelectedShip(String shipName, int shipId, String scene) {
        if (EfixPatchProxy.dispatchThreeArgs(shipName, shipId, scene, this, 932).intercepted) {
            return;
        }
        // Stores the name and id that submitTicket sends for code "104" and shows the name in dark
        // text. scene is only logged. An empty name leaves the selection unchanged.
        if (!TextUtils.isEmpty(shipName)) {
            PLog.i(TAG, "set current shipName: " + shipName + ", scene: " + scene);
            this.selectedShipName = shipName;
            this.selectedShipId = shipId;
            NullSafeOps.safeSetText(this.selectedShipText, shipName);
            this.selectedShipText.setTextColor(ColorParser.parse("#151516"));
        }
    }

    private void showAppealSection() {
        if (EfixPatchProxy.dispatchNoArgs(this, 935).intercepted) {
            return;
        }
        // Needs both returnAppealTypeCode and its description, otherwise the appeal and ship
        // sections are hidden. Both rows start hidden and are shown according to the form that
        // loads.
        if (!TextUtils.isEmpty(this.returnAppealTypeCode) && !TextUtils.isEmpty(this.returnAppealTypeDesc)) {
            NullSafeOps.safeSetVisibility(this.appealSection, View.VISIBLE);
            NullSafeOps.safeSetText(this.appealTitle, this.returnAppealTypeDesc);
            NullSafeOps.safeSetVisibility(this.appealRowOne, View.GONE);
            NullSafeOps.safeSetVisibility(this.appealRowTwo, View.GONE);
            HashMap<String, Object> params = new HashMap<>();
            NullSafeOps.safePut(params, "ticket_no", this.ticketNo);
            NullSafeOps.safePut(params, "mail_appeal_type", this.returnAppealTypeCode);
            RequestUtil.postJsonMap("/api/orion/ticket/queryAppealTemplate", null, params, new JsonCallback<FillFormResponse>() {
                public void onAppealTemplateResult(int code, FillFormResponse response) {
                    super.onSuccess(code, response);
                    if (response != null && response.result != null) {
                        WorkOrderActivity.this.appealTemplate = response.result;
                        // Taken together, the checks below show both rows whenever needWords or
                        // needAttachments is set. With attachments only, tipRowText is also
                        // hidden.
                        if (response.result.needWords) {
                            NullSafeOps.safeSetVisibility(WorkOrderActivity.this.appealRowOne, View.VISIBLE);
                        }
                        if (response.result.needAttachments) {
                            NullSafeOps.safeSetVisibility(WorkOrderActivity.this.appealRowTwo, View.VISIBLE);
                            WorkOrderActivity.this.appealTipView.setVisibility(View.VISIBLE);
                        }
                        // A positive wordsLimited replaces the 300 limit. For example, 500 makes
                        // the counter read "0/500", and afterTextChanged then trims at 500.
                        if (response.result.wordsLimited > 0) {
                            WorkOrderActivity.this.maxContentLength = response.result.wordsLimited;
                            NullSafeOps.safeSetText(WorkOrderActivity.this.charCountText, SafeCalls.formatSafely("0/%d", response.result.wordsLimited));
                        }
                        // fillDesc is shown with its highlight words in place of the inline icon,
                        // 16dp from the left. If the layout params are not ConstraintLayout
                        // params, the cast fails and the error is logged.
                        if (!TextUtils.isEmpty(response.result.fillDesc)) {
                            NullSafeOps.safeSetVisibility(WorkOrderActivity.this.shipPickerRow, View.VISIBLE);
                            WorkOrderActivity.this.appealHintText.setVisibility(View.VISIBLE);
                            NullSafeOps.safeSetText(WorkOrderActivity.this.appealHintText, WorkOrderActivity.this.highlightKeywords(response.result.fillDesc, response.result.highLightWords));
                            NullSafeOps.safeSetImageVisibility(WorkOrderActivity.this.inlineIcon, View.GONE);
                            try {
                                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) WorkOrderActivity.this.appealHintText.getLayoutParams();
                                params.leftMargin = ScreenUtil.dip2px(16.0f);
                                WorkOrderActivity.this.appealHintText.setLayoutParams(params);
                            } catch (Exception e) {
                                PLog.e(TAG, Log.getStackTraceString(e));
                            }
                        }
                        if (response.result.needWords && !response.result.needAttachments) {
                            NullSafeOps.safeSetVisibility(WorkOrderActivity.this.appealRowTwo, View.VISIBLE);
                        }
                        if (!response.result.needWords && response.result.needAttachments) {
                            NullSafeOps.safeSetVisibility(WorkOrderActivity.this.appealRowOne, View.VISIBLE);
                            WorkOrderActivity.this.tipRowText.setVisibility(View.GONE);
                        }
                    }
                    // Runs even when a result is present, so a failed response can show its
                    // message after the form fields were applied.
                    if (response != null && !response.success && !TextUtils.isEmpty(response.errorMsg)) {
                        ToastUtil.showInActivity(WorkOrderActivity.this, response.errorMsg);
                    }
                }

                @Override
                public void onFailure(int code, String errorMsg) {
                    super.onFailure(code, errorMsg);
                    if (!TextUtils.isEmpty(errorMsg)) {
                        ToastUtil.showInActivity(WorkOrderActivity.this, errorMsg);
                    }
                }

                @Override
                public void onSuccess(int code, FillFormResponse response) {
                    onAppealTemplateResult(code, response);
                }
            });
        } else {
            NullSafeOps.safeSetVisibility(this.appealSection, View.GONE);
            NullSafeOps.safeSetVisibility(this.shipSection, View.GONE);
        }
    }

    private SpannableStringBuilder highlightKeywords(String text, List<String> keywords) {
        PatchResult patchResult = EfixPatchProxy.dispatchTwoArgs(text, keywords, this, 941);
        if (patchResult.intercepted) {
            return (SpannableStringBuilder) patchResult.result;
        }
        // Colours the whole text dark, then the first occurrence of each keyword red, so later
        // occurrences stay dark. For example, "请上传清晰凭证" with ["凭证"] colours 5 to 7. Null text
        // gives an empty builder, null keywords are skipped, and an exception is logged and
        // reported while the spans already set are kept.
        SpannableStringBuilder spb = new SpannableStringBuilder();
        if (text == null) {
            return spb;
        }
        try {
            spb.append(text);
            int onColor = Color.parseColor("#151516");
            spb.setSpan(
                new ForegroundColorSpan(onColor),
                0,
                text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            if (keywords != null) {
                for (int i = 0; i < keywords.size(); i++) {
                    String keyword = keywords.get(i);
                    int keywordIndex = -1;
                    if (keyword != null) {
                        keywordIndex = text.indexOf(keyword);
                    }
                    if (keywordIndex >= 0) {
                        int keywordEnd = keywordIndex + keyword.length();
                        int keywordColor = Color.parseColor("#E02E24");
                        ForegroundColorSpan colorSpan = new ForegroundColorSpan(keywordColor);
                        spb.setSpan(
                            colorSpan,
                            keywordIndex,
                            keywordEnd,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        );
                    }
                }
            }
        } catch (Exception e) {
            PLog.e(TAG, Log.getStackTraceString(e));
            CrashPlugin.getInstance().reportHandled(e);
        }
        return spb;
    }

    private void showRefundSection() {
        if (EfixPatchProxy.dispatchNoArgs(this, 949).intercepted) {
            return;
        }
        // Needs both appealTypeCode and appealTypeName. Code "104" turns the section into a new
        // waybill input plus a ship picker, and other codes show the notice row instead.
        if (!TextUtils.isEmpty(this.appealTypeCode) && !TextUtils.isEmpty(this.appealTypeName)) {
            NullSafeOps.safeSetVisibility(this.appealSection, View.VISIBLE);
            NullSafeOps.safeSetText(this.appealTitle, this.appealTypeName);
            if (TextUtils.equals("104", this.appealTypeCode)) {
                NullSafeOps.safeSetVisibility(this.shipSection, View.VISIBLE);
                NullSafeOps.safeSetText(this.shipTitle, "新物流单号");
                NullSafeOps.safeSetVisibility(this.shipNoticeRow, View.GONE);
                this.newWaybillInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String trackingNumber = newWaybillInput.getText().toString();
                        // Forecasting starts only once 8 or more characters are typed and the ship
                        // list has loaded, because the ship name is looked up in that list.
                        if (!TextUtils.isEmpty(trackingNumber) && NullSafeOps.safeStringLength(trackingNumber) >= 8 && NullSafeOps.safeListSize(shipManager.getShipList()) > 0) {
                            queryForecastShip(trackingNumber);
                        }
                    }
                });
                // The list starts loading here, and tapping the row tries again if the list is
                // still empty.
                this.shipManager.fetchShipList(this);
                NullSafeOps.safeSetVisibility(this.shipSelectRow, View.VISIBLE);
                this.shipSelectRow.setOnClickListener(v -> {
                    if (NullSafeOps.safeListSize(shipManager.getShipList()) == 0) {
                        shipManager.fetchShipList(this);
                    }
                    // The dialog opens right away with whatever list shipManager holds at that
                    // moment. A selection stores the ship and closes the dialog.
                    final ShipSelectDialog dialog = new ShipSelectDialog();
                    dialog.setListener(new ShipSelectDialog.ShipSelectListener() {
                        @Override
                        public void onShipSelected(ShipListResponse.ShipInfo shipInfo) {
                            setSelectedShip(shipInfo.shipName, shipInfo.shipId, "select");
                            dialog.dismissAllowingStateLoss();
                        }
                    });
                    dialog.setShipList(WorkOrderActivity.this.shipManager.getShipList());
                    dialog.show(WorkOrderActivity.this.getSupportFragmentManager(), "ShipSelectDialog");
                });
                // Shown only for code "104". Other codes hide this row.
                NullSafeOps.safeSetVisibility(this.shipPickerRow, View.VISIBLE);
            } else {
                NullSafeOps.safeSetVisibility(this.shipNoticeRow, View.VISIBLE);
                NullSafeOps.safeSetVisibility(this.shipSelectRow, View.GONE);
                NullSafeOps.safeSetVisibility(this.shipPickerRow, View.GONE);
            }
        } else {
            NullSafeOps.safeSetVisibility(this.appealSection, View.GONE);
            NullSafeOps.safeSetVisibility(this.shipSection, View.GONE);
        }
    }

    private int getInputDelta() {
        // End of the text inserted by the last edit. For example, start 298 with 5 inserted
        // characters gives 303.
        return this.inputStart + this.inputCount;
    }

    private void bindClickListeners() {
        if (EfixPatchProxy.dispatchNoArgs(this, 992).intercepted) {
            return;
        }
        this.backButton.setOnClickListener(view -> onBackClick(view));
        this.submitButton.setOnClickListener(view -> onSubmitClick(view));
    }

    @Override
    public String getPageSn() {
        return "115857";
    }

    /**
     * Blocks repeat sends. Only a failed result resets it; on success it stays set until the page
     * closes.
     */
    private boolean submitting;
    private String selectedShipName;
    private int selectedShipId;

    private void submitTicket() {
        if (EfixPatchProxy.dispatchNoArgs(this, 996).intercepted) {
            return;
        }
        if (this.submitting) {
            return;
        }
        String inputText;
        // Template mode sends templateBody as shown, including the filled time range. Free text is
        // trimmed first.
        if (usingTemplate) {
            inputText = templateBody.getText().toString();
        } else {
            inputText = NullSafeOps.safeStringTrim(contentInput.getText().toString());
        }

        // Empty free text is handled by page: pageType 4 may continue empty unless the form needs
        // words, code "104" uses appealTypeName as the text, and any other page stops with a
        // toast, which has its own wording for pageType 3.
        if (!usingTemplate && TextUtils.isEmpty(inputText)) {
            if (TextUtils.equals(this.pageType, String.valueOf(4))) {
                if (this.appealTemplate != null && this.appealTemplate.needWords) {
                    ToastUtil.showInActivity(this, "请填写信息");
                    return;
                }
            } else if (TextUtils.equals(this.appealTypeCode, "104")) {
                inputText = this.appealTypeName;
            } else {
                String hint = "请填写信息";
                if (NumberUtils2.parseInt(this.pageType) == 3) {
                    hint = "请填写留言内容";
                }
                ToastUtil.showInActivity(this, hint);
                return;
            }
        }

        // Checks run in order: waybill, then ship, then attachments when the appeal form asks for
        // them. The first check that fails stops the submit with a toast.
        if (TextUtils.equals(this.appealTypeCode, "104") && TextUtils.isEmpty(this.newWaybillInput.getText().toString())) {
            ToastUtil.showInActivity(this, "请填写更换后物流单号");
            return;
        } else if (TextUtils.equals(this.appealTypeCode, "104") && TextUtils.isEmpty(this.selectedShipName)) {
            ToastUtil.showInActivity(this, "请选择更换后物流公司");
            return;
        } else if (this.appealTemplate != null && this.appealTemplate.needAttachments && NullSafeOps.safeListSize(this.photoList) == 0) {
            ToastUtil.showInActivity(this, "请上传图片");
            return;
        } else {
            // From here the button turns dark, and submitting stays set until a result arrives.
            this.submitting = true;
            this.submitButton.setBackgroundResource(R.drawable.black_bg_radius_4);
            // Photo texts are sent in list order. The waybill, ship name and ship id are sent only
            // for code "104"; otherwise empty strings and 0 are sent.
            this.ticketSubmitter.submitWithDetails(
                null,
                UnboxGuard.unboxInteger(Integer.valueOf(NumberUtils2.parseInt(this.pageType))),
                ConsumerUtil.CollectionOptional.wrap(this.photoList)
                    .map2(FeedbackAttachment::getText)
                    .toList(),
                null,
                null,
                inputText,
                this.ticketNo,
                new ResultCallback() {
                    public void onSubmitResult(TicketSubmitModel.SubmitResult submitResult) {
                        // A null result, or any status other than 1 or 2, restores the red button
                        // and clears submitting so the user can try again.
                        if (submitResult == null) {
                            ToastUtil.showInActivity(WorkOrderActivity.this, "提交失败");
                            submitButton.setBackgroundResource(R.drawable.red_bg_radius_4);
                            submitting = false;
                        } else if (submitResult.status == 1) {
                            ToastUtil.showInActivity(WorkOrderActivity.this, "提交成功");
                            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "WorkOrderActivity#submit", () -> closeAfterSuccess(), 2000L);
                        } else if (submitResult.status == 2) {
                            ToastUtil.showInActivity(WorkOrderActivity.this, submitResult.message);
                            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "WorkOrderActivity#submit2", () -> closeAfterMessage(), 2000L);
                        } else {
                            ToastUtil.showInActivity(WorkOrderActivity.this, TextUtils.isEmpty(submitResult.message) ? "提交失败" : submitResult.message);
                            submitButton.setBackgroundResource(R.drawable.red_bg_radius_4);
                            submitting = false;
                        }
                    }

                    private void closeAfterMessage() {
                        if (!isFinishing()) {
                            finish();
                        }
                    }

                    private void closeAfterSuccess() {
                        if (!isFinishing()) {
                            finish();
                        }
                    }

                    @Override
                    public void onCallback(Object data) {
                        onSubmitResult((TicketSubmitModel.SubmitResult) data);
                    }
                },
                this.returnAppealTypeCode,
                this.appealTypeName,
                TextUtils.equals(this.appealTypeCode, "104") ? this.newWaybillInput.getText().toString() : "",
                TextUtils.equals(this.appealTypeCode, "104") ? this.selectedShipName : "",
                TextUtils.equals(this.appealTypeCode, "104") ? this.selectedShipId : 0
            );
        }
    }

    private void pickImage() {
        if (EfixPatchProxy.dispatchNoArgs(this, 1002).intercepted) {
            return;
        }
        // Stops once 6 attachments are listed.
        if (NullSafeOps.safeListSize(this.photoList) >= 6) {
            ToastUtil.showForActivity(this, "最多上传六张照片");
            Logger.i(TAG, "photoList.size() == " + NullSafeOps.safeListSize(this.photoList));
            return;
        }
        // Storage permission is checked first, then camera. A granted request calls pickImage
        // again to move on to the next check, and a denial only logs. With both permissions
        // granted, the camera opens.
        if (!PermissionUtils.hasStationPermissions(true)) {
            PermissionUtils.requestStorage(new PermissionManager.CallBack() {
                @Override
                public void onFailedCallBack() {
                    PLog.i(TAG, "request permission fail");
                }

                @Override
                public void onSuccessCallBack() {
                    PLog.i(TAG, "request permission success");
                    pickImage();
                }
            }, true, true);
        } else if (!PermissionUtils.hasCameraPermission()) {
            PermissionUtils.requestStationPermissions(new PermissionManager.CallBack() {
                @Override
                public void onFailedCallBack() {
                    PLog.i(TAG, "request permission fail");
                }

                @Override
                public void onSuccessCallBack() {
                    PLog.i(TAG, "request permission success");
                    pickImage();
                }
            }, true, "android.permission.CAMERA");
        } else {
            openCamera();
        }
    }
}
