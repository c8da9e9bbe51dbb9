/*
 * Plain holder for four public string fields, with no behaviour of its own.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.entity;

public class ApiCredentials {
    public String accessKey;
    public String secretKey;
    public String nonce;
    public String signature;
}
