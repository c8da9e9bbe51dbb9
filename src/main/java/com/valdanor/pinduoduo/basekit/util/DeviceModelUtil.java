package com.valdanor.pinduoduo.basekit.util;

import android.text.TextUtils;

/**
 * Device model names as lists of models compare them: trimmed, with runs of white space made one
 * blank ("OPPO  A59s " gives "OPPO A59s"); null gives "".
 */
public class DeviceModelUtil {

    public static String formatModel(String model) {
        if (TextUtils.isEmpty(model)) {
            return "";
        }
        return model.trim().replaceAll("\\s+", " ");
    }
}
