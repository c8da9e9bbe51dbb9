/*
 * Bottom sheet with camera, album and cancel rows, built on StationBaseDialog. initView inflates
 * dialog_choose_photo, finds the three rows and binds this dialog as their click listener. onClick
 * drops throttled taps and routes the camera and album rows to the callbacks given to
 * setCallbacks, each called with an empty string. The window fills the screen width at the bottom
 * and closes on back or on a touch outside.
 */
package com.valdanor.station.send.signUploader;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.functional.BooleanCallback;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

/**
 * 选择拍照或相册的底部弹窗
 */
@Deprecated
public class UnpickChoosePhotoDialog extends StationBaseDialog implements View.OnClickListener {

    private TextView cameraView;
    private TextView cancelView;
    private TextView albumView;

    private BooleanCallback<String> cameraCallback;
    private BooleanCallback<String> albumCallback;


    /**
     * albumView is null-checked but the other two are not, so the layout must contain tv_photo and
     * tv_cancel.
     */
    private void bindListeners() {
        if (albumView != null) {
            albumView.setOnClickListener(this);
        }
        cameraView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    /**
     * Both helpers fire their callback with an empty string, because the dialog has no path of its
     * own to pass.
     */
    private static void callAlbum(BooleanCallback callback) {
        callback.onCallback("");
    }

    private static void callCamera(BooleanCallback callback) {
        callback.onCallback("");
    }

    /**
     * onClick passes these to ConsumerUtil.acceptIfNonNull, so they should be set before the
     * dialog is shown.
     */
    public void setCallbacks(BooleanCallback<String> cameraCallback, BooleanCallback<String> albumCallback) {
        this.albumCallback = albumCallback;
        this.cameraCallback = cameraCallback;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_choose_photo, container, false);
        cancelView = view.findViewById(R.id.tv_cancel);
        cameraView = view.findViewById(R.id.tv_photo);
        albumView = view.findViewById(R.id.tv_album);
        // Listeners are bound only after all three lookups, because bindListeners reads these
        // fields.
        bindListeners();
        return view;
    }

    @Override
    public void onClick(View v) {
        // A throttled tap is dropped entirely, including a tap on cancel.
        if (ClickThrottle.isThrottled()) {
            return;
        }
        if (v.getId() == R.id.tv_cancel) {
            dismiss();
        } else if (v.getId() == R.id.tv_photo) {
            // Camera and album taps do not dismiss here; the PhotoPicker handlers dismiss the
            // dialog after launching their intent.
            ConsumerUtil.acceptIfNonNull(cameraCallback,UnpickChoosePhotoDialog::callCamera);
        } else if (v.getId() == R.id.tv_album) {
            ConsumerUtil.acceptIfNonNull(albumCallback,UnpickChoosePhotoDialog::callAlbum);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Back dismisses through the fragment, and the key event is still passed on to the
                // Dialog afterwards.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    UnpickChoosePhotoDialog.this.dismiss();
                }
                return super.dispatchKeyEvent(event);
            }
        };
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (null != window) {
            // -1 and -2 are the standard MATCH_PARENT width and WRAP_CONTENT height, so with
            // bottom gravity the sheet spans the bottom of the screen.
            window.setLayout(-1, -2);
            window.setGravity(Gravity.BOTTOM);
            // setStatusBarColor needs Lollipop, and it needs the draws-system-bar-backgrounds flag
            // added first to take effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.black_333333));
            }
        }
        return dialog;
    }
}
