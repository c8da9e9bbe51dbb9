/*
 * Feeds a RecyclerView of printers from four sections kept in a SectionRegistry: a title row shown
 * only while paired printers exist, one row per paired printer, one search header row, and one row
 * per discovered printer. The item count and view type come from the registry. Each adapter
 * position is turned back into a list index by subtracting its section's first position. Callers
 * add and remove devices through the public methods, which edit the two lists and send matching
 * change notifications. Discovery start and finish events set a flag that, after a 500 ms debounce
 * on the UI thread, starts or stops the scan animation on the header holder saved when it was
 * created.
 */
package com.valdanor.station.printer.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.biztools.utils.print.printer.PrinterUpgradeManager;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.printer.holder.PairedPrinterHolder;
import com.valdanor.station.printer.holder.PrinterBondHolder;
import com.valdanor.station.printer.holder.PrinterTitleHolder;
import com.valdanor.station.printer.holder.SearchPrinterHeaderHolder;
import com.valdanor.station.uikit.section.SectionRegistry;
import com.valdanor.station.uikit.widgets.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrinterAdapter extends RecyclerView.Adapter {

    private static final String TAG = "PrinterAdapter";
    /**
     * View types double as section ids: getItemViewType returns the section id at a position, and
     * onCreateViewHolder switches on the same values.
     */
    private static final int TYPE_PAIRED_DEVICE = 1;
    private static final int TYPE_FOUND_DEVICE = 2;
    private static final int TYPE_SEARCH_HEADER = 3;
    private static final int TYPE_PAIRED_DEVICE_TITLE = 4;
    /**
     * Printer type value that makes onBindViewHolder hand an upgrade-status callback to the
     * upgrade manager for a paired row.
     */
    private static final int STATION_PRINTER = 1;

    /**
     * Both lists are replaced by reference in setDevices and edited in place by the add and remove
     * methods, and the registry's count methods read their current sizes.
     */
    List<PrinterDevice> pairedDevices = new ArrayList();
    List<PrinterDevice> foundDevices = new ArrayList();
    /**
     * Starts true, so a header bound before any discovery event shows the scanning animation.
     */
    private boolean discovering = true;
    /**
     * A single Runnable instance, so removeUiTask can cancel a pending refresh before a new one is
     * queued.
     */
    private Runnable refreshTask;
    private View.OnClickListener clickListener;
    private Map<String, String> extras;

    private SectionRegistry sections = new SectionRegistry();
    /**
     * The last search header holder created; refreshHeaders drives its animation outside of
     * binding.
     */
    private SearchPrinterHeaderHolder searchHolder;

    public PrinterAdapter(View.OnClickListener listener) {
        // The title section depends on hasPairedDevices, the header section always counts one row,
        // and the paired and found sections size to their lists.
        sections.registerConditionalSection(TYPE_PAIRED_DEVICE_TITLE,this::hasPairedDevices);
        sections.registerSection(TYPE_PAIRED_DEVICE,this::getPairedCount);
        sections.registerSection(TYPE_SEARCH_HEADER,PrinterAdapter::getHeaderCount);
        sections.registerSection(TYPE_FOUND_DEVICE,this::getFoundCount);
        this.refreshTask = this::refreshHeaders;
        this.clickListener = listener;
    }

    /**
     * Maps an adapter position to a paired-list index by subtracting the paired section's first
     * position. For example, a first position of 1 and a position of 3 give index 2. It returns
     * null when the index falls outside the list, as it does for a position in another section.
     */
    private PrinterDevice getPairedDevice(int adapterPosition) {
        int i = adapterPosition - sections.getFirstPositionOf(TYPE_PAIRED_DEVICE);
        if (i >= 0&&i< NullSafeOps.safeListSize(pairedDevices)) {
            return (PrinterDevice) NullSafeOps.safeListGet(pairedDevices,i);
        }
        return null;
    }

    /**
     * Uses the same offset mapping for the found section; a position before the section or past
     * the end of the list gives null.
     */
    private PrinterDevice getFoundDevice(int adapterPosition) {
        int i = adapterPosition - sections.getFirstPositionOf(TYPE_FOUND_DEVICE);
        if (i >= 0&& i<NullSafeOps.safeListSize(foundDevices)) {
            return  (PrinterDevice) NullSafeOps.safeListGet(foundDevices,i);
        }
        return null;
    }

    /**
     * Runs only after the debounce delay, so it reads discovering at that moment and applies just
     * the latest state to searchHolder on the UI thread.
     */
    private void refreshHeaders() {
        if (discovering) {
            ConsumerUtil.acceptOnUiThread(searchHolder, PrinterAdapter::startSearchAnim);
        } else {
            ConsumerUtil.acceptOnUiThread(searchHolder, PrinterAdapter::stopSearchAnim);
        }
    }

    private static void stopSearchAnim(SearchPrinterHeaderHolder h) {
        h.stopScanAnimation();
    }

    private static void startSearchAnim(SearchPrinterHeaderHolder h) {
        h.startScanAnimation();
    }

    private int getFoundCount(){

        return NullSafeOps.safeListSize(foundDevices);
    }
    private static int getHeaderCount(){

        return 1;
    }

    private int getPairedCount(){
        return NullSafeOps.safeListSize(pairedDevices);
    }

    /**
     * Drives the conditional title section, so the title goes away once the last paired device is
     * removed.
     */
    private boolean hasPairedDevices(){
        return !pairedDevices.isEmpty();
    }


    /**
     * Removes one discovered device and animates only its row; an empty list or a device that
     * isn't listed leaves everything unchanged.
     */
    public void removeFoundDevice(PrinterDevice printerDevice) {
        Logger.i(TAG,"removeFoundDevice");
        // The removal must happen before notifyItemRemoved and notifyItemRangeChanged. That way the
        // range change covers only the rows that slid up:
        // for example, removing index 1 of 4 leaves 3, so 3 - 1 = 2 rows from that position are
        // refreshed.
        if(foundDevices.isEmpty()) return;
        int positionOfList = foundDevices.indexOf(printerDevice);
        if(positionOfList>=0){
            foundDevices.remove(positionOfList);
            // The list index plus the found section's first position gives the adapter row; for
            // example, a start of 4 and an index of 1 give row 5.
            int positionofAdapter = sections.getFirstPositionOf(TYPE_FOUND_DEVICE)+positionOfList;
            notifyItemRemoved(positionofAdapter);
            notifyItemRangeChanged(positionofAdapter,NullSafeOps.safeListSize(foundDevices)-positionOfList);
        }
    }

    @Override
    public int getItemCount() {
        // When the dispatch reports patched, its result replaces the registry's total.
        PatchResult patchResult = EfixPatchProxy.dispatch(this, 1187);
        if (patchResult.patched) {
            return (Integer) patchResult.result;
        }
        return sections.getItemCount();
    }

    @Override
    public int getItemViewType(int i) {
        PatchResult patchResult = EfixPatchProxy.dispatchOneArg(i, this, 1185);
        if (patchResult.patched) {
            return (Integer) patchResult.result;
        }
        return sections.getSectionIdAtPosition(i);
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    /**
     * A null paired list makes the whole call a no-op, so the found list is not replaced either.
     * Both lists are kept by reference, not copied, so later add and remove calls change the
     * caller's lists.
     */
    public void setDevices(List<PrinterDevice> pairedList, List<PrinterDevice> foundList) {
        if (pairedList==null) return;
        pairedDevices = pairedList;
        foundDevices = foundList;

        notifyDataSetChanged();
    }

    /**
     * Each discovery event cancels any queued refresh and queues a new one 500 ms later. Two
     * events within that window produce a single refresh, which uses the last flag value.
     */
    public void onBluetoothStartDiscovery(Context context, Intent intent) {

        discovering = true;
        ThreadPool.getInstance().removeUiTask(refreshTask);
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "PrinterAdapter#onBluetoothStartDiscovery", refreshTask, 500);

    }

    public void onBluetoothFinishDiscovery(Context context, Intent intent) {

        discovering = false;
        ThreadPool.getInstance().removeUiTask(refreshTask);
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "PrinterAdapter#onBluetoothFinishDiscovery", refreshTask, 500);
    }

    /**
     * Rebinds the device's row in place with a one-row range change. Nothing is removed from the
     * list, and a device that isn't listed is ignored.
     */
    public void notifyPairedRemoved(PrinterDevice bondedDevice) {
        Logger.i(TAG,"removeFoundDevice");
        if(pairedDevices.isEmpty()) return;
        int positionOfList = pairedDevices.indexOf(bondedDevice);
        if(positionOfList>=0){
            int positionOfAdapter = sections.getFirstPositionOf(TYPE_PAIRED_DEVICE)+positionOfList;
            notifyItemRangeChanged(positionOfAdapter,1);
        }
    }

    /**
     * Uses a full refresh rather than one removal notification, because removing the last paired
     * device also removes the title section and shifts every later row.
     */
    public void removePairedDevice(PrinterDevice printerDevice) {
        Logger.i(TAG,"removePairedDevice");
        int i = pairedDevices.indexOf(printerDevice);
        if (i>=0) {
            pairedDevices.remove(i);
            notifyDataSetChanged();
        }
    }

    /**
     * Duplicates, judged by contains and so by equals, are ignored. Adding the first paired device
     * also brings in the title section, hence the full refresh.
     */
    public void addPairedDevice(PrinterDevice printerDevice) {
        Logger.i(TAG,"addPairedDevice:"+printerDevice.getAddress());
        if (!pairedDevices.contains(printerDevice)) {
            pairedDevices.add(printerDevice);
            notifyDataSetChanged();
        }
    }

    /**
     * Appends a discovered device unless an equal one is already listed.
     */
    public void addFoundDevice(PrinterDevice printerDevice) {

        Logger.i(TAG,"addFoundDevice");

        if (!foundDevices.contains(printerDevice)) {

            foundDevices.add(printerDevice);
            // The end position is read after the add and passed to notifyItemInserted as the inserted row.
            int endPositionOfAdapter = sections.getEndPositionOf(TYPE_FOUND_DEVICE);
            notifyItemInserted(endPositionOfAdapter);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (EfixPatchProxy.dispatchTwoArgs(holder, position, this, 1182).patched) {
            return;
        }
        if (holder instanceof PairedPrinterHolder) {
            PairedPrinterHolder pairedPrinterHolder = (PairedPrinterHolder) holder;
            // Null when the position no longer maps to a paired device; it is still passed to
            // bindPrinter, but the upgrade callback is skipped.
            final PrinterDevice printerDevice = getPairedDevice(position);
            pairedPrinterHolder.bindPrinter(printerDevice);
            // 打印机升级状态变化时刷新对应条目
            if (printerDevice != null && printerDevice.getPrinterType() == STATION_PRINTER) {
                // Declared inside this bind so it captures this row's printerDevice; every bind of
                // a station printer hands a new instance to the upgrade manager.
                class UpgradeCheckCallback implements PrinterUpgradeManager.RomCallback {
                    private void removePairedAfterCheck(PrinterDevice printerDevice) {

                        notifyPairedRemoved(printerDevice);
                    }

                    private void removePairedAfterUpgrade(PrinterDevice printerDevice) {
                        notifyPairedRemoved(printerDevice);
                    }

                    @Override
                    public void onResult(boolean upgrade) {
                        // Reacts only to changes. An upgrade result while no retry is pending sets
                        // the flag and refreshes the row, and a no-upgrade result while one is
                        // pending clears it and refreshes again. Repeating the same result does
                        // nothing. Each refresh is posted to the UI thread, where adapter
                        // notifications run.
                        if (upgrade && !printerDevice.getRetryPending()) {
                            printerDevice.setRetryPending(true);
                            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "PrinterAdapter#checkUpgrade", () -> removePairedAfterUpgrade(printerDevice));
                        } else if (printerDevice.getRetryPending() && !upgrade) {
                            printerDevice.setRetryPending(false);
                            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "PrinterAdapter#checkUpgrade2", () -> removePairedAfterCheck(printerDevice));
                        }
                    }
                }

                PrinterUpgradeManager.getInstance().setRomCallback(new UpgradeCheckCallback());
            }
        } else if (holder instanceof SearchPrinterHeaderHolder) {
            SearchPrinterHeaderHolder searchPrinterHeaderHolder = (SearchPrinterHeaderHolder) holder;
            // A newly bound header follows the current flag at once instead of waiting for the
            // debounced refresh.
            if (discovering) {
                searchPrinterHeaderHolder.startScanAnimation();
            } else {
                searchPrinterHeaderHolder.stopScanAnimation();
            }
        } else if (holder instanceof PrinterBondHolder) {
            ((PrinterBondHolder) holder).bindPrinter(getFoundDevice(position));
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PatchResult patchResult = EfixPatchProxy.dispatchTwoArgs(parent, viewType, this, 1172);
        if (patchResult.patched) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        BaseViewHolder viewHolder = null;
        switch (viewType) {
            case TYPE_PAIRED_DEVICE_TITLE:
                viewHolder = new PrinterTitleHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.station_printer_list_item_header_paired, parent, false));
                break;
            case TYPE_SEARCH_HEADER:
                SearchPrinterHeaderHolder searchHeaderHolder = new SearchPrinterHeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.station_printer_list_item_header_search, parent, false));
                viewHolder = searchHeaderHolder;
                // Kept so that refreshHeaders can reach the header outside of binding.
                searchHolder = searchHeaderHolder;
                break;
            case TYPE_FOUND_DEVICE:
                viewHolder = new PrinterBondHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.station_printer_list_item_printer_founded, parent, false));
                break;
            case TYPE_PAIRED_DEVICE:
                viewHolder = new PairedPrinterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.station_printer_list_item_printer_paired, parent, false), clickListener);
                ((PairedPrinterHolder) viewHolder).setExtras(extras);
                break;
        }
        if (viewHolder != null) {
            return viewHolder;
        }
        // Any view type outside the four known ids ends in an exception rather than a null holder.
        throw new IllegalArgumentException("create view holder null,viewType" + viewType);
    }

}
