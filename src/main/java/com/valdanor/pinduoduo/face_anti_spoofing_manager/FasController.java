/*
 * Host-facing controls: embed the camera view, start detection, route back presses and bind to a
 * lifecycle.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager;

import android.arch.lifecycle.LifecycleOwner;
import android.view.View;

public interface FasController {

    View getCameraView();

    void startDetect();

    void handleBackPressed();

    void attachLifeCycle(LifecycleOwner owner);
}
