/*
 * Wraps a BluetoothDevice with per-device retry and status fields and the name lookups the printer
 * screens use. Identity is the Bluetooth address: equals and hashCode look only at
 * device.getAddress(), so two wrappers around the same address are equal. A name comes from
 * PrinterNoteStore first, then from PrintUtils.getDeviceName, then from the address itself.
 * getPrinterType asks PrinterSocketManager whether this device is the live connection and changes
 * retryCount to match.
 */
package com.valdanor.station.biztools.utils.print.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;

import com.valdanor.station.biztools.utils.print.c.PrintUtils;
import com.valdanor.station.biztools.utils.print.c.PrinterNoteStore;

import java.util.Objects;

/**
 * PrinterDevice 保存设备的相关信息
 *
 */
public class PrinterDevice{
    private BluetoothDevice device;
    /**
     * Read through getPrinterType and written through setPrinterType. 3 is the default that reset
     * restores, and 1 marks the device that is currently connected.
     */
    private int retryCount = 3;
    private boolean retryPending = false;
    private int status = 0;
    private int attempts = 0;

    public PrinterDevice(BluetoothDevice device) {
        this.device = device;
    }

    public boolean getRetryPending() {
        return retryPending;
    }

    public void setRetryPending(boolean pending) {
        retryPending = pending;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public int getAttempts(){
        return attempts;
    }

    /**
     * Puts all four fields back to their starting values: 3, false, 0 and 0.
     */
    public void reset() {
        this.retryCount = 3;
        this.retryPending = false;
        this.status = 0;
        this.attempts = 0;
    }

    /**
     * An empty name from PrintUtils.getDeviceName falls back to the device address.
     */
    public String getPrinterName(){
        String name = PrintUtils.getDeviceName(device);
        if (TextUtils.isEmpty(name)) {
            name = getAddress();
        }
        return name;
    }

    /**
     * 获取默认中文名称，打印机备注>实际蓝牙名称
     * @return 中文名称
     */
    public String getDisplayName() {
        String name = PrinterNoteStore.getInstance().getNote(this.getAddress());
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        name = getPrinterName();
        return name;
    }

    /**
     *设置蓝牙备注
     */
    public String getStoredValue(String address){
       return PrinterNoteStore.getInstance().swapNote(this.getAddress(), address);
    }

    public String getAddress() {
        return device.getAddress();
    }

    /**
     * When this device is the live connection the value becomes 1. When it is not and the value is
     * still 1, it goes back to 3. Any other value from setPrinterType is kept. For example, after
     * setPrinterType(2) an unconnected device returns 2, while a connected one returns 1.
     */
    public int getPrinterType() {
        if (PrinterSocketManager.getInstance().isConnectedTo(device)) {
            retryCount = 1;
        } else if (retryCount == 1) {
            retryCount = 3;
        }
        return retryCount;
    }

    public void setPrinterType(int type) {
        this.retryCount = type;
    }

    public int getBondState() {
        return device.getBondState();
    }

    /**
     * It opens GATT with autoConnect and then disconnects and closes the Gatt at once.
     * Exceptions are swallowed, and the result is always true.
     */
    public boolean tryGattConnect(Context context){
        BluetoothGatt bluetoothGatt = null;
        try{
            // The connect uses autoConnect true. If the callback later gets STATE_DISCONNECTED, it
            // closes that Gatt.
            bluetoothGatt = device.connectGatt(context, true, new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    if(newState == BluetoothProfile.STATE_DISCONNECTED){
                        gatt.close();
                    }
                }
            });

            if(bluetoothGatt!= null){
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            }
        }catch (Exception e){

        }
        return true;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PrinterDevice that = (PrinterDevice) o;
        return Objects.equals(this.device.getAddress(), that.device.getAddress());
    }

    @Override
    public int hashCode() {
        // Hashes the same address that equals compares, so the two stay consistent in hash sets
        // and maps.
        return Objects.hash(device.getAddress());
    }

    @Override
    public String toString() {
      return device.toString();
    }
}
