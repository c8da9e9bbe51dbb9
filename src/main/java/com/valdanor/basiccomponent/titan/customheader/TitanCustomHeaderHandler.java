package com.valdanor.basiccomponent.titan.customheader;

import java.util.Map;

/**
 * Handlers are called on a background thread; the boolean result is ignored by the dispatcher.
 */
public interface TitanCustomHeaderHandler {
    /**
     * Deal with your business here
     *
     * @param maps The header map which you will process
     */
    boolean handleCustomeHeaders(Map<String, String> maps);
}
