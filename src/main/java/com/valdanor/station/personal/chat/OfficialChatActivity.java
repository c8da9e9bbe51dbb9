/*
 * Runs the official customer-service chat screen. It lays out the message list and input bar,
 * fills ChatAdapter from ImClient with recent and older messages, and turns taps on buttons inside
 * messages into calls to the chat callback endpoint. beforeContentLoad depends on the chatAdapter
 * that initViews creates, and it registers chatListener, which onDestroy unregisters. Actions
 * raised by message cells reach actionHandler, which branches on ChatAction.type to a network
 * call, a route or an ImClient update. When a reply carries a new "info" object, it is written
 * back through ImClient.insertMessage. Most methods first ask EfixPatchProxy and return at once
 * when it reports isPatched.
 */
package com.valdanor.station.personal.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.google.gson.JsonObject;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.appinit.xlog.XlogUploadManager;
import com.valdanor.station.appinit.xlog.XlogUtil;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.download.BaseDownloadInfo;
import com.valdanor.station.biztools.utils.ChatDbMigrator;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.JsonResultEntity;
import com.valdanor.station.entity.common.StringResultEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.personal.chat.Message.bean.ChatAction;
import com.valdanor.station.personal.chat.Message.bean.ChatConfig;
import com.valdanor.station.personal.chat.report.ChatReporter;
import com.valdanor.station.personal.chat.util.ChatMediaUtils;
import com.valdanor.station.personal.chat.util.ChatPrefs;
import com.valdanor.station.base.AppContextProvider;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.toast.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OfficialChatActivity extends BaseStationActivity
    implements View.OnClickListener, LoadMoreAdapter.OnLoadMoreListener {
  private TextView titleView;
  private View moreButton;
  private EditText inputEditText;
  private View sendButton;
  private View imageButton;
  private View videoButton;
  private RecyclerView messageRecyclerView;
  /**
   * Set to true only when the user asks for a human agent, through the "contact" action or the
   * manual button; onDestroy reads it to decide whether to upload logs.
   */
  private boolean manualServiceRequested;
  private LinearLayoutManager layoutManager;
  private ChatAdapter chatAdapter;
  private MediaChatComponent mediaPicker;
  private View keyboardLayout;
  private View toolPanel;
  private View manualButton;
  /**
   * The same object is handed to chatAdapter.setChatInfo, and the base-info reply later changes
   * its avatar fields in place before notifying the adapter, so it must stay the instance the
   * adapter holds.
   */
  private ChatConfig avatarInfo;
  /**
   * Every text sent with the send button, in send order; onDestroy reports the whole list as one
   * string. Texts sent by actions, the manual button or onReceive are not added.
   */
  private List<String> sentTexts;
  private MessageEventListener chatListener;
  /**
   * Given to chatAdapter in initViews; message cells report their button taps and previews through
   * it.
   */
  private ResultCallback<ChatAction> actionHandler;
  /**
   * Also given to chatAdapter, so a cell can ask for the list to jump to its last item.
   */
  private Runnable scrollToBottomTask;

  public OfficialChatActivity() {
    // When the proxy reports isPatched, the constructor returns before any field below is
    // assigned, so avatarInfo, sentTexts, chatListener and both callbacks stay null.
    if (EfixPatchProxy.proxyNoArgs(this, 866).isPatched) {
      return;
    }
    avatarInfo = new ChatConfig();
    manualServiceRequested = false;
    sentTexts = new ArrayList<>();
    chatListener = new MessageEventListener();
    actionHandler = new ResultCallback<ChatAction>() {
      @Override
      public void accept(ChatAction action) {
        String type = action.type;
        // Sends imageUrl as a chat text, then asks the server for a human agent, so both the
        // visible message and the request happen.
        if (NullSafeOps.safeStringEquals("contact", type)) {
          ImClient.sendTextMessage(action.imageUrl);
          requestManualService();
          EventTracker.track(
              "",
              getPageParams(),
              null,
              true
          );
          manualServiceRequested = true;
        } else if (NullSafeOps.safeStringEquals("rate", type)) {
          submitRate(action.imageUrl, action.videoUrl);
        } else if (NullSafeOps.safeStringEquals("resend", type)) {
          ImClient.deleteMessage(action.message);
        } else if (NullSafeOps.safeStringEquals("image_preview", type)) {
          Router.build("photo_browser")
              .with("image_url", action.imageUrl)
              .go(getChatContext());
        } else if (NullSafeOps.safeStringEquals("video_preview", type)) {
          previewVideo(action.imageUrl, action.videoUrl);
        } else if (NullSafeOps.safeStringEquals("track", type)) {
          // A non-empty imageUrl is used as the event key; otherwise trackInfo is sent. If both
          // are absent, nothing is tracked.
          if (!TextUtils.isEmpty(action.imageUrl)) {
            EventTracker.track(action.imageUrl, getPageParams(), null, action.handled);
          } else if (action.trackInfo != null) {
            EventTracker.track(null, getPageParams(), action.trackInfo, action.handled);
          }
        } else if (NullSafeOps.safeStringEquals("course_detail", type)) {
          ImClient.sendTextMessage(action.imageUrl);
          requestCourseDetail(action.extras, action.videoUrl);
        } else if (NullSafeOps.safeStringEquals("course_rate", type)) {
          // Both request builders read the message's ext and id, so these two branches drop the
          // action when no message is attached.
          if (action.message != null) {
            submitCourseRate(action.imageUrl, action.message);
          }
        } else if (NullSafeOps.safeStringEquals("common_button", type)) {
          if (action.message != null) {
            submitCommonButton(action.imageUrl, action.message);
          }
        }
      }
    };
    scrollToBottomTask = new Runnable() {
      @Override
      public void run() {
        scrollToBottom();
      }
    };
  }

  private Context getChatContext() {
    return this;
  }

  /**
   * The position is read when the delayed task runs, not when it is posted, so items added within
   * the 100 ms are counted.
   */
  private void scrollToBottom() {
    if (EfixPatchProxy.proxyNoArgs(this, 875).isPatched) {
      return;
    }
    ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "", new Runnable() {
      @Override
      public void run() {
        messageRecyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
      }
    }, 100);
  }

  /**
   * Plays a video by one of three routes. An empty fileName plays videoUrl directly. Otherwise
   * ChatPrefs is looked up with fileName as the key: a stored path plays at once. A missing path
   * shows the progress mask, downloads the file on an IO thread into the app files directory,
   * stores the resulting path, then hides the mask and plays on the UI thread. A second preview of
   * the same file therefore skips the download.
   */
  private void previewVideo(String fileName, String videoUrl) {
    if (EfixPatchProxy.proxyTwoArgs(fileName, videoUrl, this, 879).isPatched) {
      return;
    }
    if (TextUtils.isEmpty(fileName)) {
      Bundle b = new Bundle();
      b.putString("video_url", videoUrl);
      Router.build("video_play").with(b).go(getChatContext());
    } else {
      String str = ChatPrefs.getInstance().getString(fileName);
      if (TextUtils.isEmpty(str)) {
        showMessageWithFlag("", true);
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "", new Runnable() {
          @Override
          public void run() {
            ChatMediaUtils.downloadFile(videoUrl,
                NullSafeOps.safeGetFilesDir(AppContextProvider.getContext()).getAbsolutePath(),
                fileName, new ChatMediaUtils.DownloadCallback2() {
                  @Override
                  public void onDownloaded(String url, BaseDownloadInfo downloadInfo) {
                    // Built from the same files directory and fileName passed to downloadFile,
                    // joined by the separator, for example filesDir + "/clip.mp4" for fileName
                    // "clip.mp4". It must match the download target or the cached path points
                    // nowhere.
                    final String localPath = NullSafeOps.safeGetFilesDir(AppContextProvider.getContext()).getAbsolutePath() + File.separator + fileName;
                    ChatPrefs.getInstance().putString(fileName, localPath);
                    ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "", new Runnable() {
                      @Override
                      public void run() {
                        hideMask();
                        Bundle b = new Bundle();
                        b.putString("video_url", localPath);
                        Router.build("video_play").with(b).go(getChatContext());
                      }
                    });
                  }
                });
          }
        });
      } else {
        Bundle b = new Bundle();
        b.putString("video_url", str);
        Router.build("video_play").with(b).go(getChatContext());
      }
    }
  }

  /**
   * Form-posts a request for a human agent, with fixed type and host values and the current user's
   * uid from AppSession. The reply only passes to the default JsonCallback.onSuccess.
   */
  private void requestManualService() {
    if (EfixPatchProxy.proxyNoArgs(this, 891).isPatched) {
      return;
    }
    Map<String, String> params = new HashMap<>();
    NullSafeOps.safeMapPut(params, "chat_type_id", "26");
    NullSafeOps.safeMapPut(params, "chat_visitor_user_type", "25");
    NullSafeOps.safeMapPut(params, "chat_visitor_uid", AppSession.getInstance().getUserInfo().getUid());
    NullSafeOps.safeMapPut(params, "chat_cs_user_type", "26");
    NullSafeOps.safeMapPut(params, "chat_cs_host_id", "9");
    RequestUtil.postForm(
        "/api/orion/vangogh/cs/chat/call/manual/cs",
        null,
        params,
        new JsonCallback<StringResultEntity>() {
          // Calls super.onSuccess, the JsonCallback implementation, rather than this.onSuccess.
          // The overridden onSuccess delegates here, so calling it would loop forever.
          public void handleResult(int code, final StringResultEntity stringResultEntity) {
            super.onSuccess(code, stringResultEntity);
          }

          @Override
          public void onSuccess(int code, final StringResultEntity stringResultEntity) {
            this.handleResult(code, stringResultEntity);
          }
        }
    );
  }

  /**
   * Posts the chosen rating button for msgId. On a successful reply, it finds the message among
   * those already loaded in chatAdapter, replaces its info with result.info, and writes it back
   * through ImClient. If the message is not loaded, nothing changes locally.
   */
  private void submitRate(final String buttonId, final String msgId) {
    if (EfixPatchProxy.proxyTwoArgs(buttonId, msgId, this, 894).isPatched) {
      return;
    }
    Map<String, String> param = new HashMap<>();
    NullSafeOps.safeMapPut(param, "chatTypeId", "26");
    NullSafeOps.safeMapPut(param, "convUserType", "26");
    NullSafeOps.safeMapPut(param, "convUid", "9");
    NullSafeOps.safeMapPut(param, "msgId", msgId);
    NullSafeOps.safeMapPut(param, "buttonId", buttonId);
    RequestUtil.postWithHeaders(
        "/openapi/prairie/chat/message/callback",
        null,
        param,
        HttpCallService.getChatHeader(),
        new JsonCallback<JsonResultEntity>() {
          @Override
          public void onSuccess(int code, JsonResultEntity jsonResultEntity) {
            this.handleResult(code, jsonResultEntity);
          }

          public void handleResult(int code, JsonResultEntity jsonEntity) {
            if (jsonEntity != null && jsonEntity.success) {
              Message message = chatAdapter.findMessageByMsgId(msgId);
              if (message != null) {
                Logger.i("OfficialChatActivity", "updateByMsgId");
                message.setInfo(JsonHelper.getJsonObject(jsonEntity.result, "info"));
                ImClient.insertMessage(message);
              }
            }
          }
        }
    );
  }

  /**
   * Sends a JSON body with a fixed button id and template and nests the caller's formParams map
   * under "formParams". handleResult is empty, so the reply has no effect on the screen.
   */
  private void requestCourseDetail(Map<String, Object> formParams, final String msgId) {
    if (EfixPatchProxy.proxyTwoArgs(formParams, msgId, this, 897).isPatched) {
      return;
    }
    HashMap<String, Object> body = new HashMap<>();
    NullSafeOps.safeMapPut(body, "chatTypeId", "26");
    NullSafeOps.safeMapPut(body, "convUserType", "26");
    NullSafeOps.safeMapPut(body, "convUid", "9");
    NullSafeOps.safeMapPut(body, "buttonId", "get_course_detail");
    NullSafeOps.safeMapPut(body, "templateName", "mdkd_custom_service_link_template");
    NullSafeOps.safeMapPut(body, "msgId", msgId);
    NullSafeOps.safeMapPut(body, "formParams", formParams);
    RequestUtil.postWithBody(
        "/openapi/prairie/chat/message/callback",
        null,
        JSONFormatUtils.toJson(body),
        HttpCallService.getChatHeader(),
        new JsonCallback<JsonResultEntity>() {
          public void handleResult(int code, JsonResultEntity jsonEntity) {
          }

          @Override
          public void onSuccess(int code, JsonResultEntity jsonResultEntity) {
            this.handleResult(code, jsonResultEntity);
          }
        }
    );
  }

  /**
   * Posts a course-answer button tap for this message, using bizContext from its ext and its
   * msgId. The transparent progress mask shown before the request is hidden on both failure and
   * success, so a reply of either kind releases the screen. The message's info is replaced and
   * saved only when the reply holds a non-null "info".
   */
  private void submitCourseRate(String buttonId, final Message message) {
    if (EfixPatchProxy.proxyTwoArgs(buttonId, message, this, 901).isPatched) {
      return;
    }
    Map<String, Object> params = new HashMap<>();
    NullSafeOps.safeMapPut(params, "chatTypeId", "26");
    NullSafeOps.safeMapPut(params, "convUserType", "26");
    NullSafeOps.safeMapPut(params, "convUid", "9");
    NullSafeOps.safeMapPut(params, "templateName", "mdkd_course_answer_template");
    NullSafeOps.safeMapPut(params, "buttonId", buttonId);
    NullSafeOps.safeMapPut(params, "bizContext", message.getMessageExt().bizContext);
    NullSafeOps.safeMapPut(params, "msgId", message.getMsgId());
    showMessageWithFlag("", true, ProgressStyle.TRANSPARENT.label);
    RequestUtil.postWithBody(
        "/openapi/prairie/chat/message/callback",
        null,
        JSONFormatUtils.toJson(params),
        HttpCallService.getChatHeader(),
        new JsonCallback<JsonResultEntity>() {
          @Override
          public void onFailure(int type, String err) {
            OfficialChatActivity.this.hideMask();
          }

          @Override
          public void onSuccess(int code, JsonResultEntity jsonResultEntity) {
            this.handleResult(code, jsonResultEntity);
          }

          public void handleResult(int code, JsonResultEntity jsonEntity) {
            OfficialChatActivity.this.hideMask();
            if (jsonEntity != null && jsonEntity.success) {
              final JsonObject info = JsonHelper.getJsonObject(jsonEntity.result, "info");
              if (info != null) {
                message.setInfo(info);
                ImClient.insertMessage(message);
              }
            }
          }
        }
    );
  }

  /**
   * Works like submitCourseRate, except that templateName comes from the "key" field of the
   * message's own info, so one method serves any template that message carries.
   */
  private void submitCommonButton(String buttonId, final Message message) {
    if (EfixPatchProxy.proxyTwoArgs(buttonId, message, this, 907).isPatched) {
      return;
    }
    Map<String, Object> params = new HashMap<>();
    NullSafeOps.safeMapPut(params, "chatTypeId", "26");
    NullSafeOps.safeMapPut(params, "convUserType", "26");
    NullSafeOps.safeMapPut(params, "convUid", "9");
    NullSafeOps.safeMapPut(params, "templateName", JsonHelper.optString(message.getInfo(), "key"));
    NullSafeOps.safeMapPut(params, "buttonId", buttonId);
    NullSafeOps.safeMapPut(params, "bizContext", message.getMessageExt().bizContext);
    NullSafeOps.safeMapPut(params, "msgId", message.getMsgId());
    showMessageWithFlag("", true, ProgressStyle.TRANSPARENT.label);
    RequestUtil.postWithBody(
        "/openapi/prairie/chat/message/callback",
        null,
        JSONFormatUtils.toJson(params),
        HttpCallService.getChatHeader(),
        new JsonCallback<JsonResultEntity>() {
          @Override
          public void onFailure(int type, String err) {
            OfficialChatActivity.this.hideMask();
          }

          @Override
          public void onSuccess(int code, JsonResultEntity jsonResultEntity) {
            this.handleResult(code, jsonResultEntity);
          }

          public void handleResult(int code, JsonResultEntity jsonEntity) {
            OfficialChatActivity.this.hideMask();
            if (jsonEntity != null && jsonEntity.success) {
              final JsonObject info = JsonHelper.getJsonObject(jsonEntity.result, "info");
              if (info != null) {
                message.setInfo(info);
                ImClient.insertMessage(message);
              }
            }
          }
        }
    );
  }

  /**
   * Runs in this order: subscribe to "sendChatText" events, which onReceive handles; load the last
   * session's messages; attach the adapter to chatListener before registering it, so incoming
   * events find an adapter; set the default avatar resource; then post the base-info and
   * enter-conversation requests.
   */
  @Override
  public void beforeContentLoad() {
    if (EfixPatchProxy.proxyNoArgs(this, 889).isPatched) {
      return;
    }
    subscribeMessages(Arrays.asList("sendChatText"));
    chatAdapter.appendMessages(ImClient.getLastSessionMessages());
    chatListener.setChatAdapter(chatAdapter);
    ImClient.registerMessageListener(chatListener);
    avatarInfo.cacheVersion = R.drawable.ic_person;
    chatAdapter.setChatInfo(avatarInfo);
    RequestUtil.postForm(
        "/api/orion/vangogh/cs/chat/base/info",
        null, null,
        new JsonCallback<JsonResultEntity>() {
          // Also stores the parsed reply in the static ChatConfig.instance, which onDestroy
          // clears. The avatar fields are overwritten only with non-empty values, so the defaults
          // stay when the server sends none.
          public void handleChatInfo(int code, JsonResultEntity jsonEntity) {
            Logger.i("OfficialChatActivity", "result:" + jsonEntity.result);
            if (jsonEntity.result != null) {
              ChatConfig.instance = JSONFormatUtils.fromJson(jsonEntity.result, ChatConfig.class);
              String avatar = JsonHelper.getString(jsonEntity.result, "avatar");
              if (!TextUtils.isEmpty(avatar)) {
                avatarInfo.avatar = avatar;
              }
              String robotAvatar = JsonHelper.getString(jsonEntity.result, "robot_avatar");
              if (!TextUtils.isEmpty(robotAvatar)) {
                avatarInfo.robotAvatar = robotAvatar;
              }
              chatAdapter.notifyDataSetChanged();
              boolean buttonShow = JsonHelper.getBoolean(jsonEntity.result, "manual_button_show_switch");
              // When the server enables the manual button, the list gets 46 dp of bottom padding,
              // and with clipToPadding true, items are not drawn into that strip.
              if (buttonShow) {
                messageRecyclerView.setClipToPadding(true);
                messageRecyclerView.setPadding(0, 0, 0, ScreenUtil.dip2px(46.0f));
                NullSafeOps.safeSetVisibility(manualButton, View.VISIBLE);
              }
            }
          }

          @Override
          public void onSuccess(int code, JsonResultEntity jsonResultEntity) {
            this.handleChatInfo(code, jsonResultEntity);
          }
        }
    );
    // Announces entry into the conversation. chatTypeId is put here as the integer 26, while the
    // other requests in this class send the string "26". The reply only goes to the default
    // onSuccess.
    Map<String, Object> params = new HashMap<>();
    NullSafeOps.safeMapPut(params, "chatTypeId", 26);
    NullSafeOps.safeMapPut(params, "convUid", "9");
    NullSafeOps.safeMapPut(params, "clientVersion", AppInfo.getBuildName());
    NullSafeOps.safeMapPut(params, "referPageName", "customerService");
    NullSafeOps.safeMapPut(params, "referPageSn", getPageSn());
    RequestUtil.postWithBody(
        "/openapi/prairie/chat/conv/enterConv",
        null,
        JSONFormatUtils.toJson(params),
        HttpCallService.getChatHeader(),
        new JsonCallback<StationBaseHttpEntity>() {
          public void handleResult(int code, StationBaseHttpEntity stationBaseHttpEntity) {
            super.onSuccess(code, stationBaseHttpEntity);
          }

          @Override
          public void onSuccess(int code, StationBaseHttpEntity stationBaseHttpEntity) {
            this.handleResult(code, stationBaseHttpEntity);
          }
        }
    );
  }

  @Override
  public int getLayoutId() {
    return R.layout.station_activity_official_chat;
  }

  @Override
  public void initViews() {
    if (EfixPatchProxy.proxyNoArgs(this, 868).isPatched) {
      return;
    }
    // STATE_HIDDEN keeps the keyboard closed when the screen opens, and ADJUST_RESIZE shrinks the
    // window while the keyboard is shown.
    getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    titleView = findViewById(R.id.title);
    messageRecyclerView = findViewById(R.id.rv_message);
    moreButton = findViewById(R.id.iv_more);
    moreButton.setOnClickListener(this);
    inputEditText = findViewById(R.id.et_input);
    sendButton = findViewById(R.id.tv_send);
    sendButton.setOnClickListener(this);
    keyboardLayout = findViewById(R.id.ll_keyboard);
    findViewById(R.id.navigation_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        OfficialChatActivity.this.onBackPressed();
      }
    });
    NullSafeOps.safeSetText(titleView, "");
    imageButton = findViewById(R.id.ll_image);
    imageButton.setOnClickListener(this);
    videoButton = findViewById(R.id.ll_record);
    videoButton.setOnClickListener(this);
    manualButton = findViewById(R.id.tv_manual);
    manualButton.setOnClickListener(this);
    toolPanel = findViewById(R.id.onl_tools);
    layoutManager = new LinearLayoutManager(getChatContext());
    messageRecyclerView.setLayoutManager(layoutManager);
    // With no item animator, prepending older messages or changing a message's info redraws items
    // without change animations.
    messageRecyclerView.setItemAnimator(null);
    chatAdapter = new ChatAdapter();
    chatAdapter.attachRecyclerView(messageRecyclerView);
    chatAdapter.setLoadMoreListener(this);
    chatAdapter.setCallbacks(actionHandler, scrollToBottomTask);
    messageRecyclerView.setAdapter(chatAdapter);
    inputEditText.requestFocus();
    inputEditText.setOnClickListener(this);
    inputEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int count, int after) {
      }

      // Only one of the more and send buttons is visible at a time. Send appears only while the
      // field holds at least one character.
      @Override
      public void afterTextChanged(Editable editable) {
        if (editable.length() > 0) {
          NullSafeOps.safeSetVisibility(moreButton, View.GONE);
          NullSafeOps.safeSetVisibility(sendButton, View.VISIBLE);
        } else {
          NullSafeOps.safeSetVisibility(moreButton, View.VISIBLE);
          NullSafeOps.safeSetVisibility(sendButton, View.GONE);
        }
      }
    });
    messageRecyclerView.addOnScrollListener(
        new RecyclerView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(RecyclerView view, int newState) {
            // 1: the user started dragging the list
            if (newState == 1) {
              // A keyboardLayout height different from the screen height is taken as the keyboard
              // being open. On a drag, the keyboard and tool panel close together.
              if (keyboardLayout.getHeight() != ScreenUtil.getScreenHeight() || toolPanel.getVisibility() == View.VISIBLE) {
                hideKeyboard(getChatContext(), inputEditText);
                NullSafeOps.safeSetVisibility(toolPanel, View.GONE);
              }
            }
          }
        }
    );
    // Created last, after the views are bound; onActivityResult forwards picker results to it.
    mediaPicker = new MediaChatComponent(this);
  }

  @Override
  public String getPageSn() {
    return "";
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (EfixPatchProxy.proxyThreeArgs(requestCode, resultCode, data, this, 877).isPatched) {
      return;
    }
    super.onActivityResult(requestCode, resultCode, data);
    // The base class handles the result first, then the picker receives every request code.
    mediaPicker.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onClick(View v) {
    if (EfixPatchProxy.proxyOneArg(v, this, 870).isPatched) {
      return;
    }
    // ClickThrottle gates every button in this handler, so quick repeated taps are dropped.
    if (!ClickThrottle.isThrottled()) {
      int vid = v.getId();
      if (vid == R.id.iv_more) {
        // The keyboard is hidden and the list scrolled first. The tool panel appears 100 ms later,
        // after the scroll task posted with the same delay.
        hideKeyboard(getChatContext(), inputEditText);
        scrollToBottom();
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "", new Runnable() {
          @Override
          public void run() {
            NullSafeOps.safeSetVisibility(toolPanel, View.VISIBLE);
          }
        }, 100);
      } else if (vid == R.id.et_input) {
        showKeyboard(getChatContext(), inputEditText);
        NullSafeOps.safeSetVisibility(toolPanel, View.GONE);
        scrollToBottom();
        EventTracker.track(
            "",
            getPageParams(),
            null,
            true
        );
      } else if (vid == R.id.ll_image) {
        mediaPicker.pickMedia(1);
      } else if (vid == R.id.ll_record) {
        mediaPicker.pickMedia(2);
      } else if (vid == R.id.tv_send) {
        // The text is read and the field cleared before sending. Clearing fires the TextWatcher,
        // which brings back the more button.
        String content = inputEditText.getText().toString();
        inputEditText.setText("");
        ImClient.sendTextMessage(content);
        sentTexts.add(content);
      } else if (vid == R.id.tv_manual) {
        // Sends a fixed text and marks the manual request. Unlike the "contact" action, it does
        // not call requestManualService.
        ImClient.sendTextMessage("联系人工客服");
        EventTracker.track(
            "",
            getPageParams(),
            null,
            true
        );
        manualServiceRequested = true;
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (EfixPatchProxy.proxyOneArg(savedInstanceState, this, 867).isPatched) {
      return;
    }
    super.onCreate(savedInstanceState);
    // When the migration switch is on and ChatDbMigrator still needs to migrate, the user is told
    // via toast, migration is started and reported, and the screen closes. The method goes on
    // after finish(), because nothing returns there.
    if (AbUtils.isDatabaseMigrate() && ChatDbMigrator.needMigrate()) {
      ToastUtil.showShort("数据正在迁移中, 请稍后打开页面");
      ChatDbMigrator.migrateIfNeeded();
      ChatDbMigrator.reportMigrationNotFinished("in_official_chat");
      finish();
    }
  }

  /**
   * Teardown order: unregister the listener so no events reach a dead adapter, then clear the
   * shared ChatConfig.instance. Logs are uploaded only when the switch is on and a human agent was
   * requested. sentTexts is reported as its list string, for example "[hi, thanks]" for two sends.
   * super.onDestroy runs last.
   */
  @Override
  public void onDestroy() {
    if (EfixPatchProxy.proxyNoArgs(this, 882).isPatched) {
      return;
    }
    ImClient.unregisterMessageListener(chatListener);
    ChatConfig.instance = null;
    if (AbUtils.isChatUploadLog() && manualServiceRequested) {
      XlogUploadManager.getInstance().upload(XlogUtil.generateUploadInfo());
    }
    if (AbTest.isTrue("ab_pro_feedback_report_50800", true)) {
      ChatReporter.reportAnswer(
          "",
          sentTexts.toString(),
          "",
          -1,
          ""
      );
    }
    super.onDestroy();
  }

  /**
   * Pages older messages using the current first message as the anchor. With no first message,
   * loading is marked complete and closed for good. Otherwise history is read on an IO thread and
   * applied on the UI thread after 500 ms.
   */
  @Override
  public void onLoadMore() {
    if (EfixPatchProxy.proxyNoArgs(this, 913).isPatched) {
      return;
    }
    Logger.i("OfficialChatActivity", "load more");
    final Message firstMessage = chatAdapter.getFirstMessage();
    if (firstMessage == null) {
      chatAdapter.setLoadComplete(true);
      chatAdapter.setHasMore(false);
    } else {
      ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "", new Runnable() {
        @Override
        public void run() {
          final List<Message> messages = ImClient.getHistoryMessages(firstMessage);
          ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "", new Runnable() {
            @Override
            public void run() {
              if (!messages.isEmpty()) {
                chatAdapter.prependMessages(messages);
                // Scrolls to the prepended count plus one. For example, 3 fetched messages scroll
                // to position 4, near the item that was on top before.
                layoutManager.scrollToPosition(NullSafeOps.safeListSize(messages) + 1);
              }
              chatAdapter.setLoadComplete(true);
              // hasMore follows whether this batch was non-empty, so the first empty batch stops
              // further load-more calls.
              chatAdapter.setHasMore(!messages.isEmpty());
            }
          }, 500);
        }
      });
    }
  }

  /**
   * Handles the "sendChatText" event subscribed in beforeContentLoad. The switch chooses whether
   * the text sits directly in data or under its "payload" object. An absent payload or empty text
   * sends nothing.
   */
  @Override
  public void onReceive(JsonMessage message) {
    if (EfixPatchProxy.proxyOneArg(message, this, 884).isPatched) {
      return;
    }
    super.onReceive(message);
    if (NullSafeOps.safeStringEquals("sendChatText", message.name)) {
      JSONObject payload;
      if (AbTest.isTrue("ab_fix_send_chat_text_51800", true)) {
        payload = message.data;
      } else {
        payload = message.data.optJSONObject("payload");
      }
      if (payload != null) {
        String text = payload.optString("text");
        if (!TextUtils.isEmpty(text)) {
          ImClient.sendTextMessage(text);
        }
      }
    }
  }
}
