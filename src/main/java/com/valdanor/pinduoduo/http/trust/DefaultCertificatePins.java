package com.valdanor.pinduoduo.http.trust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The certificate pins built into the app for its hosts, used when remote config delivers none
 * (CertificatePinStore). The same list the network setup pins when the config pin list is off.
 */
public class DefaultCertificatePins {

    private static final List<String> PINS = Collections.unmodifiableList(Arrays.asList(
            "sha256/3e9099b5015e8f486c00bcea9d111ee721faba355a89bcf1df69561e3dc6325c",
            "sha256/7d05ebb682339f8c9451ee094eebfefa7953a114edb2f44949452fab7d2fc185",
            "sha256/7e37cb8b4c47090cab36551ba6f45db840680fba166a952db100717f43053fc2",
            "sha256/4348a0e9444c78cb265e058d5e8944b4d84f9662bd26db257f8934a443c70161",
            "sha256/cb3ccbb76031e5e0138f8dd39a23f9de47ffc35e43c1144cea27d46a5ab1cb5f",
            "sha256/31ad6648f8104138c738f39ea4320133393e3a18cc02296ef97c2ac9ef6731d0",
            "sha256/7431e5f4c3c1ce4690774f0b61e05440883ba9a01ed00ba6abd7806ed3b118cf",
            "sha256/552f7bdcf1a7af9e6ce672017f4f12abf77240c78e761ac203d1d9d20ac89988",
            "sha256/cbb522d7b7f127ad6a0113865bdf1cd4102e7d0759af635a7cf4720dc963c53b",
            "sha256/bec94911c2955676db6c0a550986d76e3ba005667c442c9762b4fbb773de228c",
            "sha256/179fbc148a3dd00fd24ea13458cc43bfa7f59c8182d783a513f6ebec100c8924",
            "sha256/ca42dd41745fd0b81eb902362cf9d8bf719da1bd1b1efc946f5b4c99f42c1b9e",
            "sha256/ebd41040e4bb3ec742c9e381d31ef2a41a48b6685c96e7cef3c1df6cd4331c99"));

    private static final DefaultCertificatePins INSTANCE = new DefaultCertificatePins();

    public static DefaultCertificatePins getInstance() {
        return INSTANCE;
    }

    /** A new list each call; callers may change it. */
    public List<String> getPinList() {
        return new ArrayList<>(PINS);
    }
}
