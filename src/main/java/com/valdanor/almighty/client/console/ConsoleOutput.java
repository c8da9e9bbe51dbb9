/*
 * The single print sink that AlmightyConsole sends its startup line to.
 */
package com.valdanor.almighty.client.console;

/**
 * console output
 */
public interface ConsoleOutput {
    void print(String msg);
}
