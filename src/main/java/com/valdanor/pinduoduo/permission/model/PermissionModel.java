/*
 * Declares the permission change kinds, each carrying a fixed integer code starting at 201.
 */
package com.valdanor.pinduoduo.permission.model;

public class PermissionModel {

  public enum  PermissionChangeType {

    PERM_CHANGE_STG(201),
    PERM_CHANGE_CT(202),
    PERM_CHANGE_LOC(203);
    public int  code;

    PermissionChangeType(int  code)  {
      this.code  =  code;
    }

  }


}
