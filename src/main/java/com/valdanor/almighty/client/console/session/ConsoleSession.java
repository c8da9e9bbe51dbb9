/*
 * Keeps the config it is given; AlmightyConsole builds one on each enabled init, and that config
 * may be null.
 */
package com.valdanor.almighty.client.console.session;

import com.valdanor.almighty.core.AlmightyClient;

public class ConsoleSession {
    private final AlmightyClient config;

    public ConsoleSession(AlmightyClient config) {
        this.config = config;
    }
}
