/*
 * Lists the device's videos from MediaStore, newest first, in a four-column grid, and lets the
 * user preview and pick one. beforeContentLoad checks storage permission; loadImagesAsync then
 * queries the content resolver on an IO thread and hands the list to the adapter on the UI thread.
 * Tapping a cell adds an ImagePreviewFragment over the content view, and a back press removes that
 * preview before it leaves the screen. Each method that consults EfixPatchProxy first uses the
 * proxy's result in place of the rest of its body when the proxy reports isPatched.
 */
package com.valdanor.station.rural.foundation.picture_select;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.uikit.util.PermissionUtils;

import java.util.ArrayList;

public class PictureSelectActivity extends BaseStationActivity implements VideoSelectAdapter.OnItemClickListener {
    private VideoSelectAdapter adapter;
    private RecyclerView recyclerView;
    private TextView titleText;
    private Fragment previewFragment;

    /**
     * Runs the query built from the getters below and turns each cursor row into a MediaItem; a
     * null cursor yields an empty list. This runs off the UI thread.
     */
    private ArrayList<MediaItem> dispatchAppForeground() {
        PatchResult patch = EfixPatchProxy.dispatchNoArgs(this, 1593);
        if (patch.isPatched) {
            return (ArrayList) patch.result;
        }
        ArrayList<MediaItem> list = new ArrayList<>();
        Cursor cursor = getContentResolver().query(getContentUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MediaItem luxImageItem = readImageItem(cursor);
                list.add(luxImageItem);
            }
            // The cursor is closed after the last row is read; this step is skipped only when the
            // query returned null.
            cursor.close();
        }
        return list;
    }

    @Override
    public int getLayoutId() {
        return R.layout.station_activity_imagepicker;
    }

    private MediaItem readImageItem(Cursor cursor) {
        PatchResult patch = EfixPatchProxy.dispatchOneArg(cursor, this, 1597);
        if (patch.isPatched) {
            return (MediaItem) patch.result;
        }
        // These column names are the values of the DATA, MIME_TYPE, BUCKET_ID,
        // BUCKET_DISPLAY_NAME, DURATION and DATE_TAKEN constants in the projection.
        String path = cursor.getString(cursor.getColumnIndex("_data"));
        String mime = cursor.getString(cursor.getColumnIndex("mime_type"));
        Integer bucketId = cursor.getInt(cursor.getColumnIndex("bucket_id"));
        String bucketName = cursor.getString(cursor.getColumnIndex("bucket_display_name"));
        long duration = cursor.getLong(cursor.getColumnIndex("duration"));
        long dateTaken = cursor.getLong(cursor.getColumnIndex("datetaken"));
        MediaItem item = new MediaItem();
        item.setPath(path);
        item.setMimeType(mime);
        item.setBucketId(bucketId);
        item.setBucketName(bucketName);
        item.setDuration(duration);
        item.setDateTaken(dateTaken);
        return item;
    }


    private void loadImagesAsync() {
        if (EfixPatchProxy.dispatchNoArgs(this, 1601).isPatched) {
            return;
        }
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "PictureSelectActivity#load", new Runnable() {
            @Override
            public void run() {
                // Both threads check isFinishing again, so a closing activity neither runs the
                // query nor touches the adapter.
                if (isFinishing()) return;
                final ArrayList<MediaItem> lits = dispatchAppForeground();
                Logger.i("PictureSelectActivity", "list: " + NullSafeOps.safeArrayListSize(lits));

                // Items are added and announced together on the UI thread.
                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "PictureSelectActivity#load2", new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        // adapter is created in initViews. addItems appends without notifying, so
                        // the explicit notify is needed for the grid to redraw.
                        adapter.addItems(lits);
                        adapter.notifyDataSetChanged();

                    }
                });

            }

        });
    }

    @Override
    public void beforeContentLoad() {
        if (EfixPatchProxy.dispatchNoArgs(this, 1590).isPatched) {
            return;
        }
        // With permission already granted, the load starts at once; otherwise it starts from the
        // success callback, and a refusal calls onBackPressed, which falls through to the base
        // back handling because no preview is open yet.
        if (PermissionUtils.hasStationPermissions(false)) {
            loadImagesAsync();
        } else {
            PermissionUtils.requestStorage(new PermissionManager.CallBack() {
                                               @Override
                                               public void onFailedCallBack() {
                                                   onBackPressed();
                                               }

                                               @Override
                                               public void onSuccessCallBack() {
                                                   loadImagesAsync();
                                               }
                                           }
                    , true, false);
        }
    }

    @Override
    public void initViews() {
        if (EfixPatchProxy.dispatchNoArgs(this, 1585).isPatched) {
            return;
        }
        titleText = findViewById(R.id.tv_title);
        NullSafeOps.safeSetText(titleText, "视频");
        View backBtn = findViewById(R.id.back_button_container);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = findViewById(R.id.rv_image_imager);

        // Four columns per row; the 60-view cache keeps recently scrolled cells bound.
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(60);
        adapter = new VideoSelectAdapter(this);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }


    /**
     * Builds a new array on each call; readImageItem reads these six columns by name.
     */
    public String[] getProjection() {
        return new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_TAKEN,};
    }

    /**
     * No selection and no arguments, so every video row in external storage is returned.
     */
    public String getSelection() {
        return null;
    }

    public String[] getSelectionArgs() {
        return null;
    }

    public String getSortOrder() {
        // Sorts by date taken, newest first.
        return MediaStore.Video.Media.DATE_TAKEN + " desc";
    }

    public Uri getContentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When the proxy reports isPatched, super.onCreate is skipped as well.
        if (EfixPatchProxy.dispatchOneArg(savedInstanceState, this, 1581).isPatched) {
            return;
        }
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onItemClick(View v, int pos) {
        if (EfixPatchProxy.dispatchTwoArgs(v, pos, this, 1602).isPatched) {
            return;
        }
        // pos comes from getAdapterPosition at click time; getItem returns null for a header slot,
        // so nothing opens there.
        MediaItem item = adapter.getItem(pos);
        if (item != null) {
            Fragment fragment = new ImagePreviewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("path", item.getPath());
            fragment.setArguments(bundle);
            // The preview is added over android.R.id.content with an empty tag, and the reference
            // is kept so onBackPressed can remove it.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "").commit();
            previewFragment = fragment;
        }
    }

    @Override
    public void onBackPressed() {
        if (EfixPatchProxy.dispatchNoArgs(this, 1604).isPatched) {
            return;
        }
        // While a preview is held, the back press only removes it; when none is held, the activity
        // handles the press normally.
        if (previewFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(previewFragment).commit();
            previewFragment = null;
        } else {
            super.onBackPressed();
        }

    }
}
