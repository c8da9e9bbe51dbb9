package com.valdanor.pinduoduo.http.trust;

import android.text.TextUtils;

import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The certificate pins delivered by remote config ("sha256/..." strings, a JSON list under
 * station_basekit.host_certificate_pin_list). Empty when config holds none, so callers fall back
 * to DefaultCertificatePins.
 */
public class CertificatePinStore {

    private static final String TAG = "CertificatePinStore";
    private static final String CONFIG_KEY = "station_basekit.host_certificate_pin_list";

    private static final CertificatePinStore INSTANCE = new CertificatePinStore();

    public static CertificatePinStore getInstance() {
        return INSTANCE;
    }

    /** A new list each call; callers may change it. */
    public List<String> getPinList() {
        String pins = Configuration.getInstance().getConfiguration(CONFIG_KEY, null);
        Logger.i(TAG, "getPinList configStr=%s", pins);
        List<String> ret = new ArrayList<>();
        if (!TextUtils.isEmpty(pins)) {
            List<String> parsed = JSONFormatUtils.fromJson2List(pins, String.class);
            if (parsed != null) {
                ret.addAll(parsed);
            }
        }
        return ret;
    }
}
