/*
 * Serializable response whose data holds one printer's settings as private fields behind plain
 * getters and setters. None of the accessors check or convert their values.
 */
package com.valdanor.station.printer.enitiy;

import com.valdanor.station.entity.StationBaseHttpEntity;

import java.io.Serializable;

public class PrinterInfoResponse extends StationBaseHttpEntity implements Serializable {
    public PrinterInfoData data;

    /**
     * Any field not filled in reads as 0 for the ints and null for the strings.
     */
    public static class PrinterInfoData implements Serializable {
        private String printer_name;
        private int print_template;
        private int print_logo;
        private String ship_id;
        /**
         * The offsets are plain ints with no range check, so negative values are stored as given.
         */
        private int horizontal_offset;
        private int vertical_offset;
        private int custom_offset;
        /**
         * Stored as an int rather than a boolean, so callers decide which values mean reversed.
         */
        private int print_reverse;


        public String getPrinter_name() {
            return printer_name;
        }

        public int getPrint_template() {
            return print_template;
        }

        public int getPrint_logo() {
            return print_logo;
        }

        public String getShip_id() {
            return ship_id;
        }

        public int getHorizontal_offset() {
            return horizontal_offset;
        }

        public int getVertical_offset() {
            return vertical_offset;
        }

        public int getCustom_offset() {
            return custom_offset;
        }

        public int getPrint_reverse() {
            return print_reverse;
        }

        public void setPrinter_name(String printer_name) {
            this.printer_name = printer_name;
        }

        public void setPrint_template(int print_template) {
            this.print_template = print_template;
        }

        public void setPrint_logo(int print_logo) {
            this.print_logo = print_logo;
        }

        /**
         * The setter for ship_id is named setShipId, while its getter is getShip_id.
         */
        public void setShipId(String ship_id) {
            this.ship_id = ship_id;
        }

        public void setHorizontal_offset(int horizontal_offset) {
            this.horizontal_offset = horizontal_offset;
        }

        public void setVertical_offset(int vertical_offset) {
            this.vertical_offset = vertical_offset;
        }

        public void setCustom_offset(int custom_offset) {
            this.custom_offset = custom_offset;
        }

        public void setPrint_reverse(int print_reverse) {
            this.print_reverse = print_reverse;
        }
    }
}
