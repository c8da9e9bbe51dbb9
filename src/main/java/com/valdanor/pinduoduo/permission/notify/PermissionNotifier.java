/*
 * Accepts a permission change report (granted flag and change type) and does nothing with it.
 */
package com.valdanor.pinduoduo.permission.notify;

import com.valdanor.pinduoduo.permission.model.PermissionModel.PermissionChangeType;

public class PermissionNotifier {

  public  static  void  notifyPermissionChange(boolean  granted, PermissionChangeType  changeType){
    //no-op
  }

}
