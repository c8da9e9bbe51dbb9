/*
 * Declares social module operations for sharing, friend requests, friend management and inbox
 * registration, with integer source codes identifying where a share started.
 */
package com.valdanor.pinduoduo.interfaces;

import android.content.Context;
import android.util.Pair;

import com.valdanor.router.ModuleService;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface IMService extends ModuleService {
    /**
     * Share-source codes 1 to 7, each naming the screen or prompt that started a share.
     */
    int SHARE_FROM_ACTIVE_APPLICATION_ADD_FRIEND = 1;
    int SHARE_FROM_CONTACT_ALERT = 2;
    int SHARE_FROM_CONTACT_SEARCH_ALERT = 3;
    int SHARE_FROM_MY_FRIEND_ADD_FRIEND = 4;
    int SHARE_FROM_ACTIVE_APPLICATION_ALERT = 5;
    int SHARE_FROM_TIMELINE_FOOTER_ADD_FRIEND = 6;
    int SHARE_FROM_OTHER_ADD_FRIEND = 7;
    String APP_SOCIAL_INVITE_WX_FRIEND = "app_social_invite_wx_friend";

    /**
     * Source-retained marker for the share-source parameter; it is dropped at compile time and
     * lists no allowed values, so it documents intent without enforcing the 1 to 7 range.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface SocialShareFrom {
    }

    interface ShareCallback {
    }

    /**
     * Declares no methods, so it only marks the callback type.
     */
    interface DeleteFriendCallback {
    }

    void doShare(Context context);

    void doShare(Context context, @SocialShareFrom int scene);

    void doShare(Context context, final ShareCallback callback);

    void ignoreRecFriend(Context context, String uid);

    void registerInbox();

    void showAddFriendDialog(Context context, String uid, int sceneFrom);

    void showAddFriendDialog(Context context, String uid, int sceneFrom, ResultCallback<Pair<Boolean, String>> addFriendCallback);

    void requestFriendSendList(Context context, int page, int pageNum, ResultCallback<String> resultCallback);

    void acceptFriend(Context context, String uid, String personRemarkName, String tag, String tip, ResultCallback<Pair<Boolean, String>> addFriendCallback);

    void acceptFriendByOneKey(Context context, String uid, String personRemarkName, String tag, String tip, String uidContentImpr, String webImpr, ResultCallback<Pair<Boolean, String>> addFriendCallback);

    void reqFriendOperation(Context context, List<String> targetList, int operation, ResultCallback<Boolean> callback);

    void deleteFriend(Context context, String uid, DeleteFriendCallback callback);

    /**
     * Default body does nothing, so implementations that do not override it ignore share-image
     * requests.
     */
    default void createShareImage(final Context context, boolean isHasQrCode){}
}
