/*
 * Lists the printers paired in PrinterManager as one RecyclerView section of view type 1, and
 * changes or redraws that list when bonding and connection callbacks arrive. The constructor
 * copies the paired list and takes the first entry of printer type 1 as the connected device. It
 * then registers the adapter as a listener, and that registration lasts until unregisterCallback
 * is called. Tapping a row starts a socket connection for that device through
 * PrinterSocketManager, with this adapter passed as the listener. onDeviceResult records a new
 * connected device and onConnectResult may show a toast; both work on the UI thread, set every row
 * to type 3 and redraw. Adapter positions map to list indices through the SectionRegistry.
 */
package com.valdanor.station.printer.dialog;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.utils.print.listener.DeviceConnectionListener;
import com.valdanor.station.biztools.utils.print.listener.PrinterStatusListener;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.biztools.utils.print.printer.PrinterManager;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.printer.holder.PairedPrinterHolder;
import com.valdanor.station.uikit.section.SectionRegistry;
import com.valdanor.station.uikit.util.UiThreadHelper;
import com.valdanor.station.util.StringResourceUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrinterDialogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements PrinterStatusListener, DeviceConnectionListener {
    private Context context;
    /**
     * The adapter's own list of paired printers. Rows of section 1 map to it in order, and bond
     * callbacks, removePairedDevice and nothing else change it after construction.
     */
    private List<PrinterDevice> pairedDevices = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Set in the constructor, then replaced by a new PrinterDevice when a connection result
     * succeeds. The click handler compares it with a tapped row by address, because it is not
     * necessarily an object from pairedDevices.
     */
    private PrinterDevice connectedDevice;
    private Map<String, String> trackParams;
    /**
     * Only section 1, the paired printers, is registered, so the item count, view types and
     * position offsets all come from that section.
     */
    private SectionRegistry sectionHelper = new SectionRegistry();

    public PrinterDialogAdapter(Context context, RecyclerView recyclerView) {
        // The section size comes from getPairedCount, which reads the pairedDevices size at the
        // time it runs.
        sectionHelper.register(1, this::getPairedCount);
        this.context = context;
        this.recyclerView = recyclerView;
        // A new list, so adding or removing rows here does not change the list object held by the
        // manager.
        pairedDevices = new ArrayList<>(PrinterManager.getInstance().getPairedPrinters());
        if (NullSafeOps.safeListSize(pairedDevices) > 0) {
            // state 1: the printer is currently connected
            for (PrinterDevice p : pairedDevices) {
                // The first match wins. If no device has type 1, connectedDevice stays null.
                if (p.getPrinterType() == 1) {
                    connectedDevice = p;
                    break;
                }
            }
        }
        PrinterManager.getInstance().addPrinterListener(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PairedPrinterHolder viewHolder = null;
        // Only view type 1 is built. Any other type from the registry leaves the holder null and
        // ends in the exception below.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.station_printer_list_item_printer_paired, parent, false);
            viewHolder = new PairedPrinterHolder(view, null);
        }

        if (viewHolder == null) {
            throw new IllegalArgumentException("create view holder null,viewType" + viewType);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position is stored as the tag so that the shared clickListener can tell which row
        // was tapped. It is rewritten on each bind because views are recycled.
        holder.itemView.setTag(position);
        ((PairedPrinterHolder) holder).itemView.setOnClickListener(clickListener);
        // findDevice returns null for a position outside the section, and that null is passed on
        // to bindPrinter.
        PrinterDevice device = findDevice(position);
        ((PairedPrinterHolder) holder).bindPrinter(device, false);
    }

    private PrinterDevice findDevice(int position) {
        // Subtracts the section start to get a list index. For example, with the section starting
        // at 0, position 2 gives index 2. An index outside 0..size-1 returns null.
        int index = position - sectionHelper.getFirstPositionOf(1);
        if (index >= 0 && index < NullSafeOps.safeListSize(pairedDevices)) {
            return NullSafeOps.safeListGet(pairedDevices, index);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return sectionHelper.getTotalCount();
    }

    @Override
    public int getItemViewType(int i) {
        return sectionHelper.getViewType(i);
    }

    public void setTrackParams(Map<String, String> trackParams) {
        this.trackParams = trackParams;
    }

    public void unregisterCallback() {
        PrinterManager.getInstance().removePrinterListener(this);
    }

    @Override
    public void onAttached(PrinterDevice device) {
        Logger.i("PrinterDialogAdapter", "onBondDeviceStateChange");
        // Bonding in progress is ignored. A finished bond adds a row, a lost bond removes it, and
        // any other state changes nothing.
        switch (device.getBondState()) {
            case BluetoothDevice.BOND_BONDING:
                break;
            case BluetoothDevice.BOND_BONDED:
                addPairedDevice(device);
                break;
            case BluetoothDevice.BOND_NONE:
                removePairedDevice(device);
                break;
        }
    }

    @Override
    public void onDetached(PrinterDevice device) {
        Logger.i("PrinterDialogAdapter", "onFoundDeviceChange");
    }

    @Override
    public void onConnectResult(BluetoothDevice device, boolean connect) {
        Logger.i("PrinterDialogAdapter", "onSocketConnectionFail");
        // The failure handling shows a toast and changes views, so it is posted to the UI thread.
        UiThreadHelper.runOnUiThread(() -> handleConnectFailure(connect, device));
    }

    private void resetDeviceStates() {
        for (PrinterDevice pairedDevice : pairedDevices) {
            // Every paired device is set to type 3, which clears any connecting (2) or connected
            // (1) mark. The callers redraw afterwards.
            pairedDevice.setPrinterType(3);
        }
    }

    private void addPairedDevice(PrinterDevice device) {
        Logger.i("PrinterDialogAdapter", "addPairedDevice:" + device.getDisplayName());
        // contains relies on PrinterDevice.equals, so a device that is equal to one already in the
        // list is not added twice.
        if (!pairedDevices.contains(device)) {
            pairedDevices.add(device);
            notifyDataSetChanged();
        }
    }

    /**
     * Matches by Bluetooth address rather than by object, so a BluetoothDevice from the socket
     * layer can be found among the PrinterDevice wrappers.
     */
    private boolean containsDevice(BluetoothDevice device) {
        if (device == null) {
            return false;
        }

        for (PrinterDevice printerDevice : pairedDevices) {
            if (printerDevice != null && TextUtils.equals(printerDevice.getAddress(), device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDeviceResult(BluetoothDevice device, boolean success) {
        Logger.i("PrinterDialogAdapter", "onSocketConnectionSuccess");
        if (device == null) {
            Logger.e("PrinterDialogAdapter", "onSocketConnectionSuccess, but device is null.");
            return;
        }

        // The device is passed through acceptOnUiThread and arrives as o1, so the state change and
        // redraw run on the UI thread.
        ConsumerUtil.acceptOnUiThread(device, new ResultCallback() {
            @Override
            public void accept(Object o1) {
                onConnectedDevice((BluetoothDevice) o1);
            }

            public void onConnectedDevice(BluetoothDevice t) {
                connectedDevice = new PrinterDevice(t);
                // All rows are set to type 3 here, including the one that just connected.
                resetDeviceStates();
                notifyDataSetChanged();
            }
        });
    }

    public PrinterDevice getConnectedDevice() {
        return connectedDevice;
    }

    public void removePairedDevice(PrinterDevice device) {
        Logger.i("PrinterDialogAdapter", "removePairedDevice");
        // A device that is not in the list gives index -1 and nothing is removed or notified.
        int index = pairedDevices.indexOf(device);
        if (index >= 0) {
            pairedDevices.remove(index);
            // The adapter position is the section start plus the list index. For example, with the
            // section at 0 and a five-row list, removing index 3 leaves size 4, so 4 - 3 = 1 row
            // from position 3 on is rebound and its stored position tag stays correct.
            int position = sectionHelper.getFirstPositionOf(1) + index;
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, NullSafeOps.safeListSize(pairedDevices) - index);
        }
    }

    private void handleConnectFailure(boolean connect, BluetoothDevice device) {
        // A toast appears only when connect is true and the context is a BaseStationActivity. Its
        // text depends on whether the address is in the paired list. The states are reset and
        // redrawn in every case.
        if (context instanceof BaseStationActivity && connect) {
            ToastUtil.showForActivity((BaseStationActivity) context, containsDevice(device) ? "无法搜索到该设备，请确保打印机在您附近" : "连接失败");
        }
        resetDeviceStates();
        notifyDataSetChanged();
    }

    @Override
    public void onDisconnectResult(BluetoothDevice device) {

    }

    private int getPairedCount() {
        return NullSafeOps.safeListSize(pairedDevices);
    }

    /**
     * Shared by all rows. It reads the Integer position tag set in onBindViewHolder and ignores
     * views without one.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (!(tag instanceof Integer)) {
                return;
            }
            int adapterPosition = UnboxGuard.unboxInteger((Integer) tag);
            // The holder lookup only confirms that the tapped row is a paired-printer row that is
            // currently laid out. The device itself comes from findDevice.
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(adapterPosition);

            if (holder instanceof PairedPrinterHolder) {
                PrinterDevice device = findDevice(adapterPosition);
                if (device == null) {
                    return;
                }
                // state 2: a connection attempt is in progress
                if (device.getPrinterType() == 2) {
                    // A tap while the device is connecting only shows a toast, and no new attempt
                    // starts.
                    ToastUtil.showInActivity((FragmentActivity) context, StringResourceUtil.getStringInternal(R.string.station_printer_connect_status_connecting));
                } else {
                    // When a different address is recorded as connected, the tapped device first
                    // gets tryGattConnect and type 3, and its row is refreshed. Either way the
                    // code then goes on to start the socket connection below.
                    if (connectedDevice != null && !NullSafeOps.safeStringEquals(connectedDevice.getAddress(), device.getAddress())) {
                        device.tryGattConnect(v.getContext());
                        device.setPrinterType(3);
                        if (pairedDevices.contains(device)) {
                            notifyItemChanged(pairedDevices.indexOf(device));
                        }
                    }

                    // Type 2 sends later taps to the connecting branch above until a result resets
                    // every row to 3.
                    device.setPrinterType(2);
                    PrinterManager.getInstance().markDisconnectTime();
                    PrinterSocketManager.getInstance().connect2(device.getDevice(), PrinterDialogAdapter.this);
                    notifyDataSetChanged();
                }

                // click tracking
                if (trackParams != null) {
                    // Runs for every tap on a row with a device, whether connecting or not, but
                    // only after setTrackParams has supplied a map.
                    EventTracker.track("6366141", trackParams, null, true);
                }
            }
        }
    };
}
