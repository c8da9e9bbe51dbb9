/*
 * Supplies a LeveledLogger, and AndroidLogImpl is one implementation.
 */
package com.valdanor.core.log.impl;

import com.valdanor.core.log.api.LeveledLogger;

public interface LoggerProvider {
  LeveledLogger getLogger();
}
