/*
 * An empty ViewModel subclass that adds no state or behaviour.
 */
package com.valdanor.station.printer.viewmodel;

import android.arch.lifecycle.ViewModel;

public class PrinterBluetoothViewModel extends ViewModel {

}
