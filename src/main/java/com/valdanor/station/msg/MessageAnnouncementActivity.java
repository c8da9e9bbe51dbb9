/*
 * Shows announcement messages through a MsgListComponent built inside msg_list_container. The list
 * component reports the last clicked message id and position back here; when an OK result with
 * data comes back for request code 300, that message is marked read through MsgService and passed
 * back to the list with its announcement flag set to 1. The list is refreshed on the first resume
 * after initViews.
 */
package com.valdanor.station.msg;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.msg.adapter.MessageCallback;
import com.valdanor.station.msg.adapter.MessageEventListener;
import com.valdanor.station.msg.list.MsgListComponent;
import com.valdanor.station.msg.bean.Message;
import com.valdanor.station.msg.service.MsgService;

import java.util.Map;

public class MessageAnnouncementActivity extends BaseStationActivity {

  private static final String TAG = "MessageAnnouncementActivity";
  private ViewGroup listContainer;

  private boolean needsRefresh;
  private MsgListComponent adapter;

  @Override
  public int getLayoutId() {
    return R.layout.station_activity_message_announcement;
  }

  @Override
  public void initViews() {
    // When the dispatch reports the call as supported, the body is skipped; the same guard opens
    // most methods here.
    if(EfixPatchProxy.dispatchNoArgs(this,615).isSupported){
      return;
    }
    TextView viewTitle = findViewById(R.id.tv_title);
    NullSafeOps.safeSetText(viewTitle, "运营提醒");
    findViewById(R.id.top_layout_toolbar_left).setOnClickListener(this::onBackClick);
    listContainer = findViewById(R.id.msg_list_container);
    // Makes the next onResume refresh the list once.
    needsRefresh = true;
  }

  @Override
  public String getPageSn() {
    return "110574";
  }

  @Override
  public void beforeContentLoad() {
    if(EfixPatchProxy.dispatchNoArgs(this,625).isSupported){
      return;
    }
    super.beforeContentLoad();
    // loadData needs listContainer from initViews; if it is still null, it logs and builds no
    // list.
    loadData();
  }

  @Override
  public void handleIntent(Intent intent) {
    if(EfixPatchProxy.dispatchOneArg(intent,this,655).isSupported){
      return;
    }
    super.handleIntent(intent);
    if (intent == null) {
      return;
    }
    // Any non-null intent leaves an OK result with an empty Intent for whichever screen started
    // this one.
    setResult(Activity.RESULT_OK, new Intent());
  }

  public void loadAnnouncements(String pushMsgId, final long msgId, final int pos) {
    if(EfixPatchProxy.dispatchThreeArgs(pushMsgId, msgId, pos,this,678).isSupported){
      return;
    }
    // A negative id or position is ignored. lastMessageId and lastPosition start at 0, so a result
    // before any click still marks id 0 at position 0.
    if (msgId < 0 || pos < 0) {
      return;
    }

    MessageEventListener messageEventListener = new MessageEventListener() {
      @Override
      public void onItemEvent(Message message, final int position, long msgId) {
        if (MessageAnnouncementActivity.this.adapter != null) {
          MessageAnnouncementActivity.this.adapter.showUnreadCount(String.valueOf(msgId));
          if (message != null) {
            message.setAnnouncement(1);
          }
          updateMessage(message, position);
        }
      }
    };
    MsgService.getInstance().markRead(pushMsgId, msgId, pos, messageEventListener);
  }

  private void updateMessage(Message message, int position) {
    if(EfixPatchProxy.dispatchTwoArgs(message, position,this,685).isSupported){
      return;
    }
    if (this.adapter != null) {
      adapter.addMessage(message);
    }
  }

  private void loadData() {
    if(EfixPatchProxy.dispatchNoArgs(this,658).isSupported){
      return;
    }
    if (listContainer == null) {
      PLog.e(TAG, "loadData: null!");
      return;
    }
    adapter = new MsgListComponent(listContainer.getContext(),
        new MessageCallback() {

          @Override
          public Map<String, String> getTrackParams() {
            return getPageParams();
          }

          // Remembers the clicked message so onActivityResult can mark it read; mallId is not kept
          // here.
          @Override public void reportClick(long msgId, int pos, String mallId) {
            lastPosition = pos;
            lastMessageId = msgId;
          }

        }, 1);
    View view = adapter.createView(listContainer.getContext(), listContainer);
    listContainer.addView(view);
    adapter.setUnreadVisible(true);
    PLog.i(TAG, "loadData ");
  }

  private int lastPosition;
  private long lastMessageId;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(EfixPatchProxy.dispatchThreeArgs(requestCode, resultCode, data,this,670).isSupported){
      return;
    }
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK && requestCode == 300
        && data != null && !isDestroyed()) {
      loadAnnouncements("", lastMessageId, lastPosition);
    }
  }

  @Override
  public void onResume() {
    if(EfixPatchProxy.dispatchNoArgs(this,687).isSupported){
      return;
    }
    super.onResume();
    if (needsRefresh) {
      needsRefresh = false;
      if (adapter != null) {
        adapter.refresh();
      }
    }
  }

  private void onBackClick(View view) {
    if(EfixPatchProxy.dispatchOneArg(view,this,689).isSupported){
      return;
    }
    finish();
  }
}
