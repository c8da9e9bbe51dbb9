/*
 * Declares the Gson binding for a cipher configuration: the inner CipherListConfig maps the JSON
 * keys "cipher_list" and "ciphersuites" to integer-keyed string maps, and its toString prints both
 * maps for logging.
 */
package com.valdanor.pinduoduo.net_adapter;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public abstract class AbstractCipherSuiteOrderMananger {

    private static HashMap<Integer, String> cipherSuiteMap = new HashMap<>();

    private static boolean cipherListLoaded = false;

    public class CipherListConfig {
        /**
         * Gson fills this from "cipher_list"; JSON object keys are strings, and Gson converts them
         * to Integer map keys.
         */
        @SerializedName("cipher_list")
        public HashMap<Integer, String> cipherList;

        @SerializedName("ciphersuites")
        public HashMap<Integer, String> cipherSuites;

        @Override
        public String toString() {
            return "CipherListConfig{" +
                    "cipher_list='" + cipherList + '\'' +
                    ", cipherSuites=" + cipherSuites +
                    '}';
        }
    }
}
