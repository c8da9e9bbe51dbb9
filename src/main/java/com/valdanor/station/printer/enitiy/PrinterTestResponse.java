/*
 * Serializable response whose data carries a single print_instruct string, with no checks of its
 * own.
 */
package com.valdanor.station.printer.enitiy;

import com.valdanor.station.entity.StationBaseHttpEntity;

import java.io.Serializable;

public class PrinterTestResponse extends StationBaseHttpEntity implements Serializable {
    public PrinterTestData data;

    public static class PrinterTestData  implements Serializable {
        public String print_instruct;
    }
}
