/*
 * Message center page: builds a MsgTabListComponent in msg_list_container, seeds its unread count
 * from the unreadCount argument, and refreshes it on the first resume and each time the fragment
 * is shown again. The host supplies a MessageCallback through setMsgListener and calls
 * refreshMessage after a message screen returns, which marks that message read via MsgService and
 * refreshes its row with announcement set to 0.
 */
package com.valdanor.station.msg;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.R;
import com.valdanor.station.base.fragment.PDDStationFragment;
import com.valdanor.station.msg.adapter.MessageCallback;
import com.valdanor.station.msg.adapter.MessageEventListener;
import com.valdanor.station.msg.list.MsgTabListComponent;
import com.valdanor.station.msg.bean.Message;
import com.valdanor.station.msg.service.MsgService;

/**
 * 消息主页面。
 */
public class MsgMainTabListFragment extends PDDStationFragment {

  // AB 开关 fix_tab_refresh_cnt_51600
  public static boolean refreshCountEnabled = true;

  private ViewGroup container;

  /**
   * Passed to the list component when the view is built; setting a new one afterwards does not
   * reach an existing component.
   */
  private MessageCallback listener;

  private MsgTabListComponent adapter;

  private View tipView;
  /**
   * False from the constructor, set true in onCreate and cleared by the first onResume, so only
   * that onResume refreshes the list.
   */
  private boolean needsRefresh;

  public MsgMainTabListFragment() {
    if(EfixPatchProxy.dispatchNoArgs(this,617).isSupported){
      return;
    }
    needsRefresh = false;
  }

  @Override
  public String getDefaultPageSn() {
    return "110574";
  }

  @Override
  public void applyHiddenState(boolean hidden) {
    super.applyHiddenState(hidden);
  }

  private void updateMessage(Message message, int position) {
    if (adapter != null) {
      adapter.refreshMessage(message, position);
    }
  }

  public void setMsgListener(MessageCallback callback) {
    listener = callback;
  }

  public void refreshMessage(String mallId, final long msgId, final int pos) {
    // A negative id or position is ignored.
    if ( msgId < 0 || pos < 0) {
      return;
    }

    MessageEventListener messageEventListener = new MessageEventListener() {
      @Override
      public void onItemEvent(Message message, final int position, long msgId) {
        if (adapter != null) {
          adapter.showUnreadCount(position, "item_refresh");
        }
        if (message != null){
          message.setAnnouncement(0);
        }
        updateMessage(message, position);
      }
    };
    MsgService.getInstance().markRead(mallId, msgId, pos, messageEventListener);
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    // AB 开关
    refreshCountEnabled = AbTest.isTrue("fix_tab_refresh_cnt_51600", true);

    // refreshCountEnabled is static, so the value just read applies to every instance; it is set
    // even when there is no inflater and no view is returned.
    if (inflater == null) {
      return null;
    }
    View view = inflater.inflate(R.layout.station_fragment_msg_main, container, false);
    tipView = view.findViewById(R.id.pdd_txt_tip);
    this.container = view.findViewById(R.id.msg_list_container);
    if (tipView != null) {
      NullSafeOps.safeSetVisibility(tipView, View.VISIBLE);
    }
    // Without msg_list_container no list, back button or title is set up, but the inflated view is
    // still returned.
    if (this.container != null) {
      this.container.setVisibility(View.VISIBLE);
      adapter = new MsgTabListComponent(this.container.getContext(), listener, 0);
      adapter.setPageParams(getHeaders());
      View tabListView = adapter.createView(this.container.getContext(), this.container);
      this.container.addView(tabListView);
      adapter.setListVisible(true);
      // unreadCount comes from the arguments, which MsgMainActivity fills from its intent extras,
      // and defaults to 0 when absent.
      adapter.showUnreadCount(getArguments() != null? getArguments().getInt("unreadCount", 0) : 0, "page_route");
      view.findViewById(R.id.top_layout_toolbar_left).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
              final Context mContext = getContext();
              if (mContext instanceof Activity) {
                ((Activity) mContext).finish();
              }
            }
          });
      TextView viewTitle = view.findViewById(R.id.tv_title);
      NullSafeOps.safeSetText(viewTitle, "消息中心");
    }
    return view;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    if(EfixPatchProxy.dispatchOneArg(savedInstanceState,this,618).isSupported){
      return;
    }
    // Marks the first onResume after creation to refresh the list.
    needsRefresh = true;
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    if(EfixPatchProxy.dispatchOneArg(hidden ? (byte) 1 : (byte) 0,this,622).isSupported){
      return;
    }
    super.onHiddenChanged(hidden);
    // Becoming visible always refreshes, whatever needsRefresh says; the flag is only logged.
    if (!hidden) {
      PLog.i("MsgListFragment", "isRefresh: " + needsRefresh);
      if (adapter != null) {
        adapter.refresh();
      }
    }
  }

  @Override
  public void onResume() {
    if(EfixPatchProxy.dispatchNoArgs(this,621).isSupported){
      return;
    }
    super.onResume();
    PLog.i("MsgListFragment", "isRefresh: " + needsRefresh);
    if (needsRefresh) {
      if (adapter != null) {
        adapter.refresh();
      }
      needsRefresh = false;
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    if(EfixPatchProxy.dispatchTwoArgs(view, savedInstanceState,this,620).isSupported){
      return;
    }
    super.onViewCreated(view, savedInstanceState);
    PLog.i("MsgListFragment", " uid: %s", AppSession.getInstance().getUser().getUid());
  }
}
