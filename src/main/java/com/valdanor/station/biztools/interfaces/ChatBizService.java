/*
 * Module service that delivers the unread chat count asynchronously through a callback.
 */
package com.valdanor.station.biztools.interfaces;

import com.valdanor.router.ModuleService;
import com.valdanor.station.functional.ResultCallback;

public interface ChatBizService extends ModuleService {
  void getUnReadCount(ResultCallback<Integer> callback);
}
