/*
 * Builds and drives one page of the batch sign list, for either page 0 or page 1. createView
 * inflates the page, wires its buttons and fills the list through reloadList. reloadList rebuilds
 * the parallel lists groups and groupKeys from the shared BatchSignStore package map and hands
 * them to the adapter. Each store key is split on "_": the first part is a time string, and the
 * second part, read as a boolean, picks the page (true for 1, false for 0). Selection lives on the
 * items themselves, and refreshSelectState turns it into selectedCount and the count label.
 * Upload, save-to-album and delete all act on what is checked.
 */
package com.valdanor.station.send_home.batch_sign;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.R;
import com.valdanor.station.send_home.CardViewHolder;
import com.valdanor.station.send_home.SendHomeData;
import com.valdanor.station.uikit.BottomOffsetDecoration;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.util.fileop.SaveInToOutTask;
import com.valdanor.station.util.storage.ImageSource;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as the card listener for its view holders, so cards can call refreshSelectState when
 * their checked state changes.
 */
public class SendHomeListComponent implements CardViewHolder.CardListener {

    private RecyclerView recyclerView;
    private BatchSignHomeAdapter adapter;
    private View bottomBar;
    private TextView countText;
    private TextView uploadButton;
    private ImageView selectAllIcon;
    private TextView moreButton;
    /**
     * Page index used only by doSaveToAlbum and deleteSelected to filter store keys;
     * setCurrentPosition sets it, while list building and upload use the position captured in
     * createView.
     */
    private int currentPosition;
    private BatchSignPagerAdapter.PageCallback callback;
    private FragmentActivity activity;
    /**
     * Holds the most recent save task so a new save is refused while it still has pending saves.
     */
    private SaveInToOutTask albumSaver;
    /**
     * Counts only checked non-environment items; refreshSelectState recomputes it, and it gates
     * upload, save and delete.
     */
    private int selectedCount = 0;
    /**
     * Parallel to groupKeys: reloadList rebuilds both and sorts each by descending time, and the
     * adapter receives them together.
     */
    private List<List<SendHomeData.PackageItem>> groups = new ArrayList<>();
    private List<String> groupKeys = new ArrayList<>();

