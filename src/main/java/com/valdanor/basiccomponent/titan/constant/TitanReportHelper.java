package com.valdanor.basiccomponent.titan.constant;

/**
 * Sub-types under which the titan scene reports (ITitanReporter.titanSceneReport) file the native
 * profiles and task records.
 */
public class TitanReportHelper {

    /** A native profile is filed under its own profile type; non-positive types are not filed. */
    public static int convertProfileType2SubType(int profileType, boolean isNewProto) {
        return profileType > 0 ? profileType : 0;
    }

    /** A task record is filed as 1 when the client was ready when the call was made, else 2. */
    public static int convertTitanTasksubType(boolean clientReadyCall, boolean isNewProto) {
        return clientReadyCall ? 1 : 2;
    }
}
