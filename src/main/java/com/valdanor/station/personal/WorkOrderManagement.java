/*
 * Runs the ticket reply screen: it loads reply templates for the ticket, lets the user pick one,
 * fills the template's bracketed fields through a list of typed input rows, attaches photos and
 * evidence images or videos, and submits the reply. The template text lives in content, and
 * fillContent holds each field's placeholder. Every row edit goes through onResult, which rewrites
 * one bracketed field and re-highlights the placeholders, and submit reads the fields back out
 * with collectFillValues. Attachments move from a camera or picker path field, through
 * onActivityResult, into photoList or evidenceList, and count as uploaded once their text is set.
 * Almost every method first consults a proxy and returns at once, or returns the proxy's result,
 * when the proxy reports isPatched.
 */
package com.valdanor.station.personal;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.base.widget.style.LoadingStyle;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.device.StorageFileUtils;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.entity.VideoTagResponse;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.AppSetup;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.DateTimeUtil;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.station.network.RequestUtil;

import com.valdanor.station.personal.entity.ComplaintNumberResponse;
import com.valdanor.station.personal.feedback.PhotoPickerAdapter;
import com.valdanor.station.personal.feedback.bean.FeedbackAttachment;
import com.valdanor.station.personal.workOrder.TicketSubmitModel;
import com.valdanor.station.personal.workOrder.dialog.DrawerOptionDialog;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.uikit.util.PhotoUtils;
import com.valdanor.station.uikit.util.UriUtil;
import com.valdanor.station.uikit.widgets.TimeRangeDialog;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Listens for template choices through onPacketSelected. It is also the ResultCallback that each
 * fill row reports its value to, through onResult, and both paths rewrite the shared content text.
 */
