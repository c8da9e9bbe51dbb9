package com.valdanor.station.util;

/**
 * The station's context source ({@link com.valdanor.station.base.AppContextProvider}) under the
 * package these callers import.
 */
public class AppContextProvider extends com.valdanor.station.base.AppContextProvider {
}
