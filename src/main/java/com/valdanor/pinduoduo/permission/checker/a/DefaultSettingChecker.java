/*
 * Uses every BaseSettingChecker lookup unchanged; PermissionChecker falls back to it.
 */
package com.valdanor.pinduoduo.permission.checker.a;

import com.valdanor.pinduoduo.permission.checker.BaseSettingChecker;

public class DefaultSettingChecker extends BaseSettingChecker {
}
