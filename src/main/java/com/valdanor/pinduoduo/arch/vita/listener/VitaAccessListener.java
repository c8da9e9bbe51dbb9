/*
 * Single-method callback that receives a list of component id and version pairs when those
 * components are accessed.
 */
package com.valdanor.pinduoduo.arch.vita.listener;

import com.valdanor.pinduoduo.arch.vita.base.CompIdVer;

import java.util.List;

public interface VitaAccessListener {

    void onCompAccess(List<CompIdVer> compIdVerList);

}
