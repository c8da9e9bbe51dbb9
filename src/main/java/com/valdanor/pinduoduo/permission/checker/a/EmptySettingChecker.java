/*
 * Adds nothing to BaseSettingChecker; selected when RomOsUtil.isFlyme() is true.
 */
package com.valdanor.pinduoduo.permission.checker.a;

import com.valdanor.pinduoduo.permission.checker.BaseSettingChecker;

public class EmptySettingChecker extends BaseSettingChecker {
}
