/*
 * Lets the user pick up to maxCount device images and returns their paths. handleIntent may
 * override the limit from the "max_count" extra; initViews builds the three-column grid and the
 * selection listener; beforeContentLoad starts an IO task that queries MediaStore and hands the
 * rows to the adapter on the UI thread. selectedPhotos records paths in tap order, and the done
 * button returns them as the "multi_img" string array with RESULT_OK, while the close control
 * finishes without calling setResult.
 */
package com.valdanor.station.web;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.toast.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoChooseActivity extends BaseStationActivity {

    private List<String> selectedPhotos;
    private RecyclerView recyclerView;
    private TextView doneButton;
    private PhotoAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Defaults to 3 in the constructor; handleIntent keeps that default when the extra is absent.
     */
    private int maxCount;

    public PhotoChooseActivity() {
        if (EfixPatchProxy.proxyInstanceNoArgs(this, 3013).intercepted) {
            return;
        }
        selectedPhotos = new ArrayList<>();
        maxCount = 3;
    }

    private void scheduleAppBackground() {
        if (EfixPatchProxy.proxyInstanceNoArgs(this, 3019).intercepted) {
            return;
        }
        // Both the IO and the UI step bail out if the activity is finishing, so a closed picker
        // neither queries nor touches the adapter.
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "PhotoChooseActivity#load", new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                final List<PhotoItem> photoItems = queryImages();
                // Items are swapped on the UI thread right before the notify, so the list changes
                // together with notifyDataSetChanged.
                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "PhotoChooseActivity#load2", new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        adapter.updateItems(photoItems);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void initViews() {
        if (EfixPatchProxy.proxyInstanceNoArgs(this, 3017).intercepted) {
            return;
        }
        doneButton = this.findViewById(2131361973);
        recyclerView = this.findViewById(2131363031);
        findViewById(2131361898).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The array follows selection order, not grid order, and its length is the current
                // selection count.
                String[] datas = new String[NullSafeOps.safeListSize(selectedPhotos)];
                for (int i = 0; i < NullSafeOps.safeListSize(selectedPhotos); i++) {
                    datas[i] = (String) NullSafeOps.safeListGet(selectedPhotos, i);
                }
                Intent data = new Intent();
                data.putExtra("multi_img", datas);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        adapter = new PhotoAdapter(new OnItemSelectListener() {
            @Override
            public boolean onSelect(PhotoItem photo) {
                // Called after PhotoAdapter has already flipped photo.selected, so true means the
                // user is trying to add. E.g. with maxCount 3 and three paths chosen, a fourth tap
                // arrives as true: the toast shows, and returning false makes the adapter restore
                // the unchecked state. Deselecting at the limit passes because selected is false.
                if (NullSafeOps.safeListSize(selectedPhotos) == maxCount && photo.selected) {
                    ToastUtil.showInActivity(PhotoChooseActivity.this, "最多选择" + maxCount + "张图片");
                    return false;
                }
                if (photo.selected) {
                    selectedPhotos.add(photo.path);
                } else {
                    selectedPhotos.remove(photo.path);
                }
                // The button label shows the count only when something is selected, e.g. "完成(2)".
                if (NullSafeOps.safeListSize(selectedPhotos) == 0) {
                    NullSafeOps.safeSetText(doneButton, "完成");
                } else {
                    NullSafeOps.safeSetText(doneButton, "完成(" + NullSafeOps.safeListSize(selectedPhotos) + ")");
                }
                return photo.selected;
            }
        });
        recyclerView.addItemDecoration(new GridSpacingDecoration());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void beforeContentLoad() {
        if (EfixPatchProxy.proxyInstanceNoArgs(this, 3018).intercepted) {
            return;
        }
        super.beforeContentLoad();
        scheduleAppBackground();
    }

    @Override
    public void handleIntent(Intent intent) {
        if (EfixPatchProxy.proxyInstanceOneArg(intent, this, 3015).intercepted) {
            return;
        }
        super.handleIntent(intent);
        if (intent == null) {
            return;
        }
        // A missing extra keeps the current maxCount.
        maxCount = intent.getIntExtra("max_count", maxCount);
    }

    /**
     * Runs on the IO thread from scheduleAppBackground. It returns null, not an empty list, when
     * the cursor is null or empty; rows whose DATA path is not an existing file are skipped, and
     * the remaining list is reversed from cursor order.
     */
    public List<PhotoItem> queryImages() {
        PatchResult patchResult = EfixPatchProxy.proxyInstanceNoArgs(this, 3020);
        if (patchResult.intercepted) {
            return (List) patchResult.result;
        }
        List<PhotoItem> photoItems = new ArrayList<>();
        Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // No projection, selection or sort order is passed, so every column of every external
        // image row comes back in the provider's default order.
        Cursor cursor = getContentResolver().query(queryUri, null, null, null, null);
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
        // The finally block closes the cursor even if a column lookup throws.
        try {
        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            if (!NullSafeOps.safeFileExists(new File(path))) {
                continue;
            }
            PhotoItem item = new PhotoItem();
            item.path = path;
            photoItems.add(item);
            Log.i("PhotoChooseActivity", path);
        }
        } finally {
            cursor.close();
        }
        Collections.reverse(photoItems);
        return photoItems;
    }


    public interface OnItemSelectListener {
        boolean onSelect(PhotoItem photo);
    }

    /**
     * A non-static inner class, so each item holds a reference to the activity; PhotoAdapter and
     * the listener flip selected.
     */
    public class PhotoItem {
        public String path;
        public boolean selected = false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.photo_list;
    }

}
