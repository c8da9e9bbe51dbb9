package com.media.tronplayer;

import android.os.Bundle;
import android.os.Message;

/**
 * Callback surface toward the native layer; handleMessage carries a tag next to each Message.
 */
public interface IMessenger {

  //interact with native layer
  boolean onNativeInvoke(int what, Bundle bundle);

  //handle a message with its tag
   void handleMessage(Message msg,String tag);
}
