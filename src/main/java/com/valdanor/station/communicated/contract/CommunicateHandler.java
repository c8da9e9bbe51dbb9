package com.valdanor.station.communicated.contract;

import android.support.v4.app.FragmentActivity;

import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.station.communicated.view.RequestBindTelDialog;

/**
 * Steps the screens that contact addressees share.
 */
public class CommunicateHandler {

    /**
     * Contacting an addressee needs a phone bound to the station: asks for it with the request
     * dialog. The callback gets "true" when the user agrees to bind one, "false" when they cancel
     * (nothing when the dialog is dismissed by a tap outside).
     */
    public static void checkBindTel(Consumer<String> callback, FragmentActivity activity) {
        RequestBindTelDialog dialog = new RequestBindTelDialog();
        dialog.setCallback(callback);
        dialog.show(activity.getSupportFragmentManager(), "RequestBindTelDialog");
    }
}