public class WorkOrderManagement extends BaseStationActivity implements PacketManagementDialog.PacketSelectListener,
        ResultCallback {
    /**
     * Ticket being replied to; it is sent as ticket_no to the template, call-remind and submit
     * requests.
     */
    String ticketNo;
    /**
     * Read from the intent. submit parses it with Integer.valueOf, so it must hold a decimal
     * integer by then.
     */
    String pageType;
    /**
     * A value of 1 selects the complaint wording in updateTipText; any other value selects the
     * general wording.
     */
    int ticketType;
    /**
     * Fill rows of the chosen template. Item i matches the ith bracketed field in content, which
     * collectFillValues relies on when it reads amount rows.
     */
    List<PersonalInfoEntity.FillItem> fillList;
    private RecyclerView photoRecycler;
    /**
     * Shown after the remind dialog closes, or when otherReply is "1". While it is visible,
     * requestCallRemindInfo sends nothing.
     */
    private View callRemindLayout;
    /**
     * Proof rules of the chosen template. When necessary is set, submit refuses an empty evidence
     * list.
     */
    private PersonalInfoEntity.TemplateItem.ProveInfo proveInfo;
    private View evidenceLayout;
    private TextView proveTipsText;
    /**
     * Path of the last picked file. onActivityResult sets it, and it is cleared once an attachment
     * has been built from it.
     */
    private String pickedPath;
    /**
     * Camera output path for a reply photo, stored by the takePhoto callback before the activity
     * result arrives.
     */
    private String photoPath;
    /**
     * Camera output path for evidence, stored by the takeMedia callback and cleared after it is
     * used.
     */
    private String evidencePath;
    /**
     * Id of the chosen template as text. It stays null until onPacketSelected runs, and it is
     * passed to the submit model.
     */
    private String templateId;
    private View backView;
    private TextView titleText;
    private TextView commitButton;
    private RecyclerView evidenceRecycler;
    private PacketManagementDialog packetDialog;
    private DrawerOptionDialog drawerDialog;
    private PhotoPickerAdapter evidenceAdapter;
    private PhotoPickerAdapter photoAdapter;
    private TextView templateNameText;
    private ImageView templateArrow;
    private View fillTipView;
    private View contentLayout;
    private RecyclerView fillRecycler;
    private FillAdapter fillAdapter;
    private TextView contentText;
    /**
     * Placeholder text of each bracketed field, in order, rebuilt on each template choice. A field
     * whose text still equals its entry here counts as not filled in.
     */
    private List<String> fillContent;
    private TextView templateTitleText;
    private View templateHintView;
    private TextView tipText;
    private TextView tipsText;
    private View fillLayout;
    private View contentTitleView;
    /**
     * Intent extra; "1" shows the call-remind layout when a template is chosen. It starts as "0",
     * but handleIntent overwrites it, possibly with null.
     */
    String otherReply;
    private WorkOrderPresenter presenter;
    /**
     * Reply photos in display order. Each item's text is its uploaded reference, which submit
     * sends.
     */
    private List<FeedbackAttachment> photoList;
    /**
     * Evidence images and videos; submit sends each item's text. A video enters this list before
     * its upload finishes.
     */
    private List<FeedbackAttachment> evidenceList;
    private TicketSubmitModel submitModel;
    /**
     * Type label of the chosen template, passed to the template dialog so it can mark the current
     * choice.
     */
    private String selectedTemplate;
    StandardNormalDialog remindDialog;
    /**
     * Number dialled from the remind dialog. It is replaced on every call-remind response that
     * carries a result, silent or not.
     */
    private String virtualNumber;
    /**
     * Records which grid opened the last pick: true for reply photos, false for evidence.
     * onActivityResult uses it to route the result.
     */
    private boolean isPhotoPick;
    /**
     * Row positions whose phone input currently passes validation. submit requires its size to
     * equal mobileFieldCount.
     */
    private Set<Integer> validMobilePositions;
    /**
     * Number of phone rows. FillViewHolder.bind counts it up, and each template choice resets it
     * to zero.
     */
    private int mobileFieldCount;
    /**
     * Set while a submit is in flight. Only a failed or null result clears it, so a successful
     * reply cannot be sent again before the page closes.
     */
    private boolean submitting;
    /**
     * Extra event-tracking parameters; handleIntent puts the ticket status here under scene.
     */
    Map<String, String> trackParams;
    /**
     * Template text with each field written as a 【name】 pair. onResult rewrites it and
     * collectFillValues parses it.
     */
    String content;

    /**
     * Sets the starting state. The fields keep their Java defaults when the proxy check returns
     * early.
     */
    public WorkOrderManagement() {
        if (EfixPatchProxy.proxyNoArg(this, 886).isPatched) {
            return;
        }
        otherReply = "0";
        presenter = new WorkOrderPresenter();
        photoList = new ArrayList<>();
        evidenceList = new ArrayList<>();
        submitModel = new TicketSubmitModel();
        selectedTemplate = null;
        remindDialog = new StandardNormalDialog();
        virtualNumber = "";
        isPhotoPick = false;
        validMobilePositions = new HashSet<>();
        mobileFieldCount = 0;
        submitting = false;
        trackParams = new HashMap<>();
        content = "";
    }

    /**
     * Posts the ticket number to the quick-reply endpoint and prepares, but does not show, the
     * template chooser; onTemplateClick shows it later. A null entity or result ends the callback
     * silently.
     */
    private void requestQuickReplyTemplates() {
        if (EfixPatchProxy.proxyNoArg(this, 892).isPatched) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        SafeCalls.put(map, "ticket_no", ticketNo);
        RequestUtil.postWithParams("/api/orion/ticket/quickReplyTemp", null, map, new JsonCallback<PersonalInfoEntity>() {
            @Override
            public void onSuccess(int code, PersonalInfoEntity entity) {
                super.onSuccess(code, entity);
                if (entity == null) {
                    return;
                }
                PersonalInfoEntity.PersonalMenu menu = entity.getResult();
                if (menu == null) {
                    return;
                }
                // Menu type 2 carries grouped templates, shown in a two-level drawer. An empty
                // group list builds no chooser, so tapping the template row then does nothing.
                if (menu.getMenuType() == 2) {
                    List<PersonalInfoEntity.TemplateGroup> groups = menu.getCompoundTemplateList();
                    if (groups == null || SafeCalls.size(groups) == 0) {
                        return;
                    }
                    WorkOrderManagement.this.drawerDialog = new DrawerOptionDialog();
                    WorkOrderManagement.this.drawerDialog.setFirstLayerItems(groups);
                    WorkOrderManagement.this.drawerDialog.setSelectionCallback(WorkOrderManagement.this);
                    WorkOrderManagement.this.drawerDialog.setDialogTitle(menu.getTitle());
                } else {
                    List<PersonalInfoEntity.TemplateItem> templates = menu.getTemplateList();
                    if (templates != null && SafeCalls.size(templates) != 0) {
                        // A single template needs no chooser: it is shown as chosen, the arrow is
                        // hidden, and onPacketSelected runs at once.
                        if (SafeCalls.size(templates) == 1) {
                            PersonalInfoEntity.TemplateItem templateItem = SafeCalls.get(templates, 0);
                            if (templateItem != null) {
                                SafeCalls.setText(WorkOrderManagement.this.templateTitleText, menu.getTitle() + "：");
                                WorkOrderManagement.this.templateNameText.setVisibility(View.VISIBLE);
                                SafeCalls.setText(WorkOrderManagement.this.templateNameText, templateItem.getType());
                                SafeCalls.setVisibility(WorkOrderManagement.this.templateHintView, View.GONE);
                                // 4 is View.INVISIBLE, which keeps the arrow's space in the
                                // layout, unlike GONE.
                                SafeCalls.setImageViewVisibility(WorkOrderManagement.this.templateArrow, 4);
                                WorkOrderManagement.this.onPacketSelected(templateItem);
                            }
                        } else {
                            // Several templates go into a PacketManagementDialog, with the current
                            // selection passed so the dialog can mark it.
                            WorkOrderManagement.this.packetDialog = new PacketManagementDialog();
                            WorkOrderManagement.this.packetDialog.setPacketsAndSelected(templates,
                                    WorkOrderManagement.this.selectedTemplate);
                            WorkOrderManagement.this.packetDialog.setSelectListener(WorkOrderManagement.this);
                            WorkOrderManagement.this.packetDialog.setTitleText(menu.getTitle());
                        }
                    }
                }
            }

            @Override
            public void onFailure(int code, String message) {
                super.onFailure(code, message);
                // A request failure shows the server message as a toast, and the page stays
                // without a template.
                ToastUtil.showForActivity(WorkOrderManagement.this, message);
            }
        });
    }

    /**
     * True only when the fragment exists and its dialog is on screen. A null fragment, or one
     * whose dialog is not yet created, gives false.
     */
    private boolean isDialogShowing(DialogFragment fragment) {
        PatchResult patchResult = EfixPatchProxy.proxyOneArg(fragment, this, 915);
        if (patchResult.isPatched) {
            return (Boolean) patchResult.result;
        }
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
    }

    /**
     * Fetches the complaint phone info for the ticket. With silent set, only virtualNumber is
     * refreshed. Otherwise a needPopup result also opens the remind dialog, whose confirm button
     * dials the virtual number.
     */
    private void requestCallRemindInfo(boolean silent) {
        if (EfixPatchProxy.proxyOneArg(silent ? (byte) 1 : (byte) 0, this, 917).isPatched) {
            return;
        }
        // 0 is View.VISIBLE. Once the remind layout shows, onResume no longer requests the info or
        // pops the dialog.
        if (callRemindLayout.getVisibility() == 0) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        SafeCalls.put(map, "ticket_no", ticketNo);
        RequestUtil.postWithParams("/api/orion/ticket/callRemindInfo", null, map,
                new JsonCallback<ComplaintNumberResponse>() {
            @Override
            public void onFailure(int code, String message) {
                super.onFailure(code, message);
            }

            @Override
            public void onSuccess(int code, ComplaintNumberResponse response) {
                super.onSuccess(code, response);
                if (response == null) {
                    return;
                }
                ComplaintNumberResponse.ComplaintNumberResult result = response.result;
                if (result != null) {
                    WorkOrderManagement.this.virtualNumber = result.virtualNumber;
                    // a silent refresh only updates the virtual number
                    if (silent) {
                        return;
                    }
                    // The dialog text embeds result.complaintMobile. When needPopup is false,
                    // nothing more is shown.
                    if (result.needPopup) {
                        WorkOrderManagement.this.remindDialog.setContent("电联提醒",
                                "建议您先使用手机号 " + result.complaintMobile
                                + " 与用户进行电话沟通，沟通记录可做为举证内容的一部分，避免扣罚",
                                "立即电话沟通", null);
                        WorkOrderManagement.this.remindDialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                            @Override
                            public void onClose() {
                                // Closing the dialog reveals the remind layout, which also stops
                                // later onResume calls from requesting again.
                                SafeCalls.setVisibility(WorkOrderManagement.this.callRemindLayout, View.VISIBLE);
                            }

                            @Override
                            public boolean onConfirm() {
                                // With no number yet, a silent refresh is sent and false is
                                // returned. A later confirm tap can then dial the refreshed
                                // number.
                                if (TextUtils.isEmpty(WorkOrderManagement.this.virtualNumber)) {
                                    ToastUtil.showTextCentered("网络错误，请稍后重试");
                                    WorkOrderManagement.this.requestCallRemindInfo(true);
                                    return false;
                                }
                                // Dials the current field, which a silent refresh may have
                                // updated.
                                MobileValidator.dial(WorkOrderManagement.this, WorkOrderManagement.this.virtualNumber);
                                return true;
                            }
                        });
                        WorkOrderManagement.this.remindDialog.show(WorkOrderManagement.this.getSupportFragmentManager(), "");
                    }
                }
            }
        });
    }

    /**
     * Resets the evidence tip to the default wording for the ticket type. onPacketSelected
     * replaces it when the template has proof tips.
     */
    private void updateTipText() {
        if (EfixPatchProxy.proxyNoArg(this, 926).isPatched) {
            return;
        }
        if (ticketType == 1) {
            SafeCalls.setText(tipText, "若已解决用户投诉，请务必提供相关证据，便于平台处理");
        } else {
            SafeCalls.setText(tipText, "请务必提供相关证据，便于平台处理");
        }
    }

    /**
     * Validates the reply in order and stops at the first failure with a toast. The checks are:
     * non-empty text, every field filled, each phone row valid, and required evidence present. It
     * then marks the page as submitting, changes the button background and hands templateId,
     * pageType, attachment texts, field values and the reply to the submit model.
     */
    private void submit() {
        if (EfixPatchProxy.proxyNoArg(this, 927).isPatched) {
            return;
        }
        // Blocks repeat taps while a request is in flight or after a successful one.
        if (submitting) {
            return;
        }
        // Because the text is trimmed first, whitespace-only text counts as empty.
        String trimmed = SafeCalls.trim(contentText.getText().toString());
        if (TextUtils.isEmpty(trimmed)) {
            ToastUtil.showInActivity(this, "请填写信息");
            return;
        }
        // Field values parsed from content. The list is empty when the fill rows and the bracket
        // count differ, which usually sends the check to the fallback branch.
        List<String> fillValues = collectFillValues();
        PLog.i("FeedbackFragment", "mFillContent: " + fillContent);
        // The per-field comparison runs only when the A/B switch is on and each value has a
        // placeholder to compare with. Amount fields compare their raw input, or "0" when empty,
        // so they pass unless the placeholder happens to equal that input.
        if (AbTest.isTrue("ab_fix_work_order_submit_23900", true)
                && SafeCalls.size(fillValues) == SafeCalls.size(fillContent)) {
            // an unchanged placeholder means the field was not filled in
            for (int i = 0; i < SafeCalls.size(fillValues); i++) {
                if (TextUtils.equals(SafeCalls.get(fillValues, i), SafeCalls.get(fillContent, i))) {
                    ToastUtil.showInActivity(this, "请补充" + SafeCalls.get(fillContent, i));
                    return;
                }
            }
        } else {
            // Fallback check: the reply is rejected if any placeholder text appears anywhere in
            // it. For example, if a placeholder is date and the reply still contains 【date】, the
            // toast names date.
            Iterator iterator = SafeCalls.iterator(fillContent);
            while (iterator.hasNext()) {
                String placeholder = (String) iterator.next();
                if (trimmed.contains(placeholder)) {
                    ToastUtil.showInActivity(this, "请补充" + placeholder);
                    return;
                }
            }
        }
        // Compares counts, not positions. With two phone rows and only one valid entry, the set
        // has size 1, so 1 != 2 and submit stops.
        if (validMobilePositions.size() != mobileFieldCount) {
            ToastUtil.showForActivity(this, "手机号格式错误");
            return;
        }
        PersonalInfoEntity.TemplateItem.ProveInfo proveInfo = this.proveInfo;
        // Evidence is required only when the template's proof info says necessary. A template
        // without proof info does not ask for it.
        if (proveInfo != null && proveInfo.necessary && SafeCalls.size(evidenceList) == 0) {
            ToastUtil.showForActivity(this, "请先上传证明材料");
            return;
        }
        // The brackets are for display only. For example, 【12:00-13:00】 becomes 12:00-13:00 in the
        // text that is sent.
        String reply = trimmed.replace("【", "").replace("】", "");
        // Set before the asynchronous call, so taps during the request are ignored. onSubmitResult
        // clears it on failure.
        submitting = true;
        commitButton.setBackgroundResource(R.drawable.bg_reply_submit);
        // collectFillValues runs again here, so amount rows are read at the moment of sending.
        // Integer.valueOf throws on a null or non-numeric pageType.
        submitModel.submit(templateId, UnboxGuard.intValue(Integer.valueOf(pageType)),
                ConsumerUtil.CollectionOptional.wrap(evidenceList).map2(FeedbackAttachment::getText).toList(),
                ConsumerUtil.CollectionOptional.wrap(photoList).map2(FeedbackAttachment::getText).toList(),
                collectFillValues(), reply, ticketNo,
                result -> onSubmitResult(result));
    }

    /**
     * Splits content into the text between each 【 and the next 】, in order; "Paid 【amount】 by
     * 【time】" gives [amount, time]. If the count matches fillList, amount rows (type 6) are
     * replaced by their raw input, or "0" when empty. A count mismatch returns an empty list.
     */
    private List<String> collectFillValues() {
        PatchResult patchResult = EfixPatchProxy.proxyNoArg(this, 933);
        if (patchResult.isPatched) {
            return (List) patchResult.result;
        }
        List<String> list = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < SafeCalls.length(content); i++) {
            if (TextUtils.equals(Character.toString(content.charAt(i)), "【")) {
                start = i;
            } else if (TextUtils.equals(Character.toString(content.charAt(i)), "】")) {
                list.add(SafeCalls.substring(content, start + 1, i));
            }
        }
        List<PersonalInfoEntity.FillItem> fillList = this.fillList;
        // The row-to-field mapping assumes that the ith fill item produced the ith bracket pair,
        // as built in onPacketSelected.
        if (fillList != null && SafeCalls.size(fillList) == SafeCalls.size(list)) {
            for (int i = 0; i < SafeCalls.size(this.fillList); i++) {
                // amount fields are read directly from their input box
                if (SafeCalls.get(this.fillList, i).getType() == 6) {
                    try {
                        // getChildAt takes an index among the RecyclerView's attached child views.
                        // Any exception while reading the row's input records "0" for that field
                        // instead.
                        View childAt = fillRecycler.getChildAt(i);
                        String text = ((FillViewHolder) fillRecycler.getChildViewHolder(childAt)).inputEdit.getText().toString();
                        if (TextUtils.isEmpty(text)) {
                            list.set(i, String.valueOf(0));
                        } else {
                            list.set(i, text);
                        }
                    } catch (Exception e) {
                        list.set(i, String.valueOf(0));
                        PLog.i("FeedbackFragment", Log.getStackTraceString(e));
                    }
                }
            }
            PLog.i("FeedbackFragment", "submitFillList: " + list);
            return list;
        }
        return new ArrayList<>();
    }

    /**
     * Shows the post-submit dialog built from the server's popup info. Both buttons end in
     * finishWithToast, so the page closes after the message either way.
     */
    private void showSubmitDialog(InsurancePopupEntity.InsurancePopupWrapper.InsurancePopupInfo info, String message) {
        if (EfixPatchProxy.proxyTwoArgs(info, message, this, 939).isPatched) {
            return;
        }
        SubmitDialog submitDialog = new SubmitDialog();
        submitDialog.setDialogInfo(info);
        submitDialog.setListener(new SubmitDialog.SubmitListener() {
            @Override
            public void onCancel() {
                submitDialog.dismiss();
                WorkOrderManagement.this.finishWithToast(message);
                PLog.i("FeedbackFragment", "SubmitDialog cancelCallback");
            }

            @Override
            public void onConfirm() {
                WorkOrderManagement.this.finishWithToast(message);
                PLog.i("FeedbackFragment", "SubmitDialog jumpCallback");
            }
        });
        submitDialog.show(getSupportFragmentManager(), "WorkOrderManagement");
        // Not cancelable, so back presses and outside taps do not dismiss it. The page ends only
        // through one of its two buttons.
        submitDialog.setCancelable(false);
    }

    /**
     * Shows the message, then finishes on the UI thread 2000 ms later so the toast can be seen.
     * finishPage skips finish when the page is already finishing.
     */
    private void finishWithToast(String message) {
        if (EfixPatchProxy.proxyOneArg(message, this, 942).isPatched) {
            return;
        }
        ToastUtil.showInActivity(this, message);
        ThreadPool.getInstance()
                .uiTaskDelay(ThreadBiz.Tool, "WorkOrderManagement#pageFinish", () -> finishPage(), 2000L);
    }

    /**
     * Checks the list limit, then storage permission, then camera permission, and opens the camera
     * or picker only when all three pass. A granted request calls pickImage again, so the checks
     * repeat from the start.
     */
    private void pickImage(boolean isPhoto) {
        if (EfixPatchProxy.proxyOneArg(isPhoto ? (byte) 1 : (byte) 0, this, 946).isPatched) {
            return;
        }
        if (!isPhoto) {
            // isPhoto chooses which list is counted; a list already holding 6 or more items blocks
            // the pick.
            if (SafeCalls.size(evidenceList) >= 6) {
                ToastUtil.showForActivity(this, "最多上传五张照片");
                Logger.i("FeedbackFragment", "evidenceList.size() == " + SafeCalls.size(evidenceList));
                return;
            }
        } else if (SafeCalls.size(photoList) >= 6) {
            ToastUtil.showForActivity(this, "最多上传五张照片");
            Logger.i("FeedbackFragment", "photoList.size() == " + SafeCalls.size(photoList));
            return;
        }
        if (!PermissionUtils.hasStationPermissions(true)) {
            PermissionUtils.requestStorage(new PermissionManager.CallBack() {
                @Override
                public void onFailedCallBack() {
                    PLog.i("FeedbackFragment", "request permission fail");
                }

                @Override
                public void onSuccessCallBack() {
                    PLog.i("FeedbackFragment", "request permission success");
                    WorkOrderManagement.this.pickImage(isPhoto);
                }
            }, true, true);
            return;
        }
        if (!PermissionUtils.hasCameraPermission()) {
            PermissionUtils.requestStationPermissions(new PermissionManager.CallBack() {
                @Override
                public void onFailedCallBack() {
                    PLog.i("FeedbackFragment", "request permission fail");
                }

                @Override
                public void onSuccessCallBack() {
                    PLog.i("FeedbackFragment", "request permission success");
                    WorkOrderManagement.this.pickImage(isPhoto);
                }
            }, true, "android.permission.CAMERA");
            return;
        }
        openPicker(isPhoto);
    }

    /**
     * Returns the frame at time zero as a thumbnail, or null if the source cannot be set or read.
     * The retriever is released in every case, and an error during release is ignored.
     */
    private Bitmap getVideoThumbnail(String path) {
        PatchResult patchResult = EfixPatchProxy.proxyOneArg(path, this, 952);
        if (patchResult.isPatched) {
            return (Bitmap) patchResult.result;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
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

    /**
     * Turns the camera photo path into a reply photo. The photoAdapter check keeps it inert before
     * initViews, and clearing photoPath stops the same file from being added twice.
     */
    private void addPhotoFromCamera() {
        if (EfixPatchProxy.proxyNoArg(this, 955).isPatched) {
            return;
        }
        if (photoAdapter != null) {
            addPhoto(new FeedbackAttachment(photoPath));
            photoPath = null;
        }
    }

    private void addPhotoFromPicked() {
        if (EfixPatchProxy.proxyNoArg(this, 957).isPatched) {
            return;
        }
        if (photoAdapter != null) {
            addPhoto(new FeedbackAttachment(pickedPath));
            pickedPath = null;
        }
    }

    /**
     * Adds the video to evidenceList first, shows a loading mask, then asks the server for a video
     * tag. With a tag, the presenter uploads the file and the result is handled on the UI thread.
     * Each failure path shown here removes the video and hides the mask through removeEvidence.
     */
    private void uploadVideo(FeedbackAttachment attachment) {
        if (EfixPatchProxy.proxyOneArg(attachment, this, 959).isPatched) {
            return;
        }
        // Entering the list now makes a pending video count toward the evidence limit. The adapter
        // is refreshed only in updateEvidence or removeEvidence.
        evidenceList.add(attachment);
        showMessageWithFlag("", true, LoadingStyle.MESSAGE.label);
        RequestUtil.postWithParams("/api/orion/ticket/file/upload/info", null, new HashMap<>(),
                new JsonCallback<VideoTagResponse>() {
            // The upload callback's thread is not fixed, so handling is posted to the UI thread
            // before any views are touched.
            private void postUploadResult(FeedbackAttachment uploaded) {
                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "WorkOrderManagement#dealVideoInfo",
                        () -> handleUploadResult(uploaded));
            }

            // A non-empty text is the upload reference and means success. Empty text removes the
            // video and shows a toast.
            private void handleUploadResult(FeedbackAttachment uploaded) {
                if (!TextUtils.isEmpty(uploaded.getText())) {
                    Logger.i("FeedbackFragment", "视频上传成功");
                    WorkOrderManagement.this.updateEvidence(uploaded);
                } else {
                    Logger.i("FeedbackFragment", "视频上传失败");
                    ToastUtil.showInActivity(WorkOrderManagement.this, "上传失败");
                    WorkOrderManagement.this.removeEvidence(uploaded);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                // On a request failure the attachment is removed from evidenceList, which also
                // hides the mask.
                WorkOrderManagement.this.removeEvidence(attachment);
                super.onFailure(code, message);
            }

            @Override
            public void onSuccess(int code, VideoTagResponse response) {
                super.onSuccess(code, response);
                // A null response is treated as a network error: a toast is shown and the video is
                // dropped.
                if (response == null) {
                    ToastUtil.showStringRes(WorkOrderManagement.this, R.string.station_net_error_toast);
                    WorkOrderManagement.this.removeEvidence(attachment);
                    return;
                }
                // All three are needed: a success flag, a result object and a non-empty tag.
                // Otherwise the server's error message is shown and logged.
                if (response.success && response.result != null && !TextUtils.isEmpty(response.result.videoTag)) {
                    PLog.i("FeedbackFragment", "start upload, videoTag: " + response.result.videoTag);
                    WorkOrderManagement.this.presenter.uploadImage(response.result.videoTag, attachment,
                            uploaded -> postUploadResult(uploaded));
                } else {
                    WorkOrderManagement.this.removeEvidence(attachment);
                    ToastUtil.showInActivity(WorkOrderManagement.this, response.errorMsg);
                    PLog.e("FeedbackFragment", "errorCode: " + response.errorCode + ", errorMsg: " + response.errorMsg);
                }
            }
        });
    }

    /**
     * Adds and displays the photo at once, then lets the presenter process it. onPhotoProcessed
     * keeps or removes the photo depending on whether a text came back.
     */
    private void addPhoto(FeedbackAttachment attachment) {
        if (EfixPatchProxy.proxyOneArg(attachment, this, 961).isPatched) {
            return;
        }
        photoList.add(attachment);
        photoAdapter.setPhotos(photoList);
        presenter.processImage(attachment, processed -> onPhotoProcessed(processed), 11);
    }

    /**
     * Builds evidence from pickedPath. A video with a path gets a thumbnail and goes through the
     * server upload. Anything else, including a video with an empty path, goes through addEvidence
     * as an image.
     */
    private void addPickedEvidence(boolean isVideo) {
        if (EfixPatchProxy.proxyOneArg(isVideo ? (byte) 1 : (byte) 0, this, 963).isPatched) {
            return;
        }
        if (evidenceAdapter != null) {
            FeedbackAttachment attachment = new FeedbackAttachment(pickedPath);
            if (isVideo && !TextUtils.isEmpty(pickedPath)) {
                attachment.setVideo(true);
                attachment.setImage(getVideoThumbnail(pickedPath));
                uploadVideo(attachment);
            } else {
                addEvidence(attachment);
            }
            pickedPath = null;
        }
    }

    /**
     * Same as addPickedEvidence, but it reads the camera path evidencePath, which is cleared
     * afterwards.
     */
    private void addCapturedEvidence(boolean isVideo) {
        if (EfixPatchProxy.proxyOneArg(isVideo ? (byte) 1 : (byte) 0, this, 965).isPatched) {
            return;
        }
        if (evidenceAdapter != null) {
            FeedbackAttachment attachment = new FeedbackAttachment(evidencePath);
            if (isVideo && !TextUtils.isEmpty(evidencePath)) {
                attachment.setVideo(true);
                attachment.setImage(getVideoThumbnail(evidencePath));
                uploadVideo(attachment);
            } else {
                addEvidence(attachment);
            }
            evidencePath = null;
        }
    }

    /**
     * Adds and shows the evidence image, then processes it; onEvidenceProcessed decides whether it
     * stays.
     */
    private void addEvidence(FeedbackAttachment attachment) {
        if (EfixPatchProxy.proxyOneArg(attachment, this, 967).isPatched) {
            return;
        }
        evidenceList.add(attachment);
        evidenceAdapter.setPhotos(evidenceList);
        presenter.processImage(attachment, processed -> onEvidenceProcessed(processed), 11);
    }

    /**
     * Used below KitKat: the result URI is queried directly for its _data column.
     */
    private void readPickedPathLegacy(Intent intent) {
        if (EfixPatchProxy.proxyOneArg(intent, this, 970).isPatched) {
            return;
        }
        pickedPath = queryDataColumn(intent.getData(), null);
    }

    /**
     * Resolves a file path from the picker URI. Document URIs are mapped by provider authority,
     * and plain content URIs are queried directly. Other URIs leave pickedPath unchanged.
     */
    private void readPickedPath(Intent intent) {
        if (EfixPatchProxy.proxyOneArg(intent, this, 972).isPatched) {
            return;
        }
        Uri data = intent.getData();
        if (DocumentsContract.isDocumentUri(this, data)) {
            String documentId = DocumentsContract.getDocumentId(data);
            if (SafeCalls.equals("com.android.providers.media.documents", data.getAuthority())) {
                // Media document ids have the form type:id. The part after the colon becomes the
                // _id selection on the external images table.
                String selection = "_id=" + SafeCalls.split(documentId, ":")[1];
                pickedPath = queryDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if (SafeCalls.equals("com.android.providers.downloads.documents", data.getAuthority())) {
                try {
                    // A numeric download document id is appended to the public downloads URI. A
                    // non-numeric id makes Long.valueOf throw, and the document URI is then
                    // queried as it is.
                    pickedPath = queryDataColumn(ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            UnboxGuard.longValue(Long.valueOf(documentId))), null);
                } catch (NumberFormatException e) {
                    pickedPath = queryDataColumn(data, null);
                }
            }
        } else if (SafeCalls.equals("content", data.getScheme())) {
            pickedPath = queryDataColumn(data, null);
        }
    }

    /**
     * Returns the _data value of the first row, or null when the cursor is null, empty or lacks
     * that column. Any cursor that is returned gets closed.
     */
    private String queryDataColumn(Uri uri, String selection) {
        PatchResult patchResult = EfixPatchProxy.proxyTwoArgs(uri, selection, this, 974);
        if (patchResult.isPatched) {
            return (String) patchResult.result;
        }
        String path = null;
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

    /**
     * Evidence uses takeMedia, which may give a photo or a video; reply photos use takePhoto. Each
     * callback stores its path for onActivityResult to read.
     */
    private void openPicker(boolean isPhoto) {
        if (EfixPatchProxy.proxyOneArg(isPhoto ? (byte) 1 : (byte) 0, this, 976).isPatched) {
            return;
        }
        if (!isPhoto) {
            PhotoUtils.takeMedia(this, path -> setEvidencePath(path), true);
        } else {
            PhotoUtils.takePhoto(this, path -> setPhotoPath(path));
        }
    }

    /**
     * Removes the attachment only if it is in the list, then refreshes the grid. An unknown
     * attachment is ignored.
     */
    private void removePhoto(FeedbackAttachment attachment) {
        if (EfixPatchProxy.proxyOneArg(attachment, this, 977).isPatched) {
            return;
        }
        if (photoList.contains(attachment)) {
            photoList.remove(attachment);
            photoAdapter.setPhotos(photoList);
        }
    }

    /**
     * Like removePhoto, but hideMask runs even when the item is not found, so it also closes the
     * loading mask from uploadVideo.
     */
    private void removeEvidence(FeedbackAttachment attachment) {
        if (EfixPatchProxy.proxyOneArg(attachment, this, 978).isPatched) {
            return;
        }
        if (evidenceList.contains(attachment)) {
            evidenceList.remove(attachment);
            evidenceAdapter.setPhotos(evidenceList);
        }
        hideMask();
    }

    /**
     * Finds the matching list item by equals and copies the returned text onto it. That way the
     * list element itself carries the reference that submit sends. Only the first match changes.
     */
    private void updatePhoto(FeedbackAttachment attachment) {
        if (EfixPatchProxy.proxyOneArg(attachment, this, 980).isPatched) {
            return;
        }
        Iterator iterator = SafeCalls.iterator(photoList);
        while (iterator.hasNext()) {
            FeedbackAttachment item = (FeedbackAttachment) iterator.next();
            if (item.equals(attachment)) {
                item.setText(attachment.getText());
                photoAdapter.setPhotos(photoList);
                break;
            }
        }
    }

    /**
     * Same as updatePhoto but for evidence, and it then hides the loading mask.
     */
    private void updateEvidence(FeedbackAttachment attachment) {
        if (EfixPatchProxy.proxyOneArg(attachment, this, 982).isPatched) {
            return;
        }
        Iterator iterator = SafeCalls.iterator(evidenceList);
        while (iterator.hasNext()) {
            FeedbackAttachment item = (FeedbackAttachment) iterator.next();
            if (item.equals(attachment)) {
                item.setText(attachment.getText());
                evidenceAdapter.setPhotos(evidenceList);
                break;
            }
        }
        hideMask();
    }

    /**
     * Ignores throttled taps, then submits. The click event is tracked even when submit stops at a
     * validation step.
     */
    private void onCommitClick(View view) {
        if (EfixPatchProxy.proxyOneArg(view, this, 1015).isPatched) {
            return;
        }
        if (ClickThrottle.isThrottled()) {
            return;
        }
        submit();
        EventTracker.track("6896930", getPageParams(), trackParams, true);
    }

    /**
     * Called by the takePhoto callback before the camera result arrives; onActivityResult reads
     * this value.
     */
    private void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    private void setEvidencePath(String evidencePath) {
        this.evidencePath = evidencePath;
    }

    /**
     * Keeps the evidence item when processing returned a text; otherwise it shows a toast and
     * removes the item.
     */
    private void onEvidenceProcessed(FeedbackAttachment attachment) {
        if (EfixPatchProxy.proxyOneArg(attachment, this, 1033).isPatched) {
            return;
        }
        if (!TextUtils.isEmpty(attachment.getText())) {
            Logger.i("FeedbackFragment", "上传成功");
            updateEvidence(attachment);
        } else {
            Logger.i("FeedbackFragment", "上传失败");
            ToastUtil.showInActivity(this, "凭证上传失败");
            removeEvidence(attachment);
        }
    }

    /**
     * Keeps the photo when processing returned a text; otherwise it shows a toast and removes the
     * photo.
     */
    private void onPhotoProcessed(FeedbackAttachment attachment) {
        if (EfixPatchProxy.proxyOneArg(attachment, this, 1041).isPatched) {
            return;
        }
        if (!TextUtils.isEmpty(attachment.getText())) {
            Logger.i("FeedbackFragment", "上传成功");
            updatePhoto(attachment);
        } else {
            Logger.i("FeedbackFragment", "上传失败");
            ToastUtil.showInActivity(this, "上传失败");
            removePhoto(attachment);
        }
    }

    /**
     * The delayed finish may run after the page is already closing; the check avoids calling
     * finish twice.
     */
    private void finishPage() {
        if (EfixPatchProxy.proxyNoArg(this, 1044).isPatched) {
            return;
        }
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Status 1 is success with a fixed message, and status 2 is success with the server's message.
     * Either one shows the popup dialog when appealInfo exists, otherwise finishes after a toast,
     * and leaves submitting set. Any other status, or a null result, shows an error, restores the
     * button and allows another try.
     */
    private void onSubmitResult(TicketSubmitModel.SubmitResult submitResult) {
        if (EfixPatchProxy.proxyOneArg(submitResult, this, 1050).isPatched) {
            return;
        }
        String defaultMessage = "提交失败";
        if (submitResult == null) {
            ToastUtil.showInActivity(this, "提交失败");
            commitButton.setBackgroundResource(R.drawable.bg_btn_loginout);
            submitting = false;
            return;
        }
        InsurancePopupEntity.InsurancePopupWrapper.InsurancePopupInfo popupInfo = submitResult.appealInfo;
        if (submitResult.status == 1) {
            if (popupInfo != null) {
                showSubmitDialog(popupInfo, "提交成功");
            } else {
                finishWithToast("提交成功");
            }
        } else if (submitResult.status == 2) {
            if (popupInfo != null) {
                showSubmitDialog(popupInfo, submitResult.message);
            } else {
                finishWithToast(submitResult.message);
            }
        } else {
            // Falls back to the default text when the server sends no message.
            ToastUtil.showInActivity(this, !TextUtils.isEmpty(submitResult.message) ? submitResult.message : defaultMessage);
            commitButton.setBackgroundResource(R.drawable.bg_btn_loginout);
            submitting = false;
        }
    }

    /**
     * Back closes the page directly, and unsent input is discarded.
     */
    private void onBackClick(View view) {
        if (EfixPatchProxy.proxyOneArg(view, this, 1055).isPatched) {
            return;
        }
        finish();
    }

    private void onPhotoDelete(FeedbackAttachment attachment) {
        if (EfixPatchProxy.proxyOneArg(attachment, this, 1057).isPatched) {
            return;
        }
        removePhoto(attachment);
    }

    private void onEvidenceDelete(FeedbackAttachment attachment) {
        if (EfixPatchProxy.proxyOneArg(attachment, this, 1059).isPatched) {
            return;
        }
        removeEvidence(attachment);
    }

    /**
     * Shows whichever chooser requestQuickReplyTemplates built, preferring the flat list. Nothing
     * opens before the request returns or when a single template was auto-selected.
     */
    private void onTemplateClick(View view) {
        if (EfixPatchProxy.proxyOneArg(view, this, 1060).isPatched) {
            return;
        }
        PacketManagementDialog packetDialog = this.packetDialog;
        if (packetDialog != null) {
            packetDialog.show(getSupportFragmentManager(), null);
        } else {
            DrawerOptionDialog drawerDialog = this.drawerDialog;
            if (drawerDialog != null) {
                drawerDialog.show(getSupportFragmentManager(), null);
            }
        }
    }

    /**
     * Binds the views, wires both attachment grids and the fill list, and tracks the page view.
     * The commit button gets no click listener here; onPacketSelected adds it once a template is
     * chosen.
     */
    @Override
    public void initViews() {
        if (EfixPatchProxy.proxyNoArg(this, 895).isPatched) {
            return;
        }
        backView = findViewById(2131362718);
        titleText = (TextView) findViewById(2131363875);
        tipText = (TextView) findViewById(2131363923);
        proveTipsText = (TextView) findViewById(2131362379);
        SafeCalls.setText(titleText, "工单回复");
        updateTipText();
        commitButton = (TextView) findViewById(2131363860);
        commitButton.setClickable(false);
        evidenceLayout = findViewById(2131363308);
        evidenceRecycler = (RecyclerView) findViewById(2131363029);
        photoRecycler = (RecyclerView) findViewById(2131363028);
        callRemindLayout = findViewById(2131362257);
        tipsText = (TextView) findViewById(2131363411);
        fillLayout = findViewById(2131362375);
        evidenceRecycler.setNestedScrollingEnabled(false);
        photoRecycler.setNestedScrollingEnabled(false);
        View templateView = findViewById(2131363017);
        templateTitleText = (TextView) findViewById(2131363326);
        templateHintView = findViewById(2131362011);
        templateNameText = (TextView) findViewById(2131363043);
        templateArrow = (ImageView) findViewById(2131362427);
        contentTitleView = findViewById(2131363042);
        SafeCalls.setVisibility(templateHintView, View.VISIBLE);
        templateNameText.setVisibility(View.GONE);
        fillTipView = findViewById(2131362107);
        SafeCalls.setVisibility(fillTipView, View.GONE);
        contentLayout = findViewById(2131363044);
        fillRecycler = (RecyclerView) findViewById(2131363035);
        fillRecycler.setNestedScrollingEnabled(false);
        fillAdapter = new FillAdapter();
        fillAdapter.setCallback(this);
        fillRecycler.setAdapter(fillAdapter);
        // A vertical list. Nested scrolling is off for all three lists so they scroll with the
        // page.
        fillRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), 1, false));
        contentText = (TextView) findViewById(2131363048);
        templateView.setOnClickListener(view -> onTemplateClick(view));
        evidenceRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        evidenceAdapter = new PhotoPickerAdapter(new com.valdanor.station.personal.callback.ResultCallback<String>() {
            @Override
            public void onCallback(String data) {
                EventTracker.track("6896931", WorkOrderManagement.this.getPageParams(), WorkOrderManagement.this.trackParams, true);
                // The evidence grid's add tile clears isPhotoPick before picking, which tells
                // onActivityResult to file the result as evidence.
                WorkOrderManagement.this.isPhotoPick = false;
                WorkOrderManagement.this.pickImage(WorkOrderManagement.this.isPhotoPick);
            }
        }, attachment -> onEvidenceDelete(attachment), 5, this, false);
        // Three columns share the screen width minus 84 dp. For example, a 1080 px screen at 3 px
        // per dp gives (1080 - 252) / 3 = 276 px per tile.
        int itemWidth = (ScreenUtil.getDisplayWidth() - ScreenUtil.dip2px(84.0f)) / 3;
        evidenceAdapter.setItemSize(itemWidth);
        evidenceRecycler.setAdapter(evidenceAdapter);
        photoRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        photoAdapter = new PhotoPickerAdapter(new com.valdanor.station.personal.callback.ResultCallback<String>() {
            @Override
            public void onCallback(String data) {
                // The photo grid sets isPhotoPick, which routes results into photoList.
                WorkOrderManagement.this.isPhotoPick = true;
                WorkOrderManagement.this.pickImage(WorkOrderManagement.this.isPhotoPick);
            }
        }, attachment -> onPhotoDelete(attachment), 5);
        photoAdapter.setItemSize(itemWidth);
        photoRecycler.setAdapter(photoAdapter);
        backView.setOnClickListener(view -> onBackClick(view));
        EventTracker.track("6980097", getPageParams(), trackParams, false);
    }

    @Override
    public String getPageSn() {
        return "115857";
    }

    /**
     * Writes a row's value into the field at position inside content, then rebuilds the spans so
     * that only fields still equal to their placeholder are orange. For example, with content
     * A【x】B【y】, position 1 and value 9, the loop stops with start 5 and end 7. Replacing y gives
     * A【x】B【9】, and only x stays highlighted.
     */
    @Override
    public void onResult(int position, String value) {
        if (EfixPatchProxy.proxyTwoArgs(position, value, this, 1007).isPatched) {
            return;
        }
        StringBuilder builder = new StringBuilder(this.content);
        int index = 0;
        int remaining = position;
        int end = 0;
        int start = -1;
        // locate the bracket pair of the given field
        while (true) {
            // Running off the end, for a position past the last field, sets end to -1 so no
            // replacement happens.
            if (end >= builder.length()) {
                end = -1;
                break;
            }
            if (TextUtils.equals(Character.toString(builder.charAt(end)), "【")) {
                if (remaining == 0) {
                    start = end;
                }
            } else if (TextUtils.equals(Character.toString(builder.charAt(end)), "】")) {
                if (remaining == 0) {
                    break;
                }
                remaining--;
            }
            end++;
        }
        if (TextUtils.isEmpty(value)) {
            // an emptied field falls back to its placeholder
            if (SafeCalls.size(fillContent) > position) {
                String placeholder = SafeCalls.get(fillContent, position);
                start++;
                builder.delete(start, end);
                builder.insert(start, placeholder);
            }
        } else if (start != -1 && end != -1) {
            // start moves past the 【 so the brackets survive, and delete(start, end) removes
            // exactly the old field text.
            start++;
            builder.delete(start, end);
            builder.insert(start, value);
        }
        // content is stored before highlighting, so later edits and collectFillValues see the new
        // value.
        this.content = builder.toString();
        SpannableString spannableString = new SpannableString(builder);
        int openIndex = 0;
        int fieldIndex = 0;
        // fieldIndex counts closing brackets, which keeps field order aligned with fillContent.
        for (; index < SafeCalls.length(this.content); index++) {
            if (TextUtils.equals(Character.toString(this.content.charAt(index)), "【")) {
                openIndex = index;
            } else if (TextUtils.equals(Character.toString(this.content.charAt(index)), "】")) {
                String content = this.content;
                int textStart = openIndex + 1;
                String text = SafeCalls.substring(content, textStart, index);
                // fields still showing their placeholder stay highlighted
                if (SafeCalls.size(fillContent) > fieldIndex
                        && TextUtils.equals(SafeCalls.get(fillContent, fieldIndex), text)) {
                    // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE; the span covers only the text inside
                    // the brackets.
                    spannableString.setSpan(new ForegroundColorSpan(SafeCalls.parseColor("#FF7300")), textStart, index,
                            33);
                }
                fieldIndex++;
            }
        }
        SafeCalls.setText(contentText, spannableString);
    }

    /**
     * Reads the ticket and page settings from the launching intent. ticketStatus goes into
     * trackParams as scene for the tracked events.
     */
    @Override
    public void handleIntent(Intent intent) {
        if (EfixPatchProxy.proxyOneArg(intent, this, 975).isPatched) {
            return;
        }
        super.handleIntent(intent);
        ticketNo = intent.getStringExtra("ticketNo");
        otherReply = intent.getStringExtra("otherReply");
        pageType = intent.getStringExtra("pageType");
        // The ticket type defaults to 1, the complaint wording in updateTipText. The extra may be
        // stored as an int or, by a route, as a String; a missing or non-numeric value gives 1.
        Object rawTicketType = intent.getExtras() != null ? intent.getExtras().get("ticketType") : null;
        ticketType = rawTicketType instanceof Integer ? (Integer) rawTicketType
                : NumberUtils2.parseInt(rawTicketType == null ? null : String.valueOf(rawTicketType), 1);
        String stringExtra = intent.getStringExtra("ticketStatus");
        SafeCalls.put(trackParams, "scene", stringExtra);
    }

    /**
     * Applies a chosen template: shows its name, tips and proof rules, turns each $ marker in its
     * content into a bracketed field, records the placeholders in fillContent and highlights them.
     * It then rebinds the fill rows and wires the commit button. Empty content returns before the
     * rows and the commit listener are set up.
     */
    @Override
    public void onPacketSelected(PersonalInfoEntity.TemplateItem templateItem) {
        if (EfixPatchProxy.proxyOneArg(templateItem, this, 995).isPatched) {
            return;
        }
        if (templateItem == null) {
            return;
        }
        templateId = String.valueOf(templateItem.getId());
        selectedTemplate = templateItem.getType();
        templateNameText.setVisibility(View.VISIBLE);
        SafeCalls.setVisibility(templateHintView, View.GONE);
        SafeCalls.setText(templateNameText, selectedTemplate);
        templateNameText.setTextColor(-13421773);
        SafeCalls.setVisibility(fillTipView, View.VISIBLE);
        SafeCalls.setVisibility(contentLayout, View.VISIBLE);
        contentText.setVisibility(View.VISIBLE);
        // Only the string "1" shows the call-remind layout; a null otherReply hides it.
        if (TextUtils.equals("1", otherReply)) {
            SafeCalls.setVisibility(callRemindLayout, View.VISIBLE);
        } else {
            SafeCalls.setVisibility(callRemindLayout, View.GONE);
        }
        String tips = templateItem.getTips();
        if (TextUtils.isEmpty(tips)) {
            tipsText.setVisibility(View.GONE);
        } else {
            tipsText.setVisibility(View.VISIBLE);
            SafeCalls.setText(tipsText, tips);
        }
        this.fillList = templateItem.getFillList();
        this.content = templateItem.getContent();
        PersonalInfoEntity.TemplateItem.ProveInfo info = templateItem.proveInfo;
        proveInfo = info;
        if (info != null) {
            // Template proof tips replace the general tip with a request for at least one
            // material. Without them, the ticket-type tip comes back.
            if (!TextUtils.isEmpty(info.proveTips)) {
                proveTipsText.setVisibility(View.VISIBLE);
                SafeCalls.setText(proveTipsText, proveInfo.proveTips);
                SafeCalls.setText(tipText, "请至少上传一种材料");
            } else {
                proveTipsText.setVisibility(View.GONE);
                updateTipText();
            }
            // The evidence grid is shown only for templates that require proof, so optional proof
            // cannot be attached from this page.
            if (proveInfo.necessary) {
                SafeCalls.setVisibility(evidenceLayout, View.VISIBLE);
            } else {
                SafeCalls.setVisibility(evidenceLayout, View.GONE);
            }
        } else {
            SafeCalls.setVisibility(evidenceLayout, View.GONE);
            proveTipsText.setVisibility(View.GONE);
            updateTipText();
        }
        if (TextUtils.isEmpty(this.content)) {
            return;
        }
        // The content title sits flush when there are no fill rows, and 16 dp below the rows
        // otherwise.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentTitleView.getLayoutParams();
        List<PersonalInfoEntity.FillItem> fillList = this.fillList;
        if (fillList != null) {
            if (SafeCalls.size(fillList) == 0) {
                SafeCalls.setVisibility(fillLayout, View.GONE);
                layoutParams.topMargin = ScreenUtil.dip2px(0.0f);
            } else {
                SafeCalls.setVisibility(fillLayout, View.VISIBLE);
                layoutParams.topMargin = ScreenUtil.dip2px(16.0f);
            }
            // each "$" placeholder (two characters) becomes a bracketed field name
            Iterator iterator = SafeCalls.iterator(this.fillList);
            while (iterator.hasNext()) {
                String text = ((PersonalInfoEntity.FillItem) iterator.next()).getFill();
                // Each fill item rewrites only the first remaining $. For example, Paid $1 by $2
                // with fills amount and time becomes Paid 【amount】 by 【time】. Fill items beyond
                // the last $ leave content unchanged.
                StringBuilder builder = new StringBuilder(this.content);
                for (int i = 0; i < builder.length(); i++) {
                    if (TextUtils.equals(String.valueOf(builder.charAt(i)), "$")) {
                        builder.replace(i, i + 2, "【" + text + "】");
                        break;
                    }
                }
                this.content = builder.toString();
            }
        } else {
            SafeCalls.setVisibility(fillLayout, View.GONE);
        }
        // Every field starts as its own placeholder, so all bracket contents are highlighted at
        // first.
        SpannableString spannableString = new SpannableString(this.content);
        this.fillContent = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < SafeCalls.length(this.content); i++) {
            if (TextUtils.equals(Character.toString(this.content.charAt(i)), "【")) {
                start = i;
            } else if (TextUtils.equals(Character.toString(this.content.charAt(i)), "】")) {
                List<String> fillContent = this.fillContent;
                String content = this.content;
                int textStart = start + 1;
                fillContent.add(SafeCalls.substring(content, textStart, i));
                spannableString.setSpan(new ForegroundColorSpan(SafeCalls.parseColor("#FF7300")), textStart, i, 33);
            }
        }
        SafeCalls.setText(contentText, spannableString);
        // The phone counters restart before the rows rebind, because bind counts phone rows again
        // and clears each row's validity.
        mobileFieldCount = 0;
        validMobilePositions.clear();
        fillAdapter.setData(this.fillList, this.fillContent);
        fillAdapter.notifyDataSetChanged();
        commitButton.setBackgroundResource(R.drawable.bg_btn_loginout);
        // The only place the commit button gets a listener; until a template with content is
        // chosen, taps do nothing.
        commitButton.setOnClickListener(view -> onCommitClick(view));
    }

    @Override
    public int getLayoutId() {
        return R.layout.station_work_order_page;
    }

    /**
     * Routes camera and picker results by request code and isPhotoPick. 10002 uses the stored
     * camera path and 10003 resolves a picked image from the intent. 20001 handles a picked video
     * and 20002 a captured one, and those two apply only to evidence. A cancelled result leaves
     * everything unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (EfixPatchProxy.proxyThreeArgs(requestCode, resultCode, intent, this, 950).isPatched) {
            return;
        }
        // A cancelled capture or pick leaves the pending paths as they were.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 10002) {
            // A photo capture needs isPhotoPick and a stored photo path; otherwise a stored
            // evidence path is added as an image.
            if (isPhotoPick && !TextUtils.isEmpty(photoPath)) {
                addPhotoFromCamera();
            } else if (!TextUtils.isEmpty(evidencePath)) {
                addCapturedEvidence(false);
            }
        } else if (requestCode == 10003) {
            // DocumentsContract exists from KitKat on; older versions query the URI directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                readPickedPath(intent);
            } else {
                readPickedPathLegacy(intent);
            }
            if (isPhotoPick) {
                addPhotoFromPicked();
            } else {
                addPickedEvidence(false);
            }
        } else if (requestCode == 20001) {
            if (intent != null) {
                // A video picked while isPhotoPick is true is resolved into pickedPath but not
                // added.
                pickedPath = UriUtil.getPathFromUri(this, intent.getData());
                if (!isPhotoPick) {
                    addPickedEvidence(true);
                }
            }
        } else if (requestCode == 20002 && !isPhotoPick) {
            addCapturedEvidence(true);
        }
    }

    /**
     * Starts the template request once base creation and AppSetup.init have run.
     */
    @Override
    public void onCreate(Bundle bundle) {
        if (EfixPatchProxy.proxyOneArg(bundle, this, 890).isPatched) {
            return;
        }
        super.onCreate(bundle);
        AppSetup.init();
        requestQuickReplyTemplates();
    }

    /**
     * Refreshes the call-remind info on every resume unless its dialog is on screen.
     */
    @Override
    public void onResume() {
        if (EfixPatchProxy.proxyNoArg(this, 905).isPatched) {
            return;
        }
        super.onResume();
        if (!isDialogShowing(remindDialog)) {
            requestCallRemindInfo(false);
        }
    }

    /**
     * One fill row. Depending on the item type, it shows a text box or a select text, and it
     * reports each value to the activity's onResult with its row position.
     */
    private class FillViewHolder extends RecyclerView.ViewHolder implements TextWatcher,
            PacketManagementDialog.PacketSelectListener {
        /**
         * Option chooser for select rows, created anew on each bind of a type 2 row.
         */
        private PacketManagementDialog optionDialog;
        /**
         * Last option picked, passed back to the chooser so it can mark that option.
         */
        private String selectedOption;
        private ResultCallback resultCallback;
        /**
         * Row position from the latest bind. It is the field index in onResult and the key in
         * validMobilePositions.
         */
        private int fillPosition;
        private int fillType;
        private int wordsLimit;
        /**
         * Position captured when the chooser opens; the selection is reported for this index.
         */
        private int selectPosition;
        private final EditText inputEdit;
        private final TextView unitText;
        private final TextView countText;
        private final TextView selectText;
        private final View selectLayout;

        public FillViewHolder(View view) {
            super(view);
            inputEdit = (EditText) view.findViewById(2131362197);
            unitText = (TextView) view.findViewById(2131362199);
            countText = (TextView) view.findViewById(2131362198);
            selectText = (TextView) view.findViewById(2131363397);
            selectLayout = view.findViewById(2131363219);
        }

        /**
         * Switches the input between a 125 dp multi-line box with a word counter and a 56 dp
         * single line. 51 is top-left gravity and 16 is centre-vertical. Layout errors are logged,
         * not thrown.
         */
        private void setMultiLine(boolean multiLine) {
            try {
                ViewGroup.LayoutParams layoutParams = inputEdit.getLayoutParams();
                if (multiLine) {
                    layoutParams.height = ScreenUtil.dip2px(125.0f);
                    countText.setText("0/" + wordsLimit);
                    countText.setVisibility(View.VISIBLE);
                    inputEdit.setGravity(51);
                    inputEdit.setPadding(0, 0, 0, ScreenUtil.dip2px(35.0f));
                } else {
                    layoutParams.height = ScreenUtil.dip2px(56.0f);
                    countText.setVisibility(View.GONE);
                    inputEdit.setGravity(16);
                    inputEdit.setPadding(0, 0, 0, 0);
                }
            } catch (Exception e) {
                PLog.e("FeedbackFragment", Log.getStackTraceString(e));
            }
        }

        /**
         * Resets the row for its item, then sets it up by type. Type 2 is an option select, 5 a
         * time range, 1 an eleven-digit phone, 4 a phone with default text, 6 an amount with a
         * unit label and 3 multi-line text with a word limit. Any other type is short text of up
         * to 20 characters.
         */
        public void bind(PersonalInfoEntity.FillItem fillItem, String title, int position, ResultCallback callback) {
            this.resultCallback = callback;
            fillPosition = position;
            // Each bind clears only this row's valid phone position.
            WorkOrderManagement.this.validMobilePositions.remove(position);
            this.fillType = fillItem.getType();
            wordsLimit = fillItem.getWordsLimited();
            String options = fillItem.getOptions();
            setMultiLine(false);
            int fillType = this.fillType;
            if (fillType == 2) {
                inputEdit.setVisibility(View.GONE);
                unitText.setVisibility(View.GONE);
                // Select rows drop the watcher, so a recycled text row stops reporting edits.
                inputEdit.removeTextChangedListener(this);
                SafeCalls.setVisibility(selectLayout, View.VISIBLE);
                SafeCalls.setText(selectText, "请选择" + title);
                selectText.setTextColor(SafeCalls.parseColor("#40000000"));
                optionDialog = new PacketManagementDialog();
                List<PersonalInfoEntity.TemplateItem> optionItems = new ArrayList<>();
                // Options arrive as one string split on |; each option becomes a label-only
                // template item for the chooser.
                for (String option : SafeCalls.split(options, "\\|")) {
                    PersonalInfoEntity.TemplateItem templateItem = new PersonalInfoEntity.TemplateItem();
                    templateItem.setType(option);
                    optionItems.add(templateItem);
                }
                selectText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FillViewHolder.this.selectPosition = position;
                        FillViewHolder.this.optionDialog.setPacketsAndSelected(optionItems, FillViewHolder.this.selectedOption);
                        FillViewHolder.this.optionDialog.setTitleText("选择" + title);
                        FillViewHolder.this.optionDialog.setSelectListener(FillViewHolder.this);
                        FillViewHolder.this.optionDialog.show(WorkOrderManagement.this.getSupportFragmentManager(), null);
                    }
                });
            } else if (fillType == 5) {
                inputEdit.setVisibility(View.GONE);
                unitText.setVisibility(View.GONE);
                inputEdit.removeTextChangedListener(this);
                SafeCalls.setVisibility(selectLayout, View.VISIBLE);
                SafeCalls.setText(selectText, "请选择" + title);
                selectText.setTextColor(SafeCalls.parseColor("#40000000"));
                selectText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens a range picker at 0 with only the fourth and fifth of its six
                        // columns enabled. The chosen range is shown in the row and reported
                        // through the callback.
                        new TimeRangeDialog(WorkOrderManagement.this, 0L, 0L,
                                new com.bigkoo.pickerview.a_2() {
                            @Override
                            public void b(long startTime, long endTime) {
                                // The picker returns milliseconds on its day 0; the value sent is
                                // "start-end", each end's hours and minutes.
                                String range = DateTimeUtil.formatTime(startTime, "HH:mm") + "-"
                                        + DateTimeUtil.formatTime(endTime, "HH:mm");
                                PLog.i("FeedbackFragment", "startTime: " + startTime + ", endTime: " + endTime + ", ans: " + range);
                                SafeCalls.setText(FillViewHolder.this.selectText, range);
                                FillViewHolder.this.selectText.setTextColor(-13421773);
                                if (callback != null) {
                                    callback.onResult(position, range);
                                }
                            }

                            @Override
                            public void c(int i) {
                            }
                        }, new boolean[]{false, false, false, true, true, false}).show(0L);
                    }
                });
            } else {
                inputEdit.setVisibility(View.VISIBLE);
                unitText.setVisibility(View.GONE);
                SafeCalls.setVisibility(selectLayout, View.GONE);
                // If a watcher from an earlier text bind is still attached, clearing the text
                // reports an empty value, which onResult turns back into the placeholder.
                inputEdit.setText("");
                inputEdit.setHint("请输入" + title);
                inputEdit.setPadding(0, 0, 0, 0);
                inputEdit.addTextChangedListener(this);
                int type = this.fillType;
                // Phone rows raise mobileFieldCount. Type 1 is capped at 11 characters, which
                // matches the length check in afterTextChanged.
                if (type == 1) {
                    WorkOrderManagement.this.mobileFieldCount += 1;
                    inputEdit.setInputType(3);
                    inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                } else if (type == 4) {
                    WorkOrderManagement.this.mobileFieldCount += 1;
                    inputEdit.setInputType(3);
                    // The watcher is already attached, so the default text is validated and
                    // written into content like typed input.
                    if (!TextUtils.isEmpty(fillItem.getDefaultPadding())) {
                        inputEdit.setText(fillItem.getDefaultPadding());
                    }
                } else if (type == 6) {
                    // 8194 is decimal number input. The row shows a unit label, and
                    // afterTextChanged turns its value into a payment sentence.
                    inputEdit.setInputType(8194);
                    inputEdit.setHint(title);
                    unitText.setVisibility(View.VISIBLE);
                    SafeCalls.setText(unitText, "元");
                } else if (type == 3) {
                    setMultiLine(true);
                    inputEdit.addTextChangedListener(this);
                    inputEdit.setInputType(131185);
                    inputEdit.setHint("请输入" + title + ", 最多" + wordsLimit + "字");
                    inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(wordsLimit)});
                } else {
                    inputEdit.setInputType(1);
                    inputEdit.setHint("请输入" + title + ", 最多20字");
                    inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                }
            }
        }

        /**
         * Runs after each edit. It updates phone validity or the word counter by type, then
         * reports the row's value to onResult.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            String text = inputEdit.getText().toString();
            int fillType = this.fillType;
            if (fillType == 1) {
                // Type 1 needs exactly 11 characters plus MobileValidator approval; type 4 needs
                // only the approval.
                if (SafeCalls.length(text) == 11 && MobileValidator.isMobile(text)) {
                    WorkOrderManagement.this.validMobilePositions.add(fillPosition);
                } else {
                    WorkOrderManagement.this.validMobilePositions.remove(fillPosition);
                }
            } else if (fillType == 4) {
                if (MobileValidator.isMobile(text)) {
                    WorkOrderManagement.this.validMobilePositions.add(fillPosition);
                } else {
                    WorkOrderManagement.this.validMobilePositions.remove(fillPosition);
                }
            } else if (fillType == 3) {
                SafeCalls.setText(countText, inputEdit.getText().length() + "/" + wordsLimit);
            }
            if (resultCallback != null) {
                String current = inputEdit.getText().toString();
                // Amount rows report a sentence instead of the number. An empty value or "0" gives
                // the no-payment wording, and 12.5 gives the payment wording with 12.5 inside.
                // collectFillValues later swaps the raw number back in for sending.
                String value = this.fillType == 6
                        ? !TextUtils.isEmpty(text) && !TextUtils.equals(text, "0") ? "需要赔付" + text + "元"
                        : "不需要赔付" : current;
                resultCallback.onResult(fillPosition, value);
            }
        }

        /**
         * Shows the chosen option in the dark text colour and reports it for the position stored
         * when the chooser opened.
         */
        @Override
        public void onPacketSelected(PersonalInfoEntity.TemplateItem templateItem) {
            String type = templateItem.getType();
            SafeCalls.setText(selectText, type);
            selectedOption = type;
            selectText.setTextColor(-13421773);
            ResultCallback resultCallback = this.resultCallback;
            if (resultCallback != null) {
                resultCallback.onResult(selectPosition, type);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }
    }

    /**
     * Feeds fill items and their placeholder titles to the rows; row i gets item i and placeholder
     * i.
     */
    private class FillAdapter extends RecyclerView.Adapter<FillViewHolder> {
        private ResultCallback callback;
        private List<PersonalInfoEntity.FillItem> items = new ArrayList<>();
        private List<String> titles = new ArrayList<>();

        @Override
        public int getItemCount() {
            PatchResult patchResult = EfixPatchProxy.proxyNoArg(this, 841);
            if (patchResult.isPatched) {
                return (Integer) patchResult.result;
            }
            return SafeCalls.size(items);
        }

        @Override
        public FillViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new FillViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.station_reply_fill_holder, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(FillViewHolder holder, int position) {
            // Passes the activity's callback, so each row reports into onResult.
            holder.bind(SafeCalls.get(items, position), SafeCalls.get(titles, position), position, callback);
        }

        public void setCallback(ResultCallback callback) {
            this.callback = callback;
        }

        /**
         * Copies both lists into the adapter's own lists. A null item list leaves the rows empty,
         * but titleList must not be null, because addAll needs a collection.
         */
        public void setData(List<PersonalInfoEntity.FillItem> list, List<String> titleList) {
            items.clear();
            if (list != null) {
                items.addAll(list);
            }
            titles.clear();
            titles.addAll(titleList);
        }
    }
}
