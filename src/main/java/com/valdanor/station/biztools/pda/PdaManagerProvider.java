package com.valdanor.station.biztools.pda;

/**
 * Hands out the device scanner's manager. The project holds no vendor manager (the scanner SDKs
 * are not here), so there is none: the answer is null, as on a phone that is not a PDA, and
 * callers skip the device scanner.
 */
public class PdaManagerProvider {

    private static final PdaManagerProvider INSTANCE = new PdaManagerProvider();

    public static PdaManagerProvider getInstance() {
        return INSTANCE;
    }

    public PdaManager getPdaManager() {
        return null;
    }
}
