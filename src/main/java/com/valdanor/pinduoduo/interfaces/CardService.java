/*
 * Declares card-related module operations: showing card dialogs, and fetching user card data
 * through callbacks.
 */
package com.valdanor.pinduoduo.interfaces;

import android.content.Context;
import android.graphics.Bitmap;

import com.valdanor.router.ModuleService;

public interface CardService extends ModuleService {

    /**
     * Declares no methods, so it only marks the callback type.
     */
    interface UserCardCountCallback {
    }

    void popupCardTotalDialog(Context context,int totalCount);

    void popupCardAndMedalDialog(Context context, Bitmap userAvatar, String cardRole);

    void getCancelCardUserType(final Context context, ResultCallback<String> callback);

    void getUserCardCount(final String uid, final UserCardCountCallback callback);
}
