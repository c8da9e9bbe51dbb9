/*
 * Shows printer connection status on an inbound scan screen and sends print data to the connected
 * printer. The constructor wires the tips view to the printer list and registers the context for
 * device_connect_change messages, so the context must implement MessageReceiver. applyScanInConfig
 * stores the print type from the scan-in query, which later decides whether printSucItems prints
 * upload results. Connection changes flow through printerSelectListener, which updates the status
 * icon and printerName; changes that arrive without ack wait for flushPendingPrinter.
 */
package com.valdanor.station.rural_scan_component.common;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.print.printer.PrinterChannel;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.biztools.utils.print.printer.PrinterManager;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.printer.dialog.OnPrinterSelectedListener;
import com.valdanor.station.printer.dialog.PrinterListDialog;
import com.valdanor.station.printer.task.PrinterTaskQueue;
import com.valdanor.station.push_repo.helper.PrinterDialogManager;
import com.valdanor.station.rural_scan_component.entity.ScanUploadItemEntity;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInQueryResponse;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInUploadResponse;

import java.util.List;
import java.util.Map;

public class RuralPrinterComponent {

	private static final String TAG = "RuralPrinterComponent";

	private View printerStatusIcon;

	private PrinterListDialog printerListDialog;

	/**
	 * Name of the selected printer: empty after a disconnect and null if no device was ever
	 * connected.
	 */
	private String printerName;

	private PrinterDialogManager printerPushRepo = new PrinterDialogManager();

	/**
	 * Print type from the last applied scan-in config; printSucItems prints only when it is "30".
	 */
	private String bizType;

	/**
	 * Set when a connection change arrives without ack, and cleared when flushPendingPrinter
	 * applies it.
	 */
	private boolean pendingRefresh;

	public RuralPrinterComponent(Context context, View printerStatusIcon, View printerTips, Map<String, String> params, FragmentManager fragmentManager) {
		this.printerStatusIcon = printerStatusIcon;
		printerTips.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Throttled so that quick repeated taps open the printer list only once.
				if (ClickThrottle.isThrottled()) return;
				printerPushRepo.showPrinterListDialog();
			}
		});

		// The name is seeded from an already connected Bluetooth device. The status icon is not
		// touched until applyScanInConfig or a connection change.
		BluetoothDevice connectedDevice = PrinterManager.getInstance().connectedDevice;
		if (connectedDevice != null) {
			printerName = connectedDevice.getName();
		}

		printerPushRepo.setDialogArgs(params, printerSelectListener, fragmentManager);
		MessageCenter2.getInstance().registerReceiver((MessageReceiver) context, "device_connect_change");
	}

	private static void printContent(String content) {
		PLog.i(TAG, "printer content:" + content);
		// The content is a hex string written to the current printer socket.
		PrinterChannel.create(PrinterSocketManager.getInstance().getSocket()).writeHex(content);
	}

	public void applyScanInConfig(ScanInQueryResponse.QueryResult result) {
		bizType = result.printType;
		// Any print type other than "10", including null, enables the printer reminder.
		if (!NullSafeOps.safeStringEquals("10", result.printType)) {
			printerPushRepo.printerRemindEnabled = true;
		}
		BluetoothDevice connectedDevice = PrinterManager.getInstance().connectedDevice;
		if (connectedDevice != null) {
			// A connected device marks the printer ready at once; otherwise the reminder may show
			// and a connection check is scheduled.
			printerSelectListener.onPrinterSelected(new PrinterDevice(connectedDevice));
		} else {
			printerPushRepo.maybeShowRemindOnStart();
			PrinterManager.getInstance().scheduleCheckConnect(null);
		}
	}

	public void printAsync(String printCode) {
		if (!TextUtils.isEmpty(printCode)) {
			PLog.i(TAG, "create new Thread printer");
			// Empty codes are ignored; the write runs on the printer task queue instead of the
			// caller's thread.
			PrinterTaskQueue.getInstance().post(() -> printContent(printCode));
		}
	}

	public void printSucItems(ScanInUploadResponse response, FragmentManager fragmentManager, boolean showWidget) {
		// Prints only for print type "30" with a non-empty success list.
		if (TextUtils.equals(bizType, "30") && response.result.sucList != null && !response.result.sucList.isEmpty()) {
			List<ScanUploadItemEntity> sucList = response.result.sucList;
			if (PrinterSocketManager.getInstance().isConnected()) {
				ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "RuralScanInActivity#print", new Runnable() {
					@Override
					public void run() {
						PrinterChannel channel = PrinterChannel.create(PrinterSocketManager.getInstance().getSocket());
						// Items without print data are skipped, and the rest are written in list
						// order on one channel.
						for (int i = 0; i < NullSafeOps.safeListSize(sucList); i++) {
							if (!TextUtils.isEmpty(NullSafeOps.safeListGet(sucList, i).printData)) {
								channel.writeHex(NullSafeOps.safeListGet(sucList, i).printData);
							}
						}
					}
				});
			} else if (showWidget) {
				Logger.i(TAG, "show print dialog");
				// The dialog and its listener are created once. Choosing a printer calls
				// printSucItems again, which prints if the socket is now connected.
				if (printerListDialog == null) {
					printerListDialog = new PrinterListDialog();
					printerListDialog.setPrinterSelectedListener(new OnPrinterSelectedListener() {
						@Override
						public void onPrinterSelected(PrinterDevice device) {
							printSucItems(response, fragmentManager, showWidget);
						}
					});
				}
				if (fragmentManager != null) {
					Logger.i(TAG, "printerListDialog.show");
					printerListDialog.show(fragmentManager, null);
				}
			}
		}
	}

	private final OnPrinterSelectedListener printerSelectListener = new OnPrinterSelectedListener() {
		@Override
		public void onPrinterSelected(PrinterDevice device) {
			// A null device means disconnected: the name is cleared, the icon shows the error
			// state and the reminder may appear.
			if (device != null) {
				printerName = device.getPrinterName();
				printerStatusIcon.setBackgroundResource(R.drawable.icon_correct);
			} else{
				printerName = "";
				printerStatusIcon.setBackgroundResource(R.drawable.icon_error);
				printerPushRepo.maybeShowRemindOnStart();
			}
		}
	};

	public void onDeviceConnectChange(JsonMessage message, boolean ack) {
		// With ack, the status is refreshed from the connected device at once; otherwise only
		// pendingRefresh is set.
		if (NullSafeOps.safeStringEquals("device_connect_change", message.name)) {
			if (ack) {
				BluetoothDevice connectedDevice = PrinterManager.getInstance().connectedDevice;
				printerSelectListener.onPrinterSelected(connectedDevice == null ? null : new PrinterDevice(connectedDevice));
			} else {
				pendingRefresh = true;
			}
		}
	}

	public void flushPendingPrinter() {
		// Applies at most one deferred refresh, and reads the device connected now rather than the
		// one connected when the message arrived.
		if (pendingRefresh) {
			pendingRefresh = false;
			BluetoothDevice connectedDevice = PrinterManager.getInstance().connectedDevice;
			printerSelectListener.onPrinterSelected(connectedDevice == null ? null : new PrinterDevice(connectedDevice));
		}
	}

	public String getPrinterName() {
		return printerName;
	}

}