    /**
     * The position passed here is captured by the upload handler and the adapter callbacks, so
     * each view stays bound to one page for its lifetime.
     */
    public View createView(Context context, FragmentActivity activity, int position, BatchSignPagerAdapter.PageCallback callback) {
        this.activity = activity;
        this.callback = callback;
        View view = LayoutInflater.from(context).inflate(R.layout.batch_sign_upload_list, null);
        recyclerView = view.findViewById(R.id.single_pic_recycler_view);
        bottomBar = view.findViewById(R.id.bottom_bar_container);

        selectAllIcon = view.findViewById(R.id.tv_select_all);
        selectAllIcon.setSelected(false);
        // The icon's selected state is both the toggle input and the display; refreshSelectState
        // later overwrites it from the real item states.
        selectAllIcon.setOnClickListener(this::onSelectAllClick);

        countText = view.findViewById(R.id.tv_count);

        moreButton = view.findViewById(R.id.tv_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendBatchOperateMoreDialog dialog = new SendBatchOperateMoreDialog();
                dialog.setOperateListener(new SendBatchOperateMoreDialog.OperateListener() {
                    @Override
                    public void onOperate(int opType) {
                        PLog.i("SendHomeListComponent", "sendBatchOperateMoreDialog opType: " + opType);
                        // opType 2000 starts the permission-checked album save and 1000 opens the
                        // delete confirmation; other values are only logged.
                        if(opType == 2000) {
                            saveWithPermission();
                        } else if(opType == 1000) {
                            showDeleteDialog();
                        }

                    }
                });
                dialog.show(activity.getSupportFragmentManager(), "SendBatchOperateMoreDialog");
            }
        });

        uploadButton = view.findViewById(R.id.tv_start_scan);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Throttling drops rapid repeat taps so one selection is not uploaded twice.
                if(ClickThrottle.isThrottled()) {
                    return;
                }
                // selectedCount excludes environment items, so a selection made only of
                // environment items is refused with a toast.
                if (selectedCount <= 0) {
                    ToastUtil.showInActivity(activity, "请先选择要上传签收的面单");
                    return;
                }

                PLog.i("SendHomeListComponent", "upload sign count: " + selectedCount);

                // Tallies checked, intercepted items with a non-empty waybill code by
                // interceptTypeDesc; items with an empty description share one fixed default
                // label. For example, two items described "A" and one with no description give
                // {"A": 2, default: 1} and interceptCount 3.
                HashMap<String, Integer> map = new HashMap<>();
                boolean hasIntercept = false;
                int interceptCount = 0;
                Iterator<List<SendHomeData.PackageItem>> groupIterator = NullSafeOps.safeListIterator(groups);
                while (groupIterator.hasNext()) {
                    List<SendHomeData.PackageItem> listData = groupIterator.next();
                    if(listData == null) {
                        continue;
                    }
                    Iterator<SendHomeData.PackageItem> itemIterator = NullSafeOps.safeListIterator(listData);
                    while (itemIterator.hasNext()) {
                        SendHomeData.PackageItem item = itemIterator.next();
                        // Unchecked, null and code-less items are not counted, matching what the
                        // selection count shows.
                        if (item == null || TextUtils.isEmpty(item.waybillCode) || !item.isChecked()) {
                            continue;
                        }

                        if(item.intercepted) {
                            hasIntercept = true;
                            interceptCount += 1;
                            if(TextUtils.isEmpty(item.interceptTypeDesc)) {
                                NullSafeOps.safeHashMapPut(map, "代收/到付件",
                                        NullSafeOps.safeHashMapGet(map, "代收/到付件") == null ? 1
                                                : (UnboxGuard.unboxInt((Integer) NullSafeOps.safeHashMapGet(map, "代收/到付件")) + 1));
                            } else {
                                NullSafeOps.safeHashMapPut(map, item.interceptTypeDesc,
                                        NullSafeOps.safeHashMapGet(map, item.interceptTypeDesc) == null ? 1
                                                : (UnboxGuard.unboxInt((Integer) NullSafeOps.safeHashMapGet(map, item.interceptTypeDesc)) + 1));
                            }
                        }
                    }
                }

                // The warning dialog appears only on page 1 and only when at least one intercepted
                // item is checked; every other case uploads at once with type 0.
                if(position == 1 && hasIntercept) {
                    PLog.i("SendHomeListComponent", "selectWayCount: %s, countIntercept: %s; map: %s", selectedCount, interceptCount, map);
                    StringBuilder sb = new StringBuilder();
                    sb.append("共选择").append(selectedCount).append("件，其中");
                    Iterator<Map.Entry<String, Integer>> iterator = map.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry<String, Integer> entry = iterator.next();
                        String key = entry.getKey();
                        // Entries are appended in HashMap iteration order, joined with a
                        // full-width comma, and the text ends with a caution phrase.
                        sb.append(UnboxGuard.unboxInt(entry.getValue())).append("件是").append(key);
                        if(iterator.hasNext()) {
                            sb.append("，");
                        }
                    }
                    sb.append("，请谨慎操作");

                    StandardNormalDialog dialog = new StandardNormalDialog();
                    // The built text goes through formatSafely with selectedCount and
                    // interceptCount as arguments before being shown as the dialog body.
                    dialog.setContent("拦截件", SafeCalls.formatSafely(sb.toString(), selectedCount, interceptCount),
                            "确认出库", "取消出库");
                    dialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                        @Override
                        public boolean onConfirm() {
                            // Confirming uploads with type 1, the only path that passes a non-zero
                            // type.
                            upload(1,  position);
                            return true;
                        }

                        @Override
                        public boolean onCancel() {
                            // Cancelling still uploads, but with type 0, the same as the path with
                            // no intercepted items.
                            upload(0, position );
                            return true;
                        }
                    });
                    dialog.show(activity.getSupportFragmentManager(), "BatchSignDeleteDialog");
                } else {
                    upload(0, position);
                }
            }
        });

        // The adapter must exist before reloadList runs, because reloadList calls adapter.setData
        // and notifyDataSetChanged.
        adapter = new BatchSignHomeAdapter(position);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new BottomOffsetDecoration(ScreenUtil.dip2px(8)));
        recyclerView.setAdapter(adapter);

        // Runs last so the select-all icon, count text and adapter it touches are already set up.
        reloadList(position);
        return view;
    }

    /**
     * Asks for confirmation before deleting; the work is done by deleteSelected, bound as the
     * dialog listener.
     */
    private void showDeleteDialog() {
        if(ClickThrottle.isThrottled()) { return; }
        if(selectedCount <= 0) {
            ToastUtil.showInActivity(activity, "请先选择要删除的面单");
            return;
        }
        PLog.i("SendHomeListComponent", "onDelete: " + selectedCount);
        StandardNormalDialog dialog = new StandardNormalDialog();
        dialog.setContentWithSplit("确认删除吗？",
                "删除后，待签收面单将签收失败",
                "确认", "取消", true);
        // The method reference's boolean result is returned to the dialog; deleteSelected always
        // returns true.
        dialog
                .setListener(this::deleteSelected);

        dialog.show(activity.getSupportFragmentManager(), "BatchSignDeleteDialog");
    }

    /**
     * Saves directly when station permissions are already held, otherwise after a successful
     * storage request; a refused request is only logged.
     */
    private void saveWithPermission() {
        if (!PermissionUtils.hasStationPermissions(true)) {
            PermissionUtils.requestStorage(new PermissionManager.CallBack() {
                @Override
                public void onFailedCallBack() {
                    PLog.i("SendHomeListComponent", "onFailedCallBack");
                }

                @Override
                public void onSuccessCallBack() {
                    PLog.i("SendHomeListComponent", "onSuccessCallBack");
                    doSaveToAlbum();
                }
            }, true, true);
        } else {
            doSaveToAlbum();
        }
    }

    /**
     * Collects the files of every group on the current page that has at least one checked item,
     * checks the size limit, then starts an asynchronous save task.
     */
    private void doSaveToAlbum() {
        if(ClickThrottle.isThrottled()) {
            return;
        }

        // Refuses to start while the previous task still reports pending saves, so two saves never
        // run together.
        if(albumSaver != null && albumSaver.hasPendingSaves()) {
            PLog.i("SendHomeListComponent", "is saving, return");
            return;
        }

        if(selectedCount <= 0) {
            ToastUtil.showInActivity(activity, "请先选择要保存的面单");
            return;
        }

        PLog.i("SendHomeListComponent", "doSaveToAlbum: " + selectedCount);

        // Keys are filtered the same way reloadList filters them, but against currentPosition
        // instead of the captured page position.
        List<String> selectedKeys = new ArrayList<>();
        Map<String, List<SendHomeData.PackageItem>> pkgMap = BatchSignStore.getInstance().getPackageMap();

        for(Map.Entry<String, List<SendHomeData.PackageItem>> entry : pkgMap.entrySet()) {
            String key = entry.getKey();
            if (entry == null || entry.getValue() == null || TextUtils.isEmpty(key)) {
                continue;
            }
            String[] strings = NullSafeOps.safeStringSplit(key, "_");
            if(strings == null || strings.length != 2) {
                continue;
            }
            if(SafeCalls.parseBooleanSafely(strings[1])) {
                if(currentPosition != 1) {
                    continue;
                }
            } else if(currentPosition != 0) {
                continue;
            }

            // One checked item is enough to select the whole group; the break stops after the
            // first match so a key is added once.
            Iterator<SendHomeData.PackageItem> iterator = NullSafeOps.safeListIterator(entry.getValue());
            while (iterator.hasNext()) {
                SendHomeData.PackageItem singleItem = iterator.next();
                if (singleItem != null && singleItem.isChecked()) {
                    selectedKeys.add(entry.getKey());
                    break;
                }
            }
        }

        // Takes savePath from every non-null item in the chosen groups, checked or not and
        // environment items included, so whole groups are saved.
        List<String> paths = new ArrayList<>();
        Iterator<String> iterator = NullSafeOps.safeListIterator(selectedKeys);
        while (iterator.hasNext()) {
            String key = iterator.next();
            List<SendHomeData.PackageItem> groups = NullSafeOps.safeMapGet(pkgMap, key);
            if(groups != null) {
                for(int i = 0; i< NullSafeOps.safeListSize(groups); i++) {
                    SendHomeData.PackageItem item = NullSafeOps.safeListGet(groups, i);
                    if(item == null) {
                        continue;
                    }

                    paths.add(item.savePath);
                }
            }
        }


        // The limit applies only when there are more than 100 paths, more than one group and the
        // A/B flag is on. For example, one group of 150 images is still saved, while two groups of
        // 60 (120 paths) are refused with a toast.
        int maxPicCount = 100;
        int failMinGroupCount = 1;
        if(NullSafeOps.safeListSize(paths) > maxPicCount && NullSafeOps.safeListSize(selectedKeys) > failMinGroupCount
                && AbTest.isTrue("ab_pro_save_to_sd_50200", true)) {
            ToastUtil.showWithContext(activity, "最多可选" + maxPicCount + "张图片，超过最大保存数量请重试");
            return;
        }

        // The callback shows the success toast only when the saved count equals the total; any
        // failure shows the retry toast.
        albumSaver = new SaveInToOutTask(paths, ImageSource.SEND_BATCH, new SaveInToOutTask.SaveCallback() {
            @Override
            public void onSaveResult(int all, int cnt, boolean success) {
                PLog.i("SendHomeListComponent", "all: " + all + ", cnt: " + cnt + ", success: " + success);
                if (success) {
                    if (all == cnt) {
                        ToastUtil.showWithContext(activity, "已保存至本地相册");
                    }
                } else {
                    ToastUtil.showWithContext(activity, "保存失败 请重试");
                }
            }
        });
        albumSaver.saveFiles();

    }
    /**
     * Passes groups and the page position to SendBatchSignUtils, which reports back an action type
     * and a sign count.
     */
    private void upload(int type, int position) {
        SendBatchSignUtils.checkUploadUrlAndQueryBatchSign(false, type, groups, position, new SendBatchSignUtils.BatchSignListener() {
            @Override
            public void onSignResult(int actionType, int signCount) {
                // The reported actionType is used as the page index to reload, which rebuilds
                // groups from the store after signing.
                reloadList(actionType);

                // The page callback is told about the change only when something was signed with
                // action type 0.
                if(signCount > 0 && actionType == 0) {
                    if(callback != null) {
                        callback.onDataChanged();
                    }
                }
            }
        }, activity);
    }

    /**
     * Finds every group on the current page with a checked item, deletes the files of all its
     * items and removes the group's key from the store, then saves and reloads. Deletion is by
     * whole group, so unchecked items in a selected group go too.
     */
    private boolean deleteSelected() {
        List<String> tracingNos = new ArrayList<>();
        Map<String, List<SendHomeData.PackageItem>> pkgMap = BatchSignStore.getInstance().getPackageMap();

        Iterator<Map.Entry<String, List<SendHomeData.PackageItem>>> tempIterator = pkgMap.entrySet().iterator();
        while (tempIterator.hasNext()) {
            Map.Entry<String, List<SendHomeData.PackageItem>> entry = tempIterator.next();
            String key = entry.getKey();
            if (entry == null || entry.getValue() == null || TextUtils.isEmpty(key)) {
                continue;
            }
            String[] strings = NullSafeOps.safeStringSplit(key, "_");
            if(strings == null || strings.length != 2) {
                continue;
            }
            if(SafeCalls.parseBooleanSafely(strings[1])) {
                if(currentPosition != 1) {
                    continue;
                }
            } else if(currentPosition != 0) {
                continue;
            }

            // As in doSaveToAlbum, the first checked item marks the key and the break keeps it
            // from being added twice.
            Iterator<SendHomeData.PackageItem> iterator = NullSafeOps.safeListIterator(entry.getValue());
            while (iterator.hasNext()) {
                SendHomeData.PackageItem singleItem = iterator.next();
                if (singleItem != null && singleItem.isChecked()) {
                    tracingNos.add(entry.getKey());
                    break;
                }
            }
        }

        // 删除本地文件
        Iterator<String> iterator = NullSafeOps.safeListIterator(tracingNos);
        while (iterator.hasNext()) {
            String tracing = iterator.next();
            List<SendHomeData.PackageItem> groups = NullSafeOps.safeMapGet(pkgMap, tracing);
            if(groups == null) {
                continue;
            }

            Iterator<SendHomeData.PackageItem> groupIterator = NullSafeOps.safeListIterator(groups);
            while (groupIterator.hasNext()) {
                SendHomeData.PackageItem singleItem = groupIterator.next();
                if(singleItem == null) {
                    continue;
                }

                // File deletion runs asynchronously and is started before the map entries are
                // removed, while the items can still be reached through pkgMap.
                ImageUtils.deleteFileAsync(singleItem.savePath);
            }
        }

        // Keys are removed in a second pass over the collected list, so the map is never changed
        // while its entry set is being iterated.
        iterator = NullSafeOps.safeListIterator(tracingNos);
        while (iterator.hasNext()) {
            pkgMap.remove(iterator.next());
        }

        // Persists the reduced map before reloading so the stored state matches what the list
        // shows.
        BatchSignStore.getInstance().saveAllPackages();

        reloadList(currentPosition);
        ToastUtil.showInActivity(activity, "删除成功");
        return true;
    }

    /**
     * Flips the icon, then sets every non-null item, environment items included, to the new state;
     * for example, tapping while unselected checks all items on the page.
     */
    private void onSelectAllClick(View view) {

        boolean curIsSelected = selectAllIcon.isSelected();
        if(curIsSelected) {
            selectAllIcon.setSelected(false);
        } else {
            selectAllIcon.setSelected(true);
        }

        Iterator<List<SendHomeData.PackageItem>> outerIterator = NullSafeOps.safeListIterator(groups);
        while (outerIterator.hasNext()) {
            List<SendHomeData.PackageItem> listData = outerIterator.next();
            if(listData == null) {
                continue;
            }

            Iterator<SendHomeData.PackageItem> innerIterator = NullSafeOps.safeListIterator(listData);
            while (innerIterator.hasNext()) {
                SendHomeData.PackageItem item = innerIterator.next();
                if(item == null) {
                    continue;
                }

                item.setChecked(!curIsSelected);
            }
        }

        // Recomputes the icon from the items, so with no groups it ends unselected even right
        // after the toggle.
        refreshSelectState();
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds groups and groupKeys for the given page from the store, sorts both newest first,
     * reports the group count and hands the data to the adapter with fresh callbacks.
     */
    public void reloadList(int position) {

        // Both lists are cleared in place, so the adapter, which receives these same list objects,
        // sees the rebuilt content.
        groups.clear();
        groupKeys.clear();
        Iterator<Map.Entry<String, List<SendHomeData.PackageItem>>> iterator =
                BatchSignStore.getInstance().getPackageMap().entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, List<SendHomeData.PackageItem>>  entry = iterator.next();

            if (entry == null || entry.getValue() == null) {
                continue;
            }
            // 根据key区分好那个页面的数据
            String key = entry.getKey();
            if (TextUtils.isEmpty(key)) {
                continue;
            }

            // A key must split into exactly two parts; keys with any other shape are skipped and
            // never shown.
            String[] strings = NullSafeOps.safeStringSplit(key, "_");

            if(strings == null || strings.length != 2) {
                continue;
            }

            // When the second part reads as true the group belongs to page 1, otherwise to page 0;
            // for example, on page 0 "300_false" is kept and "300_true" is skipped.
            if(SafeCalls.parseBooleanSafely(strings[1])) {
                if(position != 1) {
                    continue;
                }
            } else if(position != 0) {
                continue;
            }

            List<SendHomeData.PackageItem> listData = new ArrayList<SendHomeData.PackageItem>();


            Iterator<SendHomeData.PackageItem> tempIterator1 = NullSafeOps.safeListIterator(entry.getValue());
            while (tempIterator1.hasNext()) {
                SendHomeData.PackageItem item = tempIterator1.next();
                if(item == null) {
                    continue;
                }

                // The first pass takes only non-environment items and gives each the key's time
                // part as homeTime; environment items are appended in a second pass.
                if(item.env) {
                    continue;
                }

                item.homeTime = strings[0];
                listData.add(item);
            }

            // 环境单放在最后
            Iterator<SendHomeData.PackageItem> tempIterator2 = NullSafeOps.safeListIterator(entry.getValue());
            while (tempIterator2.hasNext()) {
                SendHomeData.PackageItem item = tempIterator2.next();
                if(item == null) {
                    continue;
                }

                if(!item.env) {
                    continue;
                }

                listData.add(item);
            }

            // Each group and its time key are added together, keeping the two lists the same
            // length.
            groups.add(listData);
            groupKeys.add(strings[0]);
        }
        // Orders groups by the homeTime of their first item, parsed as a long, newest first; an
        // empty group or an empty homeTime counts as 0. For example, groups with times 500, 0 and
        // 300 sort as 500, 300, 0.
        Collections.sort(groups, new Comparator<List<SendHomeData.PackageItem>>() {
            @Override
            public int compare(List<SendHomeData.PackageItem> group1, List<SendHomeData.PackageItem> group2) {
                SendHomeData.PackageItem item1 = group1 != null && NullSafeOps.safeListSize(group1) > 0 ? NullSafeOps.safeListGet(group1, 0) : null;
                SendHomeData.PackageItem item2 = group2 != null && NullSafeOps.safeListSize(group2) > 0 ? NullSafeOps.safeListGet(group2, 0) : null;

                // homeTime为空时按0处理
                long startTime1 = item1 != null && !TextUtils.isEmpty(item1.homeTime) ? SafeCalls.parseLongSafely(item1.homeTime) : 0;
                long startTime2 = item2 != null && !TextUtils.isEmpty(item2.homeTime) ? SafeCalls.parseLongSafely(item2.homeTime) : 0;

                return Long.compare(startTime2, startTime1);
            }
        });

        // Sorts the time keys with the same descending rule so their order follows the groups'.
        Collections.sort(groupKeys, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                long startTime1 = SafeCalls.parseLongSafely(s1);
                long startTime2 = SafeCalls.parseLongSafely(s2);
                return Long.compare(startTime2, startTime1);
            }
        });

        // The group count is sent to the page callback as a string.
        if(callback != null) {
            callback.onUploadStatus("" + NullSafeOps.safeListSize(groups));
        }

        // These callbacks capture the page position, so every change made through them reloads the
        // same page.
        adapter.setData(groups, groupKeys, new BatchSignSingleAdapter.BatchSignCallback() {
            @Override
            public void onDataChanged() {
                refreshSelectState();
            }

            // Removes the first item anywhere in the store whose savePath equals picPath and
            // deletes that file; if the group is left with no non-environment item, its remaining
            // files are deleted and the whole key is removed.
            @Override
            public void onImageRemoved(String picPath) {
                PLog.i("SendHomeListComponent", "onDelete sub: " + picPath);
                Map<String, List<SendHomeData.PackageItem>> pkgMap = BatchSignStore.getInstance().getPackageMap();
                boolean isRemove = false;
                for(Map.Entry<String, List<SendHomeData.PackageItem>> entry : pkgMap.entrySet()) {
                    if (entry == null || entry.getValue() == null) {
                        continue;
                    }

                    Iterator<SendHomeData.PackageItem> iterator = NullSafeOps.safeListIterator(entry.getValue());
                    while (iterator.hasNext()) {
                        SendHomeData.PackageItem singleItem = iterator.next();

                        // break stops the list iterator right after the removal, so it never
                        // advances over the changed list.
                        if (singleItem != null && TextUtils.equals(singleItem.savePath, picPath)) {
                            entry.getValue().remove(singleItem);
                            ImageUtils.deleteFileAsync(singleItem.savePath);
                            isRemove = true;
                            break;
                        }
                    }

                    // Runs only for the entry that lost an item; an empty remaining list also
                    // counts as all environment and is removed.
                    if(isRemove) {

                        // 所有面单都是环境单移除
                        boolean allAreEnv = true;
                        Iterator<SendHomeData.PackageItem> envIterator = NullSafeOps.safeListIterator(entry.getValue());
                        while (envIterator.hasNext()) {
                            SendHomeData.PackageItem singleItem = envIterator.next();
                            if (singleItem != null && !singleItem.env) {
                                allAreEnv = false;
                            }
                        }

                        if(allAreEnv) {

                            Iterator<SendHomeData.PackageItem> removeIterator = NullSafeOps.safeListIterator(entry.getValue());
                            while (removeIterator.hasNext()) {
                                SendHomeData.PackageItem singleItem = removeIterator.next();
                                if(singleItem == null) {
                                    continue;
                                }
                                ImageUtils.deleteFileAsync(singleItem.savePath);
                            }
                            // Removing from pkgMap inside the for-each over its entry set is
                            // followed by an immediate return, so the loop never advances after
                            // the change.
                            pkgMap.remove(entry.getKey());
                        }

                        // Reloading, saving and refreshing happen before the early return so the
                        // path with a removal ends in the same state as the path with none.
                        reloadList(position);
                        BatchSignStore.getInstance().saveAllPackages();
                        refreshSelectState();
                        return;

                    }
                }


                // Reached when no item matched picPath; the list is still reloaded and the store
                // saved.
                reloadList(position);
                BatchSignStore.getInstance().saveAllPackages();
                refreshSelectState();
            }

            @Override
            public void onItemRemoved(SendHomeData.PackageItem item) {
                PLog.i("SendHomeListComponent", "onWaybillEdited, waybill: " + (item == null? "null" : item.waybillCode));
                reloadList(position);
                BatchSignStore.getInstance().saveAllPackages();
                refreshSelectState();
            }
        });


        adapter.notifyDataSetChanged();
        refreshSelectState();
    }


    /**
     * Affects only the page used by save and delete; it does not reload the list.
     */
    public void setCurrentPosition(int position) {
        this.currentPosition = position;
        PLog.i("SendHomeListComponent", "setCurrentPosition: " + position);

    }

    /**
     * Walks every item: checked items are counted as environment or waybill, and any unchecked or
     * null item clears the select-all flag.
     */
    @Override
    public void refreshSelectState() {
        boolean isSelectedAll = true;
        int selectedCountWaybill = 0;
        int selectedCountEnv = 0;

        Iterator<List<SendHomeData.PackageItem>> outerIterator = NullSafeOps.safeListIterator(groups);
        while (outerIterator.hasNext()) {
            List<SendHomeData.PackageItem> listData = outerIterator.next();
            if(listData == null) {
                continue;
            }

            Iterator<SendHomeData.PackageItem> innerIterator = NullSafeOps.safeListIterator(listData);
            while (innerIterator.hasNext()) {
                SendHomeData.PackageItem item = innerIterator.next();

                if(item != null && item.isChecked()) {

                    if(item.env) {
                        selectedCountEnv++;
                    } else {
                        selectedCountWaybill++;
                    }

                } else {
                    isSelectedAll = false;
                }
            }
        }

        // An empty page never shows select-all, even though no item cleared the flag.
        if(NullSafeOps.safeListSize(groups) == 0) {
            isSelectedAll = false;
        }

        PLog.i("SendHomeListComponent", "checkSelect: " + isSelectedAll);
        selectAllIcon.setSelected(isSelectedAll);
        // Only waybill items count toward selectedCount, which is what upload, save and delete
        // check.
        selectedCount = selectedCountWaybill;

        try {
            SpannableStringBuilder builder = new SpannableStringBuilder(selectedCountWaybill + "面单" + selectedCountEnv + "环境");
            ForegroundColorSpan greenSpan = new ForegroundColorSpan(Color.parseColor("#FF9C9C9C"));
            // The label reads waybill count, a two-character label, environment count, a
            // two-character label; the spans color only the two labels. For counts 12 and 3 the
            // text has 7 characters: the first span covers 2 to 4 and the second 5 to 7.
            int firstNumberEnd = ("" + selectedCountWaybill).length();
            builder.setSpan(greenSpan, firstNumberEnd, firstNumberEnd + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int secondNumberStart = ("" + selectedCountWaybill).length() + 2 + ("" + selectedCountEnv).length();
            int secondNumberEnd = ("" + selectedCountWaybill).length() + 4 + ("" + selectedCountEnv).length();
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF9C9C9C")), secondNumberStart, secondNumberEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            countText.setText(builder);
        }catch (Exception exception) {
            NullSafeOps.safeSetText(countText, selectedCountWaybill + "面单" + selectedCountEnv + "环境");
            PLog.e("SendHomeListComponent", "checkSelect: " + NullSafeOps.safeExceptionMessage(exception));
        }
    }
}
