/*
 * Lets a chat screen pick or capture media and send it into the conversation that ImClient
 * addresses. pickMedia first secures storage permission, then camera permission, and re-enters
 * itself after each grant. It finally shows a chooser that reports a file path back into
 * photoPath. onActivityResult then routes by request code: 10002 and 20002 send the stored
 * photoPath as image or video, 10003 resolves an image path from the returned URI, and 20001
 * resolves a video path through UriUtil. The same instance must receive both calls, since
 * photoPath is held in a field between them.
 */
package com.valdanor.station.personal.chat;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.station.personal.chat.Message.ImageMessage;
import com.valdanor.station.personal.chat.Message.VideoMessage;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.uikit.util.PhotoUtils;
import com.valdanor.station.uikit.util.UriUtil;

public class MediaChatComponent {

    private Context context;
    /**
     * Path reported by the chooser callback, read later by the 10002 and 20002 result branches.
     */
    private String photoPath;
    /**
     * Path resolved from a result URI; resolvePathFromIntent resets it to null at the start of
     * each call.
     */
    private String resultPath;

    /**
     * The context must be a FragmentActivity, since pickMedia casts it to show the chooser; it
     * also supplies the content resolver for URI queries.
     */
    public MediaChatComponent(Context context) {
        this.context = context;
    }

    /**
     * Each grant callback calls pickMedia again, so the checks rerun in order: storage, then
     * camera, then the chooser. A denial only logs and stops.
     */
    public void pickMedia(int requestCode) {
        if (!PermissionUtils.hasStationPermissions(true)) {
            PermissionUtils.requestStorage(new PermissionManager.CallBack() {
                @Override
                public void onFailedCallBack() {
                    PLog.i("MediaChatComponent", "request permission fail");
                }

                @Override
                public void onSuccessCallBack() {
                    PLog.i("MediaChatComponent", "request permission success");
                    pickMedia(requestCode);
                }
            }, true, true);
            return;
        }

        if (!PermissionUtils.hasCameraPermission()) {
            PermissionUtils.requestStationPermissions(new PermissionManager.CallBack() {
                @Override
                public void onFailedCallBack() {
                    PLog.i("MediaChatComponent", "request permission fail");
                }

                @Override
                public void onSuccessCallBack() {
                    PLog.i("MediaChatComponent", "request permission success");
                    pickMedia(requestCode);
                }
            }, true, Manifest.permission.CAMERA);
            return;
        }

        // The chooser hands back the chosen output path through setPhotoPath rather than returning
        // it.
        PhotoUtils.showChooser((FragmentActivity) context,
                path -> setPhotoPath(path), requestCode);
    }

    /**
     * If ActivityResult intent's data is Uri.
     *
     * @param data The data of onActivityResult.
     */
    private void resolvePathFromIntent(Intent data) {
        // Cleared first so that a URI matching no branch leaves null instead of a previous result.
        resultPath = null;
        Uri uri = data.getData();
        // Document URIs are resolved by provider. For media documents an id such as "image:42" is
        // split on ":" and the images table is queried with "_id=42". For downloads a numeric id
        // such as "17" is appended to the public downloads URI. A document URI from any other
        // authority leaves resultPath null.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if (NullSafeOps.safeStringEquals(
                    "com.android.providers.media.documents", uri.getAuthority())) {
                String id = NullSafeOps.safeStringSplit(docId, ":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                resultPath = queryDataColumn(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if (NullSafeOps.safeStringEquals(
                    "com.android.providers.downloads.documents", uri.getAuthority())) {
                // Download document ids are parsed as longs; a non-numeric id is queried
                // through the document uri itself.
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"),
                            UnboxGuard.unboxLong(Long.valueOf(docId)));
                    resultPath = queryDataColumn(contentUri, null);
                } catch (NumberFormatException e) {
                    resultPath = queryDataColumn(uri, null);
                }
            }
        } else if (NullSafeOps.safeStringEquals("content", uri.getScheme())) {
            // If is content uri.
            resultPath = queryDataColumn(uri, null);
        }
    }

    /**
     * Reads the DATA column of the first row only. It returns null when the query yields no
     * cursor, no rows or no such column, and it closes the cursor whenever one is returned.
     */
    private String queryDataColumn(Uri uri, String selection) {
        Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null);
        String path = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0) {
                    path = cursor.getString(index);
                }
            }
            cursor.close();
        }
        return path;
    }

    private void sendImageMessage(String photoPath) {
        // Images and videos go to the same user, conversation and chat key that ImClient uses for
        // text.
        ImageMessage.sendImage(photoPath, true, ImClient.getStationUserId(),
                ImClient.getConversationId(), ImClient.getChatBizKey());
    }

    private void sendVideoMessage(String photoPath) {
        VideoMessage.sendVideo(photoPath,
                ImClient.getStationUserId(),
                ImClient.getConversationId(),
                ImClient.getChatBizKey());
    }

    private void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results send nothing, whatever the request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 10002:
                sendImageMessage(photoPath);
                break;
            case 10003:
                resolvePathFromIntent(data);
                // resultPath is null if the URI matches no known authority or scheme; sendImage
                // then sends nothing.
                sendImageMessage(resultPath);
                break;
            case 20001:
                // A null intent skips sending for this request code.
                if (data != null) {
                    resultPath = UriUtil.getPathFromUri(context, data.getData());
                    sendVideoMessage(resultPath);
                }
                break;
            case 20002:
                // Uses the path stored from the chooser, as for 10002, but sends it as a video.
                sendVideoMessage(photoPath);
                break;
            default:
        }
    }
}
