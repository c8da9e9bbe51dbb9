// Stand-in for the face SDK's UI layer (see baseui.FaceAuthManager): the app rewords the check's
// failure dialogs.
package com.valdanor.pinduoduo.baseui.listener;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.ui.FaceDialogInfo;

public interface DialogInfoParser {
    FaceDialogInfo parseDialogInfo(FaceDialogInfo dialogInfo);
}
