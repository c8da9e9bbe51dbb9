/*
 * Runs a feedback screen where the user types a message, picks a category, attaches up to three
 * photos and submits them. handleIntent reads the intent extras into flags. initViews later reads
 * those flags to show the red dot and the record entry and to preselect a feedback type. It also
 * wires the listeners and fetches an optional help-link tip. A photo moves through pickPhoto
 * (limit and permission checks), openCamera (records the file path), onActivityResult (wraps the
 * path) and addPhoto (uploads it and stores the returned URL in the attachment's text).
 * submitFeedback then sends those texts with the content, category and chosen function code.
 */
package com.valdanor.station.personal.feedback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.base.widget.style.LoadingStyle;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.appinit.xlog.XlogUploadManager;
import com.valdanor.station.appinit.xlog.XlogUtil;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.image.UploadResultListener;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.personal.entity.FeedbackTipResponse;
import com.valdanor.station.personal.entity.OptionsResponse;
import com.valdanor.station.personal.feedback.bean.FeedbackAttachment;
import com.valdanor.station.personal.feedback.bean.FunctionChooseDialog;
import com.valdanor.station.personal.b.ColorUtil;
import com.valdanor.station.personal.callback.ResultCallback;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.uikit.util.PhotoUtils;
import com.valdanor.station.uikit.util.UriUtil;
import com.valdanor.station.uikit.util.ViewBgUtil;
import com.valdanor.station.functional.AppSetup;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FeedbackActivity extends BaseStationActivity implements FunctionChooseDialog.ItemSelectListener {
    /**
     * Uploads each attachment that addPhoto creates, and reports the resulting URL or an error
     * through the listener.
     */
    private FeedbackImageUploader imageUploader = new FeedbackImageUploader();
    /**
     * Holds every photo currently shown in the grid, including ones still uploading; after upload
     * each entry's text carries its URL, which submitFeedback sends as a key.
     */
    private List<FeedbackAttachment> photoList = new ArrayList<>();
    /**
     * onActivityResult compares incoming results against this code to pick the camera branch,
     * which reads pendingPhotoPath.
     */
    private static final int REQUEST_CODE_CAMERA = 10002;
    /**
     * onActivityResult compares incoming results against this code to pick the gallery branch,
     * which resolves the path from the returned URI instead of pendingPhotoPath.
     */
    private static final int REQUEST_CODE_GALLERY = 10003;

    private PhotoPickerAdapter photoAdapter;
    private String imagePath;
    private FeedbackSubmitModel feedbackService = new FeedbackSubmitModel();

    private EditText contentEditText;
    private TextView wordCountView;
    private RecyclerView photoRecyclerView;
    private TextView submitButton;

    private View linkContainer;
    private TextView linkTextView;
    private View linkButton;

    /**
     * Read once as a string from configuration, falling back to "200". It is only concatenated
     * into the counter text ("0/200" at start, then "n/200").
     */
    private String wordLimit = Configuration.getInstance().getConfiguration("station_base.feedback_limit", "200");

    /**
     * openCamera's callback sets this path, the camera branch of onActivityResult reads it, and
     * addPhoto clears it so a stale path cannot be added twice.
     */
    private String pendingPhotoPath; // 存放拍照后的图片路径

    private int feedbackCategory = 0; // 0 未选择, 1功能问题（需要后台选择）, 2意见建议
    /**
     * Holds the option code rather than its display text; it is empty or null unless a dialog
     * choice arrives through onItemSelected.
     */
    private String selectedFunction; // 发生问题的功能

    private View backButton;
    private TextView titleView;
    private View typeNoneContainer;
    private View typeFunctionContainer;
    private ImageView typeNoneView;
    private ImageView typeFunctionView;

    private View redPointView; // 小红点
    private boolean showRedPoint = false; // 是否展示小红点
    /**
     * Besides showing the record entry, this flag decides where the user goes after a successful
     * submit.
     */
    private boolean showRecordButton; // 是否展示记录按钮
    private TextView functionNameView;


    /**
     * Rewrites the counter after every edit using the current length, so typing 15 characters with
     * the default limit shows "15/200".
     */
    private TextWatcher wordCountWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(final Editable editable) {
            // editable.length() counts untrimmed characters, while submitFeedback trims before
            // checking for emptiness.
            SafeCalls.setText(wordCountView, NullSafeOps.format(
                    Locale.getDefault(), "%d/%s", editable.length(), wordLimit));
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            // Not used
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Not used
        }
    };
    /**
     * Raw feedback_type extra; initViews preselects the function type for "1" and the suggestion
     * type for "2", and leaves both unselected for any other value or null.
     */
    private String feedbackTypeParam;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so any setup the base class does in onCreate happens before
        // AppSetup.init.
        AppSetup.init();
    }

    /**
     * initViews reads the flags set here, so they only take effect if this runs first. With no
     * intent or no extras, all flags stay false and no type is preselected.
     */
    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        if (intent == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        // Extras may be absent even when the intent is not null; the defaults are then kept.
        if (bundle == null) {
            return;
        }
        String showRedPointStr = bundle.getString("red_point_show");
        // Only the exact string "true" turns the flag on; "TRUE", "1" or a missing extra all leave
        // it false.
        showRedPoint = TextUtils.equals(showRedPointStr, "true");

        String showRecordButtonStr = bundle.getString("record_button_show");
        showRecordButton = TextUtils.equals(showRecordButtonStr, "true");

        feedbackTypeParam = bundle.getString("feedback_type");
    }

    @Override
    public void initViews() {
        backButton = findViewById(R.id.btn_back);
        titleView = findViewById(R.id.tv_title);
        SafeCalls.setText(titleView, "意见反馈");

        typeNoneView = findViewById(R.id.iv_type_none);
        typeFunctionView = findViewById(R.id.iv_type_function);
        typeNoneContainer = findViewById(R.id.layout_feedback_none);
        typeFunctionContainer = findViewById(R.id.layout_feedback_function);
        TextView recordButton = findViewById(R.id.tv_record_text);
        View recordContainer = findViewById(R.id.layout_record_container);

        linkContainer = findViewById(R.id.layout_link);
        linkTextView = findViewById(R.id.tv_link);
        linkButton = findViewById(R.id.btn_link);

        wordCountView = findViewById(R.id.tv_word_count);
        SafeCalls.setText(wordCountView, "0/" + wordLimit);

        redPointView = findViewById(R.id.view_red_point);
        if (showRedPoint) {
            SafeCalls.setVisibility(redPointView, View.VISIBLE);
        } else {
            SafeCalls.setVisibility(redPointView, View.GONE);
        }

        if (showRecordButton) {
            SafeCalls.setVisibility(recordContainer, View.VISIBLE);
        } else {
            SafeCalls.setVisibility(recordContainer, View.GONE);
        }

        SafeCalls.setText(recordButton, "反馈记录");
        recordButton.setVisibility(View.VISIBLE);
        // The record page opens at once. The red dot is hidden 500 ms later on the UI thread, so
        // it stays visible until the navigation has started.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Router.build("feedback_record").go(FeedbackActivity.this);
                ThreadPool.getInstance().uiTaskDelay(
                        ThreadBiz.Tool, "FeedbackActivity#initView", new Runnable() {
                            @Override
                            public void run() {
                                SafeCalls.setVisibility(redPointView, View.GONE);
                            }
                        }, 500);
            }
        });

        View functionContainer = findViewById(R.id.layout_feedback_function_type);
        View functionNameRow = findViewById(R.id.layout_function_name);
        functionNameView = findViewById(R.id.tv_function_name);
        // Each tap fetches the option list again instead of caching it, so the dialog always
        // reflects the server's current options.
        functionNameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestUtil.postForm("/api/orion/basic/feedback/question_type", null, null, new JsonCallback<OptionsResponse>() {
                    @Override
                    public void onSuccess(int errorCode, OptionsResponse response) {
                        super.onSuccess(errorCode, response);
                        // result null, options null and an empty options list each log and return
                        // early, so the dialog appears only when at least one option is available.
                        OptionsResponse.OptionsResult result = response.result;
                        if (result == null) {
                            Logger.i("FeedbackFragment", "result == null");
                            return;
                        }

                        List<OptionsResponse.Option> list = result.options;
                        if (list == null || SafeCalls.size(list) == 0) {
                            Logger.i("FeedbackFragment", "list == null || list.size() == 0");
                            return;
                        }
                        Logger.i("FeedbackFragment", "list: " + list);
                        FunctionChooseDialog dialog = new FunctionChooseDialog();
                        // Passing the current code lets the dialog mark the previous choice; its
                        // selection comes back through onItemSelected because this activity is the
                        // listener.
                        dialog.setOptions(list, selectedFunction);
                        dialog.setListener(FeedbackActivity.this);
                        dialog.setDialogTitle("请选择异常所属功能");
                        dialog.show(getSupportFragmentManager(), null);
                    }

                    // Failures only reach the base callback; no dialog opens and selectedFunction
                    // is unchanged.
                    @Override
                    public void onFailure(int errorCode, String httpError) {
                        super.onFailure(errorCode, httpError);
                    }
                });
            }
        });

        // Both types start unselected, which matches feedbackCategory 0 and makes submitFeedback
        // ask for a type until one is tapped.
        typeNoneView.setSelected(false);
        typeFunctionView.setSelected(false);
        typeNoneContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the already-selected type returns early, so repeated taps do not reset
                // the state.
                if (typeNoneView.isSelected()) {
                    return;
                }
                feedbackCategory = 2;
                // Clearing the code means that switching back to the function type requires a new
                // dialog choice before submitFeedback will accept it.
                selectedFunction = "";
                SafeCalls.setVisibility(functionContainer, View.GONE);
                SafeCalls.setVisibility(functionNameRow, View.GONE);

                typeNoneView.setSelected(true);
                typeFunctionView.setSelected(false);
            }
        });
        typeFunctionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typeFunctionView.isSelected()) {
                    return;
                }
                // selectedFunction is not set here; it stays empty until the dialog reports a
                // choice, so submitting right away shows the "select function" toast.
                feedbackCategory = 1;
                SafeCalls.setVisibility(functionContainer, View.VISIBLE);
                SafeCalls.setVisibility(functionNameRow, View.VISIBLE);

                typeFunctionView.setSelected(true);
                typeNoneView.setSelected(false);
            }
        });

        // performClick runs the listeners defined above, so a preselected type goes through the
        // same state changes as a user tap.
        if (SafeCalls.equals("1", feedbackTypeParam)) {
            typeFunctionContainer.performClick();
        } else if (SafeCalls.equals("2", feedbackTypeParam)) {
            typeNoneContainer.performClick();
        }

        submitButton = findViewById(R.id.btn_submit);
        ViewBgUtil.setRoundedBackground(submitButton, ColorUtil.parseColor("#E53B43"), 0, ScreenUtil.dip2px(8));
        contentEditText = findViewById(R.id.et_content);
        // Removing before adding keeps exactly one watcher attached, even if initViews runs again
        // on the same EditText.
        contentEditText.removeTextChangedListener(wordCountWatcher);
        contentEditText.addTextChangedListener(wordCountWatcher);
        ViewBgUtil.setRoundedBackground(contentEditText, Color.WHITE, 0, ScreenUtil.dip2px(8));
        photoRecyclerView = findViewById(R.id.photo_recycler_view);
        photoRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        // Tapping the add cell calls pickPhoto and deleting a cell calls removePhoto. The 3 passed
        // here matches the three-photo limit in pickPhoto and the three grid columns.
        photoAdapter = new PhotoPickerAdapter(new ResultCallback<String>() {
            @Override
            public void onCallback(String item) {
                pickPhoto();
            }
        }, new ResultCallback<FeedbackAttachment>() {
            @Override
            public void onCallback(FeedbackAttachment item) {
                removePhoto(item);
            }
        }, 3, this, true);
        photoAdapter.setAddLabel("上传凭证");

        photoRecyclerView.setAdapter(photoAdapter);

        bindClickListeners();
        loadLinkConfig();
    }


    /**
     * Fetches an optional help tip with a link. The link row is shown only when the request
     * succeeds and the tip text is non-empty, and it is hidden when the text is empty.
     */
    private void loadLinkConfig() {
        RequestUtil.postForm("/api/orion/post_helper/RepairDeviceService/queryConfig", null, null, new JsonCallback<FeedbackTipResponse>() {
            @Override
            public void onSuccess(int errorCode, FeedbackTipResponse response) {
                super.onSuccess(errorCode, response);
                if (response == null) {
                    return;
                }

                // An unsuccessful response shows the server's errorMsg and leaves the link row's
                // visibility unchanged.
                if (!response.success) {
                    ToastUtil.showInActivity(FeedbackActivity.this, response.errorMsg);
                } else {
                    FeedbackTipResponse.FeedbackTipResult tip = response.result;
                    if (TextUtils.isEmpty(tip.feedbackTip)) {
                        SafeCalls.setVisibility(linkContainer, View.GONE);
                    } else {
                        SafeCalls.setVisibility(linkContainer, View.VISIBLE);
                        SafeCalls.setText(linkTextView, tip.feedbackTip);

                        linkButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The lambda captures this response's tip, so the button opens
                                // whichever link came with the tip now shown.
                                RouteNavigator.getInstance().navigateByUrl(FeedbackActivity.this, tip.feedbackTipLink);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String httpError) {
                super.onFailure(errorCode, httpError);
            }
        });
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this::onBackClicked);
        submitButton.setOnClickListener(this::onSubmitClicked);
    }

    /**
     * Checks run in a fixed order: trimmed content, then category, then function code for category
     * 1. For example, non-empty text with category 1 and an empty selectedFunction stops at the
     * third toast.
     */
    private void submitFeedback() {
        String content = SafeCalls.trim(contentEditText.getText().toString());
        if (TextUtils.isEmpty(content)) {
            ToastUtil.showInActivity(FeedbackActivity.this, "请填写反馈建议");
            return;
        }

        if (feedbackCategory == 0) {
            ToastUtil.showInActivity(FeedbackActivity.this, "请选择反馈类型");
            Logger.i("FeedbackFragment", "请选择反馈类型");
            return;
        }
        if (feedbackCategory == 1 && TextUtils.isEmpty(selectedFunction)) {
            ToastUtil.showInActivity(FeedbackActivity.this, "请选择所属功能");
            Logger.i("FeedbackFragment", "请选择所属功能");
            return;
        }

        // Maps each attachment to its text, which addPhoto fills with the uploaded URL, in
        // photoList order.
        List<String> keys = ConsumerUtil.CollectionOptional.wrap(photoList)
                .map2(FeedbackAttachment::getText).toList();
        feedbackService.submitFeedback(selectedFunction, feedbackCategory, keys, content, new ResultCallback<StationBaseHttpEntity>() {
            @Override
            public void onCallback(StationBaseHttpEntity data) {
                if (data != null && data.success) {
                    // With the record entry visible, the user is routed to the success page and
                    // this screen closes after 500 ms. Otherwise a toast is shown and the close
                    // waits 2000 ms so the toast can be read.
                    if (showRecordButton) {
                        // 页面自动跳转到反馈提交成功
                        Router.build("feedback_submit_activity").go(FeedbackActivity.this);
                        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "FeedbackActivity#submit",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Skipping finish when the activity is already finishing
                                        // avoids a second finish if the user left during the
                                        // delay.
                                        if (!isFinishing()) {
                                            finish();
                                        }
                                    }
                                }, 500);
                    } else {
                        ToastUtil.showInActivity(FeedbackActivity.this, "提交成功");
                        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "FeedbackActivity#submit2",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing()) {
                                            finish();
                                        }
                                    }
                                }, 2000);
                    }
                } else {
                    // Failures keep the screen open, showing the server's errorMsg when a response
                    // exists or a generic message when data is null.
                    if (data != null) {
                        ToastUtil.showInActivity(FeedbackActivity.this, data.errorMsg);
                    } else {
                        ToastUtil.showInActivity(FeedbackActivity.this, "提交失败");
                    }
                }

                // 上传Xlog
                XlogUploadManager.getInstance().upload(XlogUtil.generateUploadInfo());
            }
        });

    }

    /**
     * Each check that fails either stops or requests a permission, and each permission success
     * calls pickPhoto again so all checks run from the top. For example, missing storage leads to
     * a request, then a recheck; missing camera leads to another request, then a recheck; only
     * then does openCamera run.
     */
    private void pickPhoto() {
        // The limit is checked before any permission request, so a full grid never prompts for
        // permissions.
        if (SafeCalls.size(photoList) >= 3) {
            ToastUtil.showForActivity(this, "最多上传三张照片");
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
                    // 权限申请成功后回调
                    PLog.i("FeedbackFragment", "request permission success");
                    pickPhoto();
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
                    // 权限申请成功后回调
                    PLog.i("FeedbackFragment", "request permission success");
                    pickPhoto();
                }
            }, true, "android.permission.CAMERA");
            return;
        }

        openCamera();
    }

    /**
     * The attachment appears in the grid before its upload finishes, and a loading mask covers the
     * screen meanwhile. An attachment with an empty key is listed but never uploaded.
     */
    private void addPhoto(FeedbackAttachment attachment) {
        photoList.add(attachment);
        photoAdapter.setPhotos(photoList);
        if (!TextUtils.isEmpty(attachment.getKey())) {
            showMessageWithFlag("图片上传中，请耐心等待", true, LoadingStyle.MESSAGE.label);
            imageUploader.uploadImage(attachment, new UploadResultListener<String>() {
                @Override
                public void onSuccess(String url) {
                    // Both outcomes are handed to the UI thread because they change views and the
                    // adapter.
                    ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "FeedbackActivity#uploadFeedbackImage", () -> {
                        attachment.setText(url);
                        hideMask();
                        // A success that returns an empty URL is treated like an error: a toast is
                        // shown and the photo is removed, so the grid lists only photos with a URL
                        // or still in flight.
                        if (!TextUtils.isEmpty(attachment.getText())) {
                            Logger.i("FeedbackFragment", "上传成功");
                            markPhotoUploaded(attachment);
                        } else {
                            Logger.i("FeedbackFragment", "上传失败");
                            ToastUtil.showInActivity(FeedbackActivity.this, "图片上传失败，请重新上传");
                            removePhoto(attachment);
                        }
                    });
                }

                @Override
                public void onError(int type, String message) {
                    ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "FeedbackActivity#onFail", () -> {
                        hideMask();
                        attachment.setText("");
                        Logger.i("FeedbackFragment", "上传失败");
                        ToastUtil.showInActivity(FeedbackActivity.this, TextUtils.isEmpty(message) ? "图片上传失败，请重新上传" : message);
                        removePhoto(attachment);
                    });
                }
            });
        }
        // Cleared whether or not an upload started, so a later camera result without a new path
        // cannot add this file again.
        pendingPhotoPath = null;
    }

    /**
     * PhotoUtils reports the photo's target path through the callback; onActivityResult reads it
     * later when the camera result arrives.
     */
    private void openCamera() {
        // 调用拍照，记录图片路径
        PhotoUtils.takePhoto(this, path -> setPendingPhotoPath(path));
    }

    /**
     * The contains check skips the adapter refresh when the attachment is already gone, such as
     * after a failed upload the user already deleted.
     */
    private void removePhoto(FeedbackAttachment attachment) {
        if (photoList.contains(attachment)) {
            photoList.remove(attachment);
            photoAdapter.setPhotos(photoList);
        }
    }

    /**
     * Finds the first entry equal to the given attachment, copies its text (the uploaded URL) and
     * refreshes the grid once before stopping.
     */
    private void markPhotoUploaded(FeedbackAttachment attachment) {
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
     * Only RESULT_OK results are handled, and a null photoAdapter skips the add. A canceled camera
     * result leaves pendingPhotoPath as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            if (!TextUtils.isEmpty(pendingPhotoPath) && photoAdapter != null) {
                addPhoto(new FeedbackAttachment(pendingPhotoPath));
            }
        } else if (requestCode == REQUEST_CODE_GALLERY && resultCode == Activity.RESULT_OK && data != null) {
            imagePath = UriUtil.getPathFromUri(this, data.getData());
            if (!TextUtils.isEmpty(imagePath) && photoAdapter != null) {
                addPhoto(new FeedbackAttachment(imagePath));
            }
        }
    }

    /**
     * Ignores taps that ClickThrottle reports as too close together, so a double tap cannot send
     * the feedback twice.
     */
    private void onSubmitClicked(View view) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        submitFeedback();
    }

    private void onBackClicked(View view) {
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.station_fragment_feedback;
    }

    /**
     * Shows the option's desc to the user but keeps its code, which submitFeedback sends as the
     * function.
     */
    @Override
    public void onItemSelected(OptionsResponse.Option entity) {
        Logger.i("FeedbackFragment", "entity: " + JsonUtil.toJson(entity));
        SafeCalls.setText(functionNameView, entity.desc);
        selectedFunction = entity.code;
    }

    private void setPendingPhotoPath(String path) {
        this.pendingPhotoPath = path;
    }

}
