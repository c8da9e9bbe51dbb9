/*
 * Response of the check-command request. result carries the check and label-learn codes together
 * with flags that decide whether their buttons show, and deviceName is filled in locally after the
 * reply is cached.
 */
package com.valdanor.station.printer.enitiy;

import com.valdanor.station.entity.StationBaseHttpEntity;

import java.io.Serializable;

public class CheckCommandResponse extends StationBaseHttpEntity implements Serializable {
    public String deviceName;
    public Result result;

    public static class Result implements Serializable {
        public String check_code;
        public String label_learn_code;
        public boolean display_check_button;
        public boolean display_label_learn_button;
    }
}
