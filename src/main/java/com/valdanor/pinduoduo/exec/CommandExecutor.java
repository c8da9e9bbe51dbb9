/*
 * Runs system commands. Before each run it logs the command and the caller and passes them to
 * ControlMonitor.
 */
package com.valdanor.pinduoduo.exec;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.exec.control.ControlMonitor;

import java.io.IOException;

/**
 * 执行系统命令，执行前上报调用方
 */
public class CommandExecutor {

    public static Process execCommand(String command, String caller) throws IOException{
        Logger.i("Pdd.PddSOPathLoader", "exec command:%s, caller:%s", command,caller);
        // Reporting comes before exec, so the report is made even when exec then throws
        // IOException.
        ControlMonitor.report("PddExecutor.exec",caller, command);
        return Runtime.getRuntime().exec(command);
    }

    public static Process execCommands(String[] commands, String caller) throws IOException {
        Logger.i("Pdd.PddSOPathLoader", "exec, caller:%s", caller);
        // Each array element is reported as a separate command with an empty extra parameter.
        ControlMonitor.reportEach("PddExecutor.exec-3", caller, commands, "");
        return Runtime.getRuntime().exec(commands);
    }

}
