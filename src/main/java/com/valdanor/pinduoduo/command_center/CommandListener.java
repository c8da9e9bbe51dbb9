package com.valdanor.pinduoduo.command_center;

import com.valdanor.pinduoduo.command_center.internal.command.BaseCommand;

/**
 * Handles one kind of command the backend sends to this device (e.g. "upload your logs").
 */
public interface CommandListener {

    /**
     * @return true when the command was taken (handled, or parsed and dropped), false to let
     * another listener have it
     */
    boolean onCommand(BaseCommand baseCommand);
}
