package com.valdanor.pinduoduo.datasdk.dbOrm.dao.base;

import com.valdanor.pinduoduo.datasdk.dbOrm.po.UserInfoPO;

/**
 * Dao for UserInfo table
 */
public abstract class IUserInfoDao extends IBaseDao<UserInfoPO> {
}
