/*
 * Maps handheld device model strings to a vendor, and separately lists the models the app treats
 * as supported. The vendor map and supportedModels are independent, so a model such as "EDA51K"
 * has a vendor while isSupported("EDA51K") returns false. Changing support means editing
 * supportedModels, not the map.
 */
package com.valdanor.station.device;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DeviceModels {

    public enum Vendor {
        UBX,
        SMI,
        HONEYWELL,
        BRIVAVIO,
        ZHILIAN,
        NEWLAND,
        NEWLAND1,
        IDATA,
    }

    /**
     * Keys are exact model strings, and get returns null for a model that is not listed.
     */
    public static HashMap<String, Vendor> vendorByModel = new HashMap<String, Vendor>() {{
        put("DT50", Vendor.UBX);
        put("CT58 pro-PDD-D2", Vendor.UBX);
        put("N5S", Vendor.NEWLAND);
        put("L2s-pdd", Vendor.SMI);
        put("L2s-pdd-1", Vendor.SMI);
        put("EDA51K", Vendor.HONEYWELL);
        put("AUTOID Q9", Vendor.BRIVAVIO);
        put("AUTOID Q9C", Vendor.BRIVAVIO);
        put("AUTOID Q9L", Vendor.BRIVAVIO);
        put("CRUISE Ge", Vendor.BRIVAVIO);
        put("CRUISE Ge2", Vendor.BRIVAVIO);
        put("GE-PDD-D1", Vendor.BRIVAVIO);
        put("GE-PDD-D2", Vendor.BRIVAVIO);
        put("NLS-NFT10", Vendor.NEWLAND1);
        put("K1", Vendor.IDATA);
        put("T1-PDD-D1", Vendor.IDATA);
        put("70 Series", Vendor.IDATA);
        put("T3 Pro-PDD-D2", Vendor.IDATA);
        put("NLS-MT95L", Vendor.ZHILIAN);
        put("NLS-PDD-D1", Vendor.ZHILIAN);
    }};

    public static List<String> supportedModels = Arrays.asList(
            "NLS-PDD-D1", "AUTOID Q9", "CRUISE Ge", "GE-PDD-D1", "GE-PDD-D2", "DT50", "CT58 pro-PDD-D2", "K1", "70 Series", "T3 Pro-PDD-D2"
    );

    /**
     * Exact, case-sensitive match against supportedModels, so "k1" or "K1 " returns false, and
     * null also returns false.
     */
    public static boolean isSupported(String model) {
        return supportedModels.contains(model);
    }

}
