/*
 * Int outcomes of a preview-size change, numbered 13 to 22, with default class retention. Success
 * is 13, not 0, so test a result against CHANGE_PREVIEW_SIZE_OK rather than against zero.
 */
package com.valdanor.pdd_av_foundation.androidcamera.enums;

public @interface ChangePreviewSizeResult {
  int CHANGE_PREVIEW_SIZE_OK = 13;
  int CHANGE_PREVIEW_SIZE_INVALIAD = 14;
  int CHANGE_PREVIEW_SIZE_SAME = 15;
  int CHANGE_PREVIEW_SIZE_UNSUPPORTED = 16;
  int CHANGE_PREVIEW_SIZE_REFUSE = 17;
  int CHANGE_PREVIEW_SIZE_CHANGING = 18;
  int CHANGE_PREVIEW_SIZE_CLOSE = 19;
  int CHANGE_PREVIEW_SIZE_INTERRUPT = 20;
  int CHANGE_CAMERA_OPEN_ERROR = 21;
  int CHANGE_CAMERA_INVALID_STATUS = 22;
}
