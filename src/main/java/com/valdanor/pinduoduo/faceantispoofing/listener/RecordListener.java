/*
 * Declares start, stop and error callbacks for a recording.
 */
package com.valdanor.pinduoduo.faceantispoofing.listener;

public interface RecordListener {

  void onRecordStart();

  void onRecordStop();

  void onRecordError(int errorCode);

}
