/*
 * The two process kinds the test annotations can name, with MAIN_PROCESS as their default.
 */
package com.valdanor.almighty.client.console.process;

public enum ProcessType {
    MAIN_PROCESS,
    FRAMEWORK_PROCESS
}
