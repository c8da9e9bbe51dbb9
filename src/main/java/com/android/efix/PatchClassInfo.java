/*
 * Mutable pair of class names, a patch class and a dispatch class, stored exactly as given.
 */
package com.android.efix;

public class PatchClassInfo {

    public String patchClassName;
    public String dispatchClassName;


    public PatchClassInfo(String patchClassName, String dispatchClassName) {
        this.patchClassName = patchClassName;
        this.dispatchClassName = dispatchClassName;
    }

}
