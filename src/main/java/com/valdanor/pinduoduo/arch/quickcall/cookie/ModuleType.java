/*
 * Cookie module types; toString gives the stored label, which CookieManagerCollector uses as its
 * map key.
 */
package com.valdanor.pinduoduo.arch.quickcall.cookie;

public enum ModuleType {

    PURE("PURE"), WEB("WEB");

    private String type;

    private ModuleType(String type) {
        this.type = type;
    }

    // 重写toString方法
    @Override
    public String toString() {
        return this.type;
    }


}
