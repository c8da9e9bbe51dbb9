/*
 * Hosts MsgMainTabListFragment in fragment_container and relays message clicks and results between
 * them. The callback handed to the fragment supplies the fragment's headers as tracking params and
 * records the last clicked id, position and mall id; an OK result with data for request code 300
 * then asks the fragment to refresh that message.
 */
package com.valdanor.station.msg;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.android.efix.EfixPatchProxy;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.msg.adapter.MessageCallback;

import java.util.Map;

/**
 * 消息中心页面，承载 {@link MsgMainTabListFragment}。
 */
public class MsgMainActivity extends BaseStationActivity {

  private String lastMessageSn;
  private long lastMessageId;
  private int lastPosition;
  private MsgMainTabListFragment fragment;

  @Override
  public void initViews() {
    if(EfixPatchProxy.dispatchNoArgs(this,648).isSupported){
      return;
    }
    FragmentManager fragmentManager = getSupportFragmentManager();
    // A fragment already in the container, such as one the fragment manager restored, is reused
    // and only gets the new callback; otherwise a new one is added with the intent's extras as
    // arguments.
    Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
    MessageCallback messageCallback = new MessageCallback() {
      @Override public Map<String, String> getTrackParams() {
        // Relies on this.fragment, which both branches below assign.
        return MsgMainActivity.this.fragment.getHeaders();
      }

      @Override public void reportClick(long msgId, int pos, String mallId) {
        lastPosition = pos;
        lastMessageId = msgId;
        lastMessageSn = mallId;
      }
    };
    if (fragment == null) {
      this.fragment = new MsgMainTabListFragment();
      this.fragment.setMsgListener(messageCallback);
      this.fragment.setArguments(getIntent().getExtras());

      fragmentManager.beginTransaction().add(
          R.id.fragment_container, this.fragment).commit();
    } else {
      this.fragment = (MsgMainTabListFragment) fragment;
      this.fragment.setMsgListener(messageCallback);
    }
  }

  @Override
  public int getLayoutId() {
    return R.layout.station_activity_msg_main;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(EfixPatchProxy.dispatchThreeArgs(requestCode, resultCode, data,this,624).isSupported){
      return;
    }
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK && requestCode == 300
        && data != null && !isDestroyed()) {
      if (fragment != null) {
        fragment.refreshMessage(lastMessageSn, lastMessageId, lastPosition);
      }
    }
  }
}
