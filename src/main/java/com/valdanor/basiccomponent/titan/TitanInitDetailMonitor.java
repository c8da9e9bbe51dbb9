/*
 * Hands every caller the same process-wide TitanInitDetailModel, so all init stamps land in one
 * record.
 */
package com.valdanor.basiccomponent.titan;

public class TitanInitDetailMonitor {
    private final static TitanInitDetailModel titanInitDetailModel = new TitanInitDetailModel();

    public static TitanInitDetailModel getTitanInitDetailModel() {
        return titanInitDetailModel;
    }
}
